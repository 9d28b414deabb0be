/*
 * Stand-in for Google Play services' instance id, which no registry serves: each instance makes
 * one random token on first request and keeps it.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {

    private String token;

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public synchronized String getToken(String senderId, String scope) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
