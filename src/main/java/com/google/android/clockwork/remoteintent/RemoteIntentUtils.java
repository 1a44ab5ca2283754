/*
 * Builds the intents by which the watch asks its paired phone to act. The watch's system handles
 * the remote intent: it forwards the inner intent to the phone and shows that the action goes on
 * there.
 */
package com.google.android.clockwork.remoteintent;

import android.content.Intent;
import android.net.Uri;

public class RemoteIntentUtils {
    public static final String ACTION_REMOTE_INTENT =
            "com.google.android.wearable.intent.action.REMOTE_INTENT";
    public static final String EXTRA_INTENT = "com.google.android.wearable.intent.extra.INTENT";

    private RemoteIntentUtils() {}

    /** An activity intent that opens the URI in the phone's browser. */
    public static Intent intentToOpenUriOnPhone(Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        return new Intent(ACTION_REMOTE_INTENT)
                .putExtra(EXTRA_INTENT, viewIntent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
