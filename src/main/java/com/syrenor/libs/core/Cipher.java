/*
 * Reads the credentials that NotificationApi keeps hidden from a reader. They are hidden on
 * purpose and no key for them is part of this code, so decrypt hands its argument back unchanged;
 * the push-API stand-in accepts any Basic credentials.
 */
package com.syrenor.libs.core;

public final class Cipher {

    private Cipher() {

    }

    public static String decrypt(String text) {
        return text;
    }
}
