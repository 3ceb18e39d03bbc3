package com.renmeren.roseradio.utils;

import android.util.Log;

/**
 * Debug log that is written only while isLog is on (switched by the radio log broadcast).
 */
public class LogUtil {
    public static boolean isLog = false;

    public static void logD(String tag, String msg) {
        if (isLog) Log.d(tag, msg);
    }
}
