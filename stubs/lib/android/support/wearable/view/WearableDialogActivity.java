/*
 * Stand-in for the wearable support library's WearableDialogActivity, which no registry serves. Its
 * onCreate builds a dialog from the subclass's getters into R.layout.alert_dialog_wearable (kept if
 * the subclass has already set it): a title, a message and up to three buttons, each shown only
 * when it has text or an icon. A button's default handler finishes the activity.
 */
package android.support.wearable.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

/**
 * Each of the three buttons built in onCreate gets this activity as its click listener, and
 * onClick tells them apart by identity against the stored fields, so a subclass changes a button's
 * action by overriding its handler. A button is hidden only when both its text and its icon are
 * null, so empty text still shows it.
 */
public class WearableDialogActivity extends WearableActivity implements View.OnClickListener {
    private Button mPositiveButton;
    private Button mNegativeButton;
    private Button mNeutralButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (findViewById(R.id.parentPanel) == null) {
            setContentView(R.layout.alert_dialog_wearable);
        }
        ((TextView) findViewById(R.id.alertTitle)).setText(getAlertTitle());
        ((TextView) findViewById(R.id.message)).setText(getMessage());
        mPositiveButton = setUpButton(R.id.button1, getPositiveButtonText(),
                getPositiveButtonDrawable());
        mNegativeButton = setUpButton(R.id.button2, getNegativeButtonText(),
                getNegativeButtonDrawable());
        mNeutralButton = setUpButton(R.id.button3, getNeutralButtonText(),
                getNeutralButtonDrawable());
    }

    private Button setUpButton(int id, CharSequence text, Drawable icon) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        button.setVisibility(text == null && icon == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View view) {
        if (view == mPositiveButton) {
            onPositiveButtonClick();
        } else if (view == mNegativeButton) {
            onNegativeButtonClick();
        } else if (view == mNeutralButton) {
            onNeutralButtonClick();
        }
    }

    public CharSequence getAlertTitle() {
        return null;
    }

    public CharSequence getMessage() {
        return null;
    }

    public CharSequence getPositiveButtonText() {
        return null;
    }

    public Drawable getPositiveButtonDrawable() {
        return null;
    }

    public CharSequence getNegativeButtonText() {
        return null;
    }

    public Drawable getNegativeButtonDrawable() {
        return null;
    }

    public CharSequence getNeutralButtonText() {
        return null;
    }

    public Drawable getNeutralButtonDrawable() {
        return null;
    }

    public void onPositiveButtonClick() {
        finish();
    }

    public void onNegativeButtonClick() {
        finish();
    }

    public void onNeutralButtonClick() {
        finish();
    }
}
