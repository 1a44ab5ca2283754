/*
 * URIs of the watch's settings provider that this app reads.
 */
package com.google.android.clockwork.settings;

import android.net.Uri;

public final class SettingsContract {
    /** Rows of key and value: the user's custom foreground and background colors. */
    public static final Uri CUSTOM_COLORS_URI =
            Uri.parse("content://com.google.android.wearable.settings/custom_colors");

    private SettingsContract() {}
}
