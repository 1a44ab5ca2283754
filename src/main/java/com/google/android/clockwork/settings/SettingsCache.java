/*
 * Declares an in-memory cache of integer settings for each content URI: a subscription registers
 * keys and then serves their cached values.
 */
package com.google.android.clockwork.settings;

import android.net.Uri;

import javax.annotation.Nullable;

/**
 * An in memory cache that holds key/value pairs (as ints) from a content provider.
 */
public interface SettingsCache {

    interface UriSubscription {
        /**
         * Register a key to be notified when the value changes.
         */
        void register(String key);

        /**
         * Return the latest known cached value, return def if the current value is null.
         *
         * @throws DefaultSettingsCache.NotRegisteredException when register wasn't called for this key.
         */
        Integer get(String key, @Nullable Integer def);


        // Notify subscribers when values change
        interface Listener {

            /* Callback function when values are changed */
            void onValuesChanged();
        }
    }

    /**
     * Returns a subscription for the URI; keys must be registered on it before get is called.
     */
    UriSubscription subscribe(Uri uri);
}
