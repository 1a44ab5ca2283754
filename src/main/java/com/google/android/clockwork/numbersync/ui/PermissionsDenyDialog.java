/*
 * Shows a two-button wearable dialog after a permission request is denied and reports the user's
 * choice back as an activity result. getIntent stores the showRational flag as an extra, and
 * onCreate reads it into mShowRational before the base class builds the dialog. That one flag then
 * picks both the positive button label and the result code the positive button returns.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.view.WearableDialogActivity;

import com.google.android.apps.wearable.numbersync.R;

/**
 * Dialog that instructs the user about how to interact with permissions after denying the request.
 */
public class PermissionsDenyDialog extends WearableDialogActivity {
  /**
   * Extra key shared by getIntent and onCreate; both must use the same string or the flag falls
   * back to its default.
   */
  static final String EXTRA_SHOW_RATIONAL = "show_rational";

  /**
   * Creates an intent that will launch the permissions deny dialog.
   *
   * Start activity with this intent for result and handle the result as described below.
   *
   * @param context the caller's context.
   * @param showRational true to show a positive button inviting the user to start over. If
   *     clicked, result code {@link #RESULT_FIRST_USER} is returned.
   *     If false, shows a positive button inviting the user to go to Settings.
   *     If clicked, result code {@link #RESULT_FIRST_USER} + 1 is returned.
   *     The negative button returns {@link #RESULT_CANCELED}.
   * @return the created intent.
   */
  public static Intent getIntent(Context context, boolean showRational) {
    Intent intent = new Intent(context, PermissionsDenyDialog.class);
    intent.putExtra(EXTRA_SHOW_RATIONAL, showRational);
    return intent;
  }

  private boolean mShowRational;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate so mShowRational is already set when the base class asks for the
    // button text; a missing extra yields true, the start-over variant.
    mShowRational = getIntent().getBooleanExtra(EXTRA_SHOW_RATIONAL, true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public CharSequence getAlertTitle() {
    return getString(R.string.numbersync_label);
  }

  @Override
  public CharSequence getMessage() {
    return getString(R.string.permission_deny_help);
  }

  @Override
  public Drawable getPositiveButtonDrawable() {
    return getDrawable(R.drawable.action_accept);
  }

  @Override
  public CharSequence getPositiveButtonText() {
    // True shows the start-over label and false the Settings label, matching the two result codes
    // set in onPositiveButtonClick.
    return getString(
        mShowRational ? R.string.permission_start_over : R.string.permission_settings);
  }

  @Override
  public CharSequence getNegativeButtonText() {
    return getString(R.string.permission_continue_no_number_sync);
  }

  @Override
  public Drawable getNegativeButtonDrawable() {
    return getDrawable(R.drawable.action_no_thanks);
  }

  @Override
  public void onPositiveButtonClick() {
    // RESULT_FIRST_USER means start over and RESULT_FIRST_USER + 1 means open Settings; the result
    // is set before the superclass handler runs so it is already in place.
    setResult(mShowRational ? RESULT_FIRST_USER : RESULT_FIRST_USER + 1);
    super.onPositiveButtonClick();
  }

  @Override
  public void onNegativeButtonClick() {
    setResult(RESULT_CANCELED);
    super.onNegativeButtonClick();
  }
}
