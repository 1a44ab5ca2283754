/*
 * Reads single integer settings by querying a content URI and scanning its key and value columns.
 * It also turns provider change notifications into ChangeListener calls posted on a handler the
 * caller supplies.
 */
package com.google.android.clockwork.settings;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.clockwork.common.os.MinimalHandler;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Default synchronous implementation that is based on a content provider.
 */
public final class DefaultSettingsContentResolver implements SettingsContentResolver {

    private final ContentResolver mContentResolver;


    @Override
    @Nullable
    public Integer getIntegerValueForKey(Uri queryUri, String key, @Nullable Integer def) {
        // The whole result is queried with no projection or selection, then scanned row by row for
        // the key.
        Cursor cursor = mContentResolver.query(queryUri, null, null, null, null);
        // A null cursor falls through to def.
        if (cursor != null) {
            try {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");

                while (cursor.moveToNext()) {
                    String currentKey = cursor.getString(keyIndex);
                    // The first matching row wins; rows after it are never read.
                    if (key.equals(currentKey)) {
                        // A null value in the matching row gives def rather than 0.
                        if (cursor.isNull(valueIndex)) {
                            return def;
                        }
                        return cursor.getInt(valueIndex);
                    }
                }
            } finally {
                // Also runs on the early returns, so the cursor is always closed.
                cursor.close();
            }
        }
        return def;
    }

    @Override
    public Subscription subscribe(final Uri queryUri, final ChangeListener changeListener,
            final MinimalHandler handler) {
        final Runnable contentsChangedRunnable = new Runnable() {
            @Override
            public void run() {
                changeListener.onContentsChanged();
            }
        };
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The observer does no work itself and hands off to the handler, so
                // onContentsChanged runs on that handler's thread.
                handler.post(contentsChangedRunnable);
            }
        };

        // With false, only changes to this exact URI are observed, not changes to its descendants.
        mContentResolver.registerContentObserver(queryUri, false, observer);
        // The returned Subscription has no methods.
        return new Subscription() {};
    }

    public DefaultSettingsContentResolver(ContentResolver contentResolver) {
        mContentResolver = Preconditions.checkNotNull(contentResolver);
    }
}
