/*
 * Sends named analytics events. Each event gets a header that every header modifier may edit, and
 * every event modifier sees the event before it is logged with its header and parameters; the
 * analytics backend itself is not part of this code.
 */
package com.syrenor.libs.analytics;

import com.syrenor.libs.core.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsManager {

    private final List<AnalyticsEventModifier> eventModifiers = new CopyOnWriteArrayList<>();
    private final List<AnalyticsHeaderModifier> headerModifiers = new CopyOnWriteArrayList<>();

    public void addEventModifier(AnalyticsEventModifier modifier) {
        eventModifiers.add(modifier);
    }

    public void removeEventModifier(AnalyticsEventModifier modifier) {
        eventModifiers.remove(modifier);
    }

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.add(modifier);
    }

    public void sendEvent(String name, Map<String, String> parameters) {
        Map<String, String> header = new HashMap<>();
        header.put("event", name);
        header.put("time", String.valueOf(System.currentTimeMillis()));
        for (AnalyticsHeaderModifier modifier : headerModifiers) {
            modifier.editHeader(header);
        }

        Map<String, String> eventParameters = parameters == null ? new HashMap<String, String>() : new HashMap<>(parameters);
        for (AnalyticsEventModifier modifier : eventModifiers) {
            modifier.editParameters(name, eventParameters);
        }

        Logger.log(this, "Event %s: header=%s, parameters=%s", name, header, eventParameters);
    }
}
