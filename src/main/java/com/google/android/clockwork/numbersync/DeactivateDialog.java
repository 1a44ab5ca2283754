/*
 * A confirmation screen for deactivation that only reports the user's choice as the activity
 * result: RESULT_OK on confirm, RESULT_CANCELED on cancel. The calling activity decides what to do
 * with it.
 */
package com.google.android.clockwork.numbersync;

import android.view.View;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.views.ConfirmationActivity;

public class DeactivateDialog extends ConfirmationActivity {
  @Override
  public String getConfirmationTitle() {
    return getString(R.string.twinning_deactivate_dialog_title);
  }

  @Override
  protected String getConfirmationSubtitle() {
    return getString(R.string.twinning_deactivate_dialog_subtitle);
  }

  @Override
  public void onConfirm(View v) {
    // The result has to be set before finish so the caller's onActivityResult receives it.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onCancel(View v) {
    setResult(RESULT_CANCELED);
    finish();
  }
}
