/*
 * Keeps a static handle to the application, set in onCreate, so getContext can return its base
 * context anywhere; also holds a process-wide current play id, initially empty.
 */
package com.renmeren.roseradio.common;

import android.app.Application;
import android.content.Context;

public class RoseApp extends Application {
    public RoseApp(){}
    private static RoseApp roseApp;
    private static String currentPlayId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        roseApp = this;
    }

    public static Context getContext() {
        // Requires onCreate to have run first, since roseApp is null until then.
        return roseApp.getBaseContext();
    }

    public static String getCurrentPlayId() {
        return currentPlayId;
    }

    public static void setCurrentPlayId(String currentPlayId) {
        RoseApp.currentPlayId = currentPlayId;
    }
}
