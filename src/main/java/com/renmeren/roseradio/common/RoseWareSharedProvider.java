package com.renmeren.roseradio.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public class RoseWareSharedProvider {
    private final static String AUTHORITY = "com.renmeren.roseware.RoseWareSharedProvider";

    /**
     * These key names double as the last path segment of each request URI.
     */
    public static final String ACCESS_KEY = "rose_access_key";
    public static final String PLAY_INFO_MODE = "play_info_mode";
    public static final String EMAIL = "rose_email";
    public static final String USER_ID = "rose_user_id";
    public static final String ROSE_API_URL = "rose_api_url";
    public static final String RADIO_CHARSET_IDX = "radio_charset_idx";
    public static final String ROSE_RADIO_API_URL = "rose_radio_api_url";
    public static final String CLOCK_KEEP_MODE = "clock_keep_mode";

    public static String getRoseAccessKey(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + ACCESS_KEY);
            // insert with empty values serves as a lookup: the answer comes back encoded in the
            // returned URI's path, not as rows.
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            // Needs at least two segments; index 1 holds the value.
            if (list != null && list.size() > 1) {
                result = list.get(1);
            }
        }
        return result;
    }

    public static int getPlayInfoMode(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + PLAY_INFO_MODE);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 1) {
                result = list.get(1);
            }
        }
        // An empty result makes parseInt throw NumberFormatException rather than returning a
        // default.
        return Integer.parseInt(result);
    }

    public static String getRoseEmail(Context context) {
        String result = "";

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + EMAIL);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 1)
                result = list.get(1);
        }
        return result;
    }

    public static String getUserId(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + USER_ID);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 1) {
                result = list.get(1);
            }
        }
        return result;
    }

    public static String getRoseApiUrl(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + ROSE_API_URL);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 3) {
                result = list.get(1) + "//" + list.get(2) + "/" + list.get(3) + "/";
            }
        }
        return result;
    }

    public static int getRadioCharsetIdx(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + RADIO_CHARSET_IDX);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 1) {
                result = list.get(1);
            }
        }
        return Integer.parseInt(result);
    }

    public static void setRadioCharsetIdx(Context context, int index) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            ContentValues values = new ContentValues();
            // The new index is sent in a column named "Value"; the count returned by update is
            // ignored.
            values.put("Value", index);
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + RADIO_CHARSET_IDX);
            contentResolver.update(contentUri, values, null, null);
        }
    }

    public static String getRoseRadioApiUrl(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + ROSE_RADIO_API_URL);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 4) {
                result = list.get(1) + "//" + list.get(2) + "/" + list.get(3) + "/" + list.get(4) + "/";
            }
        }
        return result;
    }

    public static boolean isLoginState(Context context) {
        String strEmail = getRoseEmail(context);
        // Any non-empty email counts as logged in; the empty fallback from getRoseEmail counts as
        // logged out.
        return strEmail.length() > 0;
    }

    public static boolean getClockKeepMode(Context context) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + CLOCK_KEEP_MODE);
            Uri resultUri = contentResolver.insert(contentUri, new ContentValues());
            List<String> list = resultUri.getPathSegments();
            if (list != null && list.size() > 1) {
                result = list.get(1);
            }
        }
        // Unlike the int getters, a missing value yields false instead of throwing.
        if (result == null || result.isEmpty()) {
            return false;
        }
        // parseBoolean returns true only for "true" in any letter case; any other text gives
        // false.
        return Boolean.parseBoolean(result);
    }
}
