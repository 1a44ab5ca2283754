/*
 * Static helpers that resolve the foreground and background colors from the user's custom color
 * configuration, with the app's resource colors as fallbacks. Each call reads the configuration
 * singleton for the given context, so nothing is cached here.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.settings.DefaultCustomColorConfig;

/** A holder for logic related to color customization. */
public class ColorCustomizationUtil {

    /**
     * The private constructor keeps this a static-only holder.
     */
    private ColorCustomizationUtil() {}

    /**
     * Returns the foreground color, derived from the user's preferred color scheme, or if
     * unavailable, the default
     */
    public static int getForegroundColor(Context context) {
        // The default resource color is resolved before the lookup and passed in as the value
        // returned when no preference is set.
        return DefaultCustomColorConfig.getInstance(context)
                .getForegroundColor(
                        context.getResources().getColor(R.color.foreground_color_default));
    }

    /**
     * Returns the background color, derived from the user's preferred color scheme, or if
     * unavailable, the default
     */
    public static int getBackgroundColor(Context context) {
        return DefaultCustomColorConfig.getInstance(context)
                .getBackgroundColor(
                        context.getResources().getColor(R.color.background_color_default));
    }
}
