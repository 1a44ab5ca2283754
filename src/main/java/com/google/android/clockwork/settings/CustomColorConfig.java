package com.google.android.clockwork.settings;

/** Provides access to user-selected colors customizing the watch design. */
public interface CustomColorConfig {

    /**
     * Returns the intended foreground color if it is available, or the passed {@code defaultColor}.
     */
    int getForegroundColor(int defaultColor);

    /**
     * Returns the intended background color if it is available, or the passed {@code defaultColor}.
     */
    int getBackgroundColor(int defaultColor);
}
