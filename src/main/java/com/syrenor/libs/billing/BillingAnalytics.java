/*
 * Sends a "purchase" analytics event for each successful purchase, with its sku, order id and the
 * event parameters given to the purchase request.
 */
package com.syrenor.libs.billing;

import com.syrenor.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void logPurchase(PurchaseInfo purchaseInfo, Map<String, String> eventParams) {
        Map<String, String> parameters = eventParams == null ? new HashMap<String, String>() : new HashMap<>(eventParams);
        parameters.put("sku", purchaseInfo.getSku());
        parameters.put("order_id", purchaseInfo.getOrderId());
        analyticsManager.sendEvent("purchase", parameters);
    }
}
