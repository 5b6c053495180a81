package com.elririo.bluetoothconnect.ble.utils;

import android.util.Log;

/**
 * The library's log switch: LinkManager.setDebug turns it on or off.
 */
public class LogUtil {

    public static boolean IS_DEBUG = true;

    public static void e(String tag, String msg) {
        if (IS_DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_DEBUG) {
            Log.i(tag, msg);
        }
    }
}
