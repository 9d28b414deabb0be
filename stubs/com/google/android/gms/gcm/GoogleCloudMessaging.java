/*
 * Stand-in for Google Play services' cloud messaging, which no registry serves: only the token
 * scope this code reads.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
