/*
 * Holds one purchase with no setters: its sku, order id and token and, for subscriptions, a flag
 * and an expiry time. Equality and hashing use only the sku, order id and token.
 */
package com.syrenor.libs.billing;

public class PurchaseInfo {

    private String sku;
    private String orderId;
    private String token;
    private boolean isSubscription;
    private long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    /**
     * Leaves isSubscription false and subscriptionExpireTime 0, so a purchase built this way reads
     * as a non-subscription.
     */
    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchaseInfo purchaseInfo = (PurchaseInfo) o;

        // Two purchases with the same sku, order id and token are equal even if their subscription
        // flag or expiry differ; a null field matches only null.
        if (sku != null ? !sku.equals(purchaseInfo.sku) : purchaseInfo.sku != null) return false;
        if (orderId != null ? !orderId.equals(purchaseInfo.orderId) : purchaseInfo.orderId != null)
            return false;
        return token != null ? token.equals(purchaseInfo.token) : purchaseInfo.token == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields with the multiplier 31, counting null as 0, which keeps
        // hashCode consistent with equals; e.g. when all three fields are null the result is 0.
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }
}
