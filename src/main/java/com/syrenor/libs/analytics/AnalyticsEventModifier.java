package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Sees every event that AnalyticsManager sends and may edit its parameters.
 */
public interface AnalyticsEventModifier {

    void editParameters(String eventName, Map<String, String> parameters);
}
