/*
 * Static helpers about how views are shown on the watch's screen.
 */
package com.google.android.clockwork.views;

import android.content.Context;

public class ViewUtils {
    private ViewUtils() {}

    /** Whether the screen is round rather than square. */
    public static boolean isCircular(Context context) {
        return context.getResources().getConfiguration().isScreenRound();
    }
}
