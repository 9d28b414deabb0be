/*
 * Collects the application, token and debug flag for AdjustAnalytics and creates it in build(); a
 * null application is rejected at construction, and a null or empty token is rejected when it is
 * given.
 */
package com.syrenor.libs.analytics.adjust;

import android.app.Application;
import android.text.TextUtils;

public class AdjustAnalyticsBuilder {

    private Application application;
    private String token;
    private boolean debug;

    public AdjustAnalyticsBuilder(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("Application cannot be null");
        }

        this.application = application;
    }

    public AdjustAnalyticsBuilder withToken(String token) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Token cannot be null");
        }

        this.token = token;
        return this;
    }

    public AdjustAnalyticsBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * If withToken was never called, the token passed on is null; debug defaults to false.
     */
    public AdjustAnalytics build() {
        return new AdjustAnalytics(application, token, debug);
    }
}
