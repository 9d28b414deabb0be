/*
 * What BillingManager.Builder gathers for BillingManagerFactory: the provider type, named
 * properties (keys, sku lists, verifier), the debug flag, the analytics and the listener.
 */
package com.syrenor.libs.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable holder: the type can be changed after construction, and the factory reads whatever is
 * set when it creates the backend.
 */
public class BillingManagerSettings {

    /**
     * Untyped values under string keys; GoogleBillingV3 reads "publicKey", "skuWhiteList",
     * "productsKey", "receiptVerifier" and "customPlayerIdProvider".
     */
    private final Map<String, Object> properties = new HashMap<>();
    private final Context context;
    private BillingManagerFactory.BillingManagerType type;
    private boolean debug;
    private BillingAnalytics billingAnalytics;
    private BillingListener billingListener;

    public BillingManagerSettings(BillingManagerFactory.BillingManagerType type, Context context) {
        this.type = type;
        this.context = context;
    }

    /**
     * A second put under the same key replaces the first value.
     */
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Unchecked cast: a missing key gives null, and a value of another type fails with
     * ClassCastException where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    public void selectGoogle() {
        type = BillingManagerFactory.BillingManagerType.GOOGLE;
    }

    public void selectCafeBazaar() {
        type = BillingManagerFactory.BillingManagerType.CAFE_BAZAAR;
    }

    public void selectAmazon() {
        type = BillingManagerFactory.BillingManagerType.AMAZON;
    }

    public void selectXiaomi() {
        type = BillingManagerFactory.BillingManagerType.XIAOMI;
    }

    public BillingManagerFactory.BillingManagerType getType() {
        return type;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public BillingAnalytics getBillingAnalytics() {
        return billingAnalytics;
    }

    public void setBillingAnalytics(BillingAnalytics billingAnalytics) {
        this.billingAnalytics = billingAnalytics;
    }

    public BillingListener getBillingListener() {
        return billingListener;
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public Context getContext() {
        return context;
    }
}
