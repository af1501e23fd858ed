/*
 * Passes tag and message through to android.util.Log at error, info or debug level; String.valueOf
 * turns a null argument into the text "null".
 */
package de.zalritro.idgard.utils;

import android.util.Log;

/**
 * Null-safe wrappers of android.util.Log.
 */
public class LogUtils {

    public static void LOGE(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void LOGI(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void LOGD(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }
}
