/*
 * Hands every callback of a billing provider to the wrapped listener on the main thread. A
 * purchase that finishes with SUCCESS also marks the user of the linked BillingManager as paying.
 */
package com.syrenor.libs.billing.utils;

import android.content.Context;
import android.os.Handler;

import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.PurchaseResult;

public class BroadcastBillingListener implements BillingListener {

    /**
     * Built on the main looper, so every callback below reaches the wrapped listener on the main
     * thread whatever thread the provider calls from, in the order the calls were posted.
     */
    private final Handler handler;
    private final BillingListener listener;
    /**
     * Volatile because it may be set on one thread and is read inside runnables that run on the
     * main thread; while it is null a successful purchase is still passed on, but no user is
     * marked as paying.
     */
    private volatile BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        // post returns at once, so the provider never waits for the listener.
        handler.post(() -> listener.onProductsUpdateFinished(success));
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        handler.post(() -> listener.onPurchasesUpdateFinished(success));
    }

    @Override
    public void onBillingStarted(final boolean success) {
        handler.post(() -> listener.onBillingStarted(success));
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
        handler.post(() -> {
            // The manager is read when the runnable runs, not when the purchase finished, so one
            // set in between is still used; any result other than SUCCESS leaves the paying flag
            // untouched.
            if (result == PurchaseResult.SUCCESS && billingManager != null) {
                // Set before the listener runs, so the listener already sees the user as paying.
                billingManager.setPayingUser(true);
            }
            listener.onPurchaseFinished(purchaseInfo, result);
        });
    }

    @Override
    public void onConsumeFinished(final ConsumeInfo consumeInfo, final boolean result) {
        handler.post(() -> listener.onConsumeFinished(consumeInfo, result));
    }

    @Override
    public void onCancelProduct(final String sku) {
        handler.post(() -> listener.onCancelProduct(sku));
    }

    @Override
    public void onRefundProduct(final String sku) {
        handler.post(() -> listener.onRefundProduct(sku));
    }

    @Override
    public void onException(final Exception exception) {
        handler.post(() -> listener.onException(exception));
    }

    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
        handler.post(() -> listener.onSubscriptionExpirationUpdated(purchaseInfo));
    }
}
