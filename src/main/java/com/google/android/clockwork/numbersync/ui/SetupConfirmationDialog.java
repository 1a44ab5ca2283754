/*
 * Routes each of three dialog buttons to a separate setup path, starting the target activity
 * before the click reaches the base class. The positive and neutral handlers then pass the click
 * on to the superclass handler. The negative handler only launches the phone-side intent and does
 * not call the superclass handler.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.WearableDialogActivity;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.ManagementActivity;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

/**
 * Alert dialog activity describing number-sync setup.
 *
 * <p>The positive button opens {@link OpenOnPhoneActivity}, the neutral button opens
 * {@link ActivationActivity}, and the negative button opens the number-sync help URL on the phone.
 */
public class SetupConfirmationDialog extends WearableDialogActivity {
    @Override
    public CharSequence getAlertTitle() {
        return getString(R.string.numbersync_label);
    }

    @Override
    public CharSequence getMessage() {
        return getString(R.string.setup_description);
    }

    @Override
    public Drawable getPositiveButtonDrawable() {
        return getDrawable(R.drawable.action_bg);
    }

    @Override
    public CharSequence getPositiveButtonText() {
        return getString(R.string.setup_get_stared);
    }

    @Override
    public Drawable getNeutralButtonDrawable() { return getDrawable(R.drawable.action_bg); }

    @Override
    public CharSequence getNeutralButtonText() {
        return getString(R.string.setup_get_sync_code);
    }

    @Override
    public CharSequence getNegativeButtonText() {
        return getString(R.string.setup_help);
    }

    @Override
    public Drawable getNegativeButtonDrawable() {
        return getDrawable(R.drawable.action_open_on_phone);
    }

    @Override
    public void onPositiveButtonClick() {
        startActivity(new Intent(this, OpenOnPhoneActivity.class));
        // Called after startActivity, so the next screen is already requested when the base class
        // handles the click.
        super.onPositiveButtonClick();
    }

    @Override
    public void onNeutralButtonClick() {
        startActivity(new Intent(this, ActivationActivity.class));
        super.onNeutralButtonClick();
    }

    @Override
    public void onNegativeButtonClick() {
        // The intent targets the phone rather than the watch, and the URI comes from
        // ManagementActivity.
        Intent intent = RemoteIntentUtils.intentToOpenUriOnPhone(ManagementActivity.HELP_URI);
        // Clears whatever flags intentToOpenUriOnPhone set on the intent before this activity
        // starts it.
        intent.setFlags(0);
        startActivity(intent);
    }
}
