/*
 * Connects named analytics events to Adjust tracking. The constructor is reached through
 * AdjustAnalyticsBuilder and sets up the Adjust SDK and activity lifecycle callbacks once per
 * process, guarded by the static initialized flag. setEventMapping stores a map from event name to
 * token and registers this object as an AnalyticsManager event modifier. Each event later passed
 * to editParameters is then looked up and, when a token is mapped, sent as an Adjust event.
 * clearEventMapping reverses both steps.
 */
package com.syrenor.libs.analytics.adjust;

import android.app.Application;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.syrenor.libs.analytics.AnalyticsEventModifier;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.core.Logger;

import java.util.Map;

public class AdjustAnalytics implements AnalyticsEventModifier {

    private final static String LOG_TAG = "AdjustAnalytics";
    private static boolean initialized;
    private Map<String, String> mapping;

    /* package */ AdjustAnalytics(Application application, String token, boolean debug) {
        // A later instance skips SDK setup but can still send events through the SDK that the
        // first instance set up.
        if (initialized) {
            Logger.warn(this, "Already initialized");
            return;
        }

        String environment = debug
                ? AdjustConfig.ENVIRONMENT_SANDBOX
                : AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(application, token, environment);
        config.setLogLevel(debug ? LogLevel.DEBUG : LogLevel.WARN);
        config.setEventBufferingEnabled(false);
        Adjust.onCreate(config);
        application.registerActivityLifecycleCallbacks(new AdjustActivityLifecycleCallbacks());

        initialized = true;
    }

    public void sendEvent(String token) {
        Logger.log(this, "Sending event: %s", token);
        Adjust.trackEvent(new AdjustEvent(token));
    }

    public void setEventMapping(AnalyticsManager analyticsManager, Map<String, String> mapping) {
        this.mapping = mapping;
        analyticsManager.addEventModifier(this);
    }

    public void clearEventMapping(AnalyticsManager analyticsManager) {
        this.mapping = null;
        analyticsManager.removeEventModifier(this);
    }

    public static AdjustAnalyticsBuilder init(Application application) {
        return new AdjustAnalyticsBuilder(application);
    }

    @Override
    public void editParameters(String eventName, Map<String, String> parameters) {
        if (mapping == null) return;

        String token = mapping.get(eventName);
        // Unmapped names and empty tokens are ignored, and the parameters map is never changed;
        // e.g. with mapping {"purchase": "t1"}, a "purchase" event also sends an Adjust event with
        // token t1.
        if (TextUtils.isEmpty(token)) return;

        sendEvent(token);
    }
}
