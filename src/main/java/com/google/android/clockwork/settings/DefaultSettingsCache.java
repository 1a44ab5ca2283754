/*
 * Caches integer settings read from a content provider, with one UriListener per subscribed URI.
 * subscribe creates the listener and subscribes it once to the resolver, whose change callbacks
 * run on the given handler. register reads a key at once and stores it, and get answers only
 * registered keys, from memory. Each content change re-reads all registered keys before notifying
 * listeners.
 */
package com.google.android.clockwork.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.clockwork.common.os.DefaultMinimalHandler;
import com.google.android.clockwork.common.os.MinimalHandler;
import com.google.android.clockwork.common.suppliers.LazyContextSupplier;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Default implementation that caches the registered keys from a content provider.
 */
public final class DefaultSettingsCache implements SettingsCache {

    private static final String TAG = DefaultSettingsCache.class.getSimpleName();
    private final SettingsContentResolver mSettings;

    private final MinimalHandler mHandler;

    private final class UriListener implements SettingsContentResolver.ChangeListener,
            SettingsCache.UriSubscription {
        /**
         * Guards mSubscription and mValues. The monitor is reentrant, so update can lock again
         * while register or onContentsChanged already holds it.
         */
        private final Object mLock = new Object();
        @GuardedBy("mLock")
        @Nullable
        private SettingsContentResolver.Subscription mSubscription;
        private final Uri mUri;
        private final List<Listener> mListeners = new ArrayList<>();
        /**
         * A key's presence marks it as registered; a stored null means the key is registered but
         * the provider has no value for it.
         */
        @GuardedBy("mLock")
        private final Map<String, Integer> mValues = new HashMap<>();

        public UriListener(Uri uri) {
            mUri = uri;
        }


        /**
         * Repeat calls keep the first resolver subscription.
         */
        public void subscribe() {
            synchronized (mLock) {
                if (mSubscription == null) {
                    mSubscription = mSettings.subscribe(mUri, this, mHandler);
                }
            }
        }

        @Override
        public void register(String key) {
            synchronized (mLock) {
                // A key registered twice is queried only once.
                if (!mValues.containsKey(key)) {
                    update(key);
                }
            }
        }

        @Nullable
        @Override
        public Integer get(String key, @Nullable Integer def) {
            Integer value;
            synchronized (mLock) {
                // Both conditions must hold, otherwise the read throws. A stored null falls back
                // to def: a registered key with no value and a def of 5 returns 5.
                if (mSubscription != null && mValues.containsKey(key)) {
                    value = mValues.get(key);
                } else {
                    throw new NotRegisteredException("The key is not registered for updates");
                }
            }
            if (value != null) {
                return value;
            }
            return def;
        }

        @Override
        public void onContentsChanged() {
            synchronized (mLock) {
                // update only replaces the values of keys already in the map, so the key set does
                // not change structurally during this loop.
                for (String key : mValues.keySet()) {
                    update(key);
                }
            }
            // Listeners run after every key is refreshed and outside the lock.
            for (Listener listener : mListeners) {
                listener.onValuesChanged();
            }
        }

        public void update(String key) {
            // When this is reached from register or onContentsChanged, mLock is already held, so
            // the provider query runs while locked; only the put needs the lock here.
            Integer value = mSettings.getIntegerValueForKey(mUri, key, null);
            synchronized (mLock) {
                mValues.put(key, value);
            }
        }

    }

    @Override
    public UriSubscription subscribe(Uri uri) {
        // Each call makes a new listener and a new resolver subscription, even for a URI that is
        // already subscribed, so values are not shared between calls.
        UriListener listener = new UriListener(uri);
        listener.subscribe();
        return listener;
    }

    /** Thrown when a value is read for a key that was not registered. */
    public class NotRegisteredException extends IllegalStateException {
        /**
         * @param detailMessage detailed message of this exception.
         */
        public NotRegisteredException(String detailMessage) {
            super(detailMessage);
        }
    }
    public static final LazyContextSupplier<SettingsCache> INSTANCE =
            new LazyContextSupplier<>(
                    new LazyContextSupplier.InstanceCreator<SettingsCache>() {
                        @Override
                        public SettingsCache createNewInstance(Context appContext) {
                            // Change notifications are posted to a handler on the main looper, so
                            // cache refreshes and listener calls happen on the main thread.
                            return new DefaultSettingsCache(
                                    new DefaultMinimalHandler(new Handler(appContext.getMainLooper())),
                                    new DefaultSettingsContentResolver(appContext.getContentResolver()));
                        }
                    },
                    TAG);

    /**
     * Both arguments are required; a null argument fails at once in Preconditions.checkNotNull.
     */
    public DefaultSettingsCache(MinimalHandler handlerForValueChanges, SettingsContentResolver settingsContentResolver) {
        mHandler = Preconditions.checkNotNull(handlerForValueChanges);
        mSettings = Preconditions.checkNotNull(settingsContentResolver);
    }

}
