/*
 * Reads the user's custom foreground and background colors from a settings cache subscription on
 * the custom colors URI. The shared instance subscribes and registers both keys when it is first
 * created. Later reads then come from cached values, which the cache refreshes when the provider
 * reports a change. The int accessors fall back to the caller's default when no color is stored.
 */
package com.google.android.clockwork.settings;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.google.android.clockwork.common.suppliers.LazyContextSupplier;

import javax.annotation.Nullable;

/** Default implementation that reads the custom colors through a {@link SettingsCache}. */
public class DefaultCustomColorConfig implements CustomColorConfig {
    private SettingsCache.UriSubscription mSubscription;
    private final SettingsCache mSettingsCache;

    /**
     * Built lazily from the application context on the first get. register runs before the
     * instance is handed out, so the getters never meet an unregistered key.
     */
    public static final LazyContextSupplier<CustomColorConfig> INSTANCE =
            new LazyContextSupplier<>(
                    new LazyContextSupplier.InstanceCreator<CustomColorConfig>() {
                        @Override
                        public CustomColorConfig createNewInstance(Context appContext) {
                            DefaultCustomColorConfig colorConfig = new DefaultCustomColorConfig(DefaultSettingsCache.INSTANCE.get(appContext));
                            colorConfig.register();
                            return colorConfig;
                        }
                    },
                    "CustomColorConfig");

    /** Returns the default instance. */
    public static CustomColorConfig getInstance(Context context) {
        return INSTANCE.get(context);
    }

    @VisibleForTesting
    DefaultCustomColorConfig(SettingsCache settingsCache) {
        mSettingsCache = settingsCache;
    }

    @VisibleForTesting
    void register() {
        // The subscription must come first, and each register then reads the key's current value
        // once. An object made through the test constructor needs this call before any getter,
        // because mSubscription is still null.
        mSubscription = mSettingsCache.subscribe(SettingsContract.CUSTOM_COLORS_URI);
        mSubscription.register("custom_foreground_color");
        mSubscription.register("custom_background_color");
    }

    @Nullable
    public Integer getForegroundColor() {
        // Returns null when no value is stored for the key.
        return mSubscription.get("custom_foreground_color", null);
    }

    @Nullable
    public Integer getBackgroundColor() {
        return mSubscription.get("custom_background_color", null);
    }

    @Override
    public int getForegroundColor(int defaultColor) {
        Integer color = getForegroundColor();
        if (color != null) {
            return color;
        }
        return defaultColor;
    }

    @Override
    public int getBackgroundColor(int defaultColor) {
        Integer color = getBackgroundColor();
        if (color != null) {
            return color;
        }
        return defaultColor;
    }
}
