package com.syrenor.libs.billing;

/**
 * Receives what a billing provider reports; BillingManager hands every callback to each of its
 * listeners on the main thread.
 */
public interface BillingListener {

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean success);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onConsumeFinished(ConsumeInfo consumeInfo, boolean result);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onException(Exception exception);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
