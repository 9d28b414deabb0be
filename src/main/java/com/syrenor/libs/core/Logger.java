/*
 * Writes the libraries' debug and warning lines to android.util.Log. The tag is the simple name
 * of the class given, or of the given object's class; a trailing Throwable argument is logged
 * with its stack trace.
 */
package com.syrenor.libs.core;

import android.util.Log;

public final class Logger {

    private Logger() {

    }

    public static void log(Object tag, String format, Object... args) {
        Log.d(tagOf(tag), format(format, args), throwableOf(args));
    }

    public static void warn(Object tag, String format, Object... args) {
        Log.w(tagOf(tag), format(format, args), throwableOf(args));
    }

    public static void warn(Object tag, Throwable e) {
        Log.w(tagOf(tag), String.valueOf(e), e);
    }

    private static String tagOf(Object tag) {
        if (tag == null) {
            return "Logger";
        }
        return tag instanceof Class ? ((Class<?>) tag).getSimpleName() : tag.getClass().getSimpleName();
    }

    private static String format(String format, Object... args) {
        return format == null ? "null" : String.format(format, args);
    }

    private static Throwable throwableOf(Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
