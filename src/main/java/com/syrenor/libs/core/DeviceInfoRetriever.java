/*
 * Reads the app's version code from the PackageManager and the device's language, region and
 * time zone from the default Locale and TimeZone.
 */
package com.syrenor.libs.core;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfoRetriever {

    private DeviceInfoRetriever() {

    }

    /**
     * 0 when the package can't be read.
     */
    public static long getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            Logger.warn(DeviceInfoRetriever.class, e);
            return 0;
        }
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegionCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getRegionTimezone() {
        return TimeZone.getDefault().getID();
    }
}
