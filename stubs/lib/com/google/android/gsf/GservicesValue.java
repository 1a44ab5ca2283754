/*
 * Stand-in for the Gservices client library, which no registry serves. A value is a server-driven
 * flag read from the Gservices content provider by its key; when the provider is missing, has no
 * row for the key or holds an unreadable value, the given default is used.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class GservicesValue<T> {
    private static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static ContentResolver sResolver;

    private final String mKey;
    private final Boolean mDefault;

    private GservicesValue(String key, Boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public static void init(Context context) {
        sResolver = context.getContentResolver();
    }

    public static GservicesValue<Boolean> value(String key, boolean defaultValue) {
        return new GservicesValue<>(key, defaultValue);
    }

    /** Reads the flag each time, so a changed server value is seen without a restart. */
    public T get() {
        String value = null;
        Cursor cursor = sResolver == null
                ? null : sResolver.query(CONTENT_URI, null, null, new String[] {mKey}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
        Boolean result = mDefault;
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            result = true;
        } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            result = false;
        }
        @SuppressWarnings("unchecked")
        T t = (T) result;
        return t;
    }
}
