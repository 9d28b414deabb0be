/*
 * Ids that analytics and server calls send with their requests: a first install id made once and
 * kept in shared preferences, and the advertising id.
 */
package com.syrenor.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syrenor.libs.core.Logger;

import java.util.UUID;

public final class AnalyticsInfoRetriever {

    private static final String PREFS_NAME = "air";
    private static final String PREF_FIRST_INSTALL_ID = "fiu";

    private AnalyticsInfoRetriever() {

    }

    public static synchronized String getFirstInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_FIRST_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_FIRST_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * Null when the advertising id can't be read.
     */
    @WorkerThread
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.warn(AnalyticsInfoRetriever.class, e);
            return null;
        }
    }
}
