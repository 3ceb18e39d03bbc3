/*
 * Reads and writes VU meter settings through a content provider under another app's authority,
 * building a fresh command URI on each call. Reads insert empty ContentValues at a "get" or "size"
 * URI and return the second path segment of the Uri the provider hands back. Writes call update
 * with a single int stored under the matching data key. The class keeps no state, so calls may
 * come in any order.
 */
package com.renmeren.roseradio.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public class VuMeterProvider {

    public static final String VU_MODE_SET = "VU_MODE_SET";
    public static final String VU_MODE_GET = "VU_MODE_GET";
    public static final String VU_ON_OFF_SET = "VU_ON_OFF_SET";
    public static final String VU_ON_OFF_GET = "VU_ON_OFF_GET";
    public static final String VU_MODE_SIZE = "VU_MODE_SIZE";
    public static final String VU_MODE_DATA = "VU_MODE_DATA";
    public static final String VU_ON_OFF_DATA = "VU_ON_OFF_DATA";

    public static final String AUTHORITY = "com.renmeren.rosevumeter.VuMeterProvider";

    public static String getVuModeSize(Context context) {

        Uri uri = Uri.parse("content://" + VuMeterProvider.AUTHORITY + "/" + VU_MODE_SIZE);
        ContentValues values = new ContentValues();

        // insert serves as a query here: the provider answers by encoding the result in the
        // returned Uri.
        Uri contentUri = context.getContentResolver().insert(uri, values);
        List<String> segments = contentUri.getPathSegments();
        // Index 1 is the segment after the command, so a returned path of /VU_MODE_SIZE/4 yields
        // "4".
        return segments.get(1);
    }

    public static String getVuMeter(Context context) {

        Uri uri = Uri.parse("content://" + VuMeterProvider.AUTHORITY + "/" + VU_MODE_GET);
        ContentValues values = new ContentValues();

        Uri contentUri = context.getContentResolver().insert(uri, values);
        List<String> segments = contentUri.getPathSegments();
        return segments.get(1);
    }

    public static void setVuMeter(Context context, int vumode) {

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The mode goes in as an int under VU_MODE_DATA; the selection arguments are null.
        values.put(VU_MODE_DATA, vumode);
        Uri uri = Uri.parse("content://" + VuMeterProvider.AUTHORITY + "/" + VU_MODE_SET);
        contentResolver.update(uri, values, null, null);
    }

    public static String getVuOnOff(Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        // Without a resolver this read reports "0" instead of contacting the provider.
        if (contentResolver == null) {
            return "0";
        }
        ContentValues values = new ContentValues();
        Uri uri = Uri.parse("content://" + VuMeterProvider.AUTHORITY + "/" + VU_ON_OFF_GET);
        Uri contentUri = contentResolver.insert(uri, values);
        List<String> segments = contentUri.getPathSegments();
        return segments.get(1);
    }

    public static void setVuOnOff(Context context, int onOff) {

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(VU_ON_OFF_DATA, onOff);
        Uri uri = Uri.parse("content://" + VuMeterProvider.AUTHORITY + "/" + VU_ON_OFF_SET);
        contentResolver.update(uri, values, null, null);
    }
}
