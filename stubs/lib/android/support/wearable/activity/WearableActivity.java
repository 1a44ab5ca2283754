/*
 * Stand-in for the wearable support library's WearableActivity, which no registry serves. It keeps
 * whether the activity allows ambient (always-on) mode and delivers the ambient callbacks; the
 * watch's system, which decides when the screen enters or leaves ambient, calls them, and under
 * Robolectric that host is the test or the start.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean mAmbientEnabled;
    private boolean mAmbient;

    /** Lets the system keep this activity on screen in ambient mode instead of closing it. */
    public void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public boolean isAmbient() {
        return mAmbient;
    }

    /** Called by the system when the screen goes ambient; only an ambient-enabled activity enters. */
    public void onEnterAmbient(Bundle ambientDetails) {
        mAmbient = mAmbientEnabled;
    }

    /** Called by the system about once a minute while ambient. */
    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        mAmbient = false;
    }
}
