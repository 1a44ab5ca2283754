/*
 * Stand-in for the wearable support library's ProgressSpinner, which no registry serves: an
 * indeterminate spinner declared in layouts that is shown and hidden by its owner.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressSpinner extends ProgressBar {
    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void showWithAnimation() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
