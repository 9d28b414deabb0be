/*
 * Stand-in for Google Play services' connection result, which no registry serves: only the
 * constant this code reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
