/*
 * Records billing callbacks as one text entry each, such as "purchase gems SUCCESS", so tests can
 * compare whole call sequences with assertEquals.
 */
package com.syrenor.libs.billing;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every billing callback it gets; a callback off the main thread is recorded as such.
 */
public class RecordingListener implements BillingListener {

    /**
     * A CopyOnWriteArrayList lets test threads read and clear the list while callbacks add to it.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private void record(String call) {
        // Calls on any other thread get a prefix, so a test that expects an exact sequence fails
        // if a backend calls back off the main thread.
        calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main thread: " + call);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        record("products " + success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        record("purchases " + success);
    }

    @Override
    public void onBillingStarted(boolean success) {
        record("started " + success);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        // A null purchase is recorded as "null", for example "purchase null CANCELED".
        record("purchase " + (purchaseInfo == null ? null : purchaseInfo.getSku()) + " " + result);
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consumeInfo, boolean result) {
        // consumeInfo itself must not be null, but its token may be, which gives "consume gems
        // null false".
        record("consume " + consumeInfo.getSku() + " " + consumeInfo.getToken() + " " + result);
    }

    @Override
    public void onCancelProduct(String sku) {
        record("cancel " + sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        record("refund " + sku);
    }

    @Override
    public void onException(Exception exception) {
        record("exception " + exception);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        record("expiration " + purchaseInfo.getSku());
    }
}
