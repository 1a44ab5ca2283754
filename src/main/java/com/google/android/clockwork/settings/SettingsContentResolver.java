/*
 * Declares synchronous single-value reads and change subscriptions for a settings content URI.
 */
package com.google.android.clockwork.settings;

import android.net.Uri;

import com.google.android.clockwork.common.os.MinimalHandler;

import javax.annotation.Nullable;

/**
 * Interface for providing a synchronous way to obtain a single setting value.
 */
public interface SettingsContentResolver {

    interface Subscription { }

    /**
     * Listen to changes in the contents of the URI.
     */
    interface ChangeListener {

        void onContentsChanged();

    }

    /** Return the value for a settings key, or the default value if it is not found. */
    @Nullable
    Integer getIntegerValueForKey(Uri uri, String key, @Nullable Integer defaultValue);


    /**
     * The default implementation posts each change to the given handler before calling
     * changeListener.
     */
    Subscription subscribe(Uri uri, ChangeListener changeListener, MinimalHandler handler);

}
