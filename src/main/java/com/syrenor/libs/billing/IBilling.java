/*
 * Defines the operations each billing provider backend offers to BillingManager: an availability
 * check, purchase and subscription requests, consumption, refreshing and reading product and
 * purchase lists, activity-result handling and teardown. BillingManager forwards its public calls
 * here one to one and guards against a null implementation.
 */
package com.syrenor.libs.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.UiThread;

import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

public interface IBilling {

    boolean checkIfBillingIsAvailable();

    /**
     * @param productId - SKU of the product to purchase
     * @param activity - activity launching the billing
     */
    @UiThread
    void requestPurchase(String productId, Activity activity);

    /**
     * customData receives the developerPayload that BillingManager forwards, together with its
     * eventParams map.
     */
    @UiThread
    void requestPurchase(String productId, Activity activity, String customData, Map<String, String> eventParams);

    /**
     * Receives the sku that BillingManager.consumeProduct has wrapped in a ConsumeOperation.
     */
    void consumeProduct(ConsumeOperation consumeOperation);

    /**
     * @param productId - SKU of the product to purchase
     * @param activity - activity launching the billing
     */
    @UiThread
    void requestSubscription(String productId, Activity activity);

    /**
     * @param productId - SKU of the product to purchase
     * @param activity - activity launching the billing
     * @param customData - custom data for the request
     * @param oldSkus - a list of old skus for upgrade/downgrade in subscription
     */
    @UiThread
    void requestSubscription(final String productId, final Activity activity, String customData, Map<String, String> eventParams, String[] oldSkus);

    void resetSubscriptionExpirations();

    void updateProductsList();

    void updatePurchasesList();

    /**
     * BillingManager returns the lists from these getters to its callers as they are.
     */
    List<ProductInfo> getProductsList();

    /**
     * Returns all purchased product (consumables or subscriptions)
     * */
    List<PurchaseInfo> getPurchases();

    ProductInfo getProduct(String productId);

    /**
     * Implements here whatever is needed to terminate any backgrounds tasks initiated by this BillingManagerInterface
     */
    void onDestroy();

    PurchaseInfo getPurchase(String sku);

    /**
     * BillingManager.handleActivityResult still forwards here despite the deprecation.
     */
    @Deprecated
    void handleActivityResult(int requestCode, int resultCode, Intent data);

}
