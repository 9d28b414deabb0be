package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Edits the header that AnalyticsManager builds for every event it sends.
 */
public interface AnalyticsHeaderModifier {

    void editHeader(Map<String, String> header);
}
