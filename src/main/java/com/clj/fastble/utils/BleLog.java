/*
 * Static wrappers around android.util.Log that write under one fixed tag and drop the message when
 * printing is switched off or the message is null.
 */
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {

    private static final String defaultTag = "FastBle";

    /**
     * Public and mutable, so setting it false silences all four methods.
     */
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint && msg!=null) {
            Log.d(defaultTag, msg);
        }
    }

    public static void i(String msg) {
        if (isPrint&&msg!=null) {
            Log.i(defaultTag, msg);
        }
    }

    public static void w(String msg) {
        if (isPrint && msg!=null) {
            Log.w(defaultTag, msg);
        }
    }

    public static void e(String msg) {
        if (isPrint && msg!=null) {
            Log.e(defaultTag, msg);
        }
    }


}
