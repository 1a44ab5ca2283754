/*
 * Runs the first number-sync setup screen. onCreate uses device checks and a server flag to decide
 * whether to show the dialog or to disable the flow and exit the process, and it reports the
 * twinning state through CloudSyncSender either way. Accepting requests any missing permissions
 * and then starts OpenOnPhoneActivity; denied permissions go through PermissionsDenyDialog, whose
 * result retries, opens system Settings or ends the flow. Every finish runs cleanup, which
 * disables this activity and HomeSetupFlowActivity so neither launches again.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WearableDialogActivity;
import android.view.View;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.PermissionsUtil;
import com.google.android.clockwork.numbersync.Utils;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncSender;
import com.google.android.gsf.GservicesValue;

/**
 * First activity of the number-sync setup flow. Once it finishes, this activity and
 * {@link HomeSetupFlowActivity} are disabled so the flow is not shown again.
 */
public class SetupFlowActivity extends WearableDialogActivity {
  /**
   * Used both as the requestPermissions code and as the startActivityForResult code for
   * PermissionsDenyDialog; the two results arrive in different callbacks, so they do not collide.
   */
  private static final int CODE_PERMISSION_DIALOG = 0;
  /**
   * Code for OpenOnPhoneActivity; onActivityResult handles it in its default branch, which ends
   * the flow with RESULT_OK.
   */
  private static final int CODE_OPEN_ON_PHONE = 1;

  public static final Uri CLOCKWORK_BLUETOOTH_MODE_URI = new Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority("com.google.android.wearable.settings")
      .path("bluetooth_mode")
      .build();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // We have to initialize the dialog before any setter methods are called.
    setContentView(R.layout.alert_dialog_wearable);
    super.onCreate(savedInstanceState);

    CloudSyncSender sender = new CloudSyncSender(this);

    // Setup is only offered with an AT&T SIM and a companion not known to be non-AT&T, and only
    // when the setup flow is enabled.
    if (Utils.attSimInserted(this) && !Utils.companionKnownToNotBeAtt(this)) {
      // Both branches report the twinning state as deactivated; only when the flow is enabled does
      // the dialog stay up, with ambient mode turned on.
      if (!isSetupFlowEnabled()) {
        sender.sendTwinningDeactivated();
        disableFlowAndExit();
      } else {
        sender.sendTwinningDeactivated();
        setAmbientEnabled();
      }
    } else {
      sender.sendTwinningUnavailable();
      disableFlowAndExit();
    }
  }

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
    return getDrawable(R.drawable.action_accept);
  }

  @Override
  public CharSequence getPositiveButtonText() {
    return getString(R.string.setup_yes);
  }

  @Override
  public Drawable getNegativeButtonDrawable() {
    return getDrawable(R.drawable.action_no_thanks);
  }

  @Override
  public CharSequence getNegativeButtonText() {
    return getString(R.string.setup_no);
  }

  /**
   * Disables the setup flow components and kills the process.
   */
  private void disableFlowAndExit() {
    // The components are disabled first so the flow stays off after System.exit ends the process
    // without going through finish.
    cleanup();
    System.exit(0);
  }

  /**
   * The user has made their selection so {@link SetupFlowActivity} shall die.
   */
  @Override
  public void finish() {
    cleanup();
    super.finish();
  }

  /**
   * Disable the {@link SetupFlowActivity} and the {@link HomeSetupFlowActivity}.
   */
  private void cleanup() {
    // DONT_KILL_APP keeps the running process alive while its own components are disabled.
    getPackageManager().setComponentEnabledSetting(
        new ComponentName(this, SetupFlowActivity.class),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);

    getPackageManager().setComponentEnabledSetting(
        ComponentName.unflattenFromString("com.google.android.apps.wearable.numbersync/com.google.android.clockwork.numbersync.ui.HomeSetupFlowActivity"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      case CODE_PERMISSION_DIALOG:
        switch (resultCode) {
          // RESULT_FIRST_USER from PermissionsDenyDialog restarts the permission request through
          // onPositiveButtonClick; RESULT_FIRST_USER + 1 opens system Settings and ends the flow;
          // cancel or any other code ends it.
          case RESULT_FIRST_USER:
            onPositiveButtonClick();
            break;
          case RESULT_FIRST_USER + 1:
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            setResult(RESULT_OK);
            finish();
            break;
          default:
            setResult(RESULT_OK);
            finish();
        }
        break;
      // Reached for CODE_OPEN_ON_PHONE whatever OpenOnPhoneActivity returns.
      default:
        setResult(RESULT_OK);
        finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions,
      int[] results) {
    // The results array is ignored and the missing set is rechecked, so partial grants are
    // counted. Only the first permission still missing decides whether the deny dialog offers
    // start over (rationale true) or Settings.
    String[] finalMissingPermissions = PermissionsUtil.getMissingPermissions(this);
    if (finalMissingPermissions.length == 0) {
      startOpenOnPhoneActivity();
    } else {
      Intent intent = PermissionsDenyDialog.getIntent(this,
          shouldShowRequestPermissionRationale(finalMissingPermissions[0]));
      startActivityForResult(intent, CODE_PERMISSION_DIALOG);
    }
  }

  @Override
  public void onPositiveButtonClick() {
    // Hides the dialog panel but keeps the activity running, since it must still receive the
    // permission and activity results.
    findViewById(R.id.parentPanel).setVisibility(View.INVISIBLE);
    String[] missingPermissions = PermissionsUtil.getMissingPermissions(this);
    if (missingPermissions.length == 0) {
      startOpenOnPhoneActivity();
    } else {
      requestPermissions(missingPermissions, CODE_PERMISSION_DIALOG);
    }
  }

  private void startOpenOnPhoneActivity() {
    startActivityForResult(new Intent(this, OpenOnPhoneActivity.class), CODE_OPEN_ON_PHONE);
  }

  private boolean isSetupFlowEnabled() {
    GservicesValue.init(getApplicationContext());
    // isAltMode picks which of the two flags is read, and true is passed with each key.
    boolean flowOn =
        isAltMode()
            ? GservicesValue.value(
            "cw:numbersync_initial_setup_alt_on", true)
            .get()
            : GservicesValue.value(
            "cw:numbersync_initial_setup_on", true)
            .get();
    LogUtil.d("SetupFlow", "Initial flow on: %b", flowOn);
    return flowOn;
  }

  /**
   * Retrieves current bluetooth mode from clockwork settings.
   */
  private int getBluetoothMode() {
    // Stays 0 when the provider returns no cursor or no row keyed bluetooth_mode. Each row holds a
    // key in column 0 and an integer value in column 1, and the first matching row wins.
    int mode = 0;
    Cursor cursor = getContentResolver().query(CLOCKWORK_BLUETOOTH_MODE_URI,
        null, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          String key = cursor.getString(0);
          if ("bluetooth_mode".equals(key)) {
            mode = cursor.getInt(1);
            break;
          }
        }
      } finally {
        cursor.close();
      }
    }
    return mode;
  }

  private boolean isAltMode() {
    // Only a bluetooth mode of exactly 2 selects the alt flag; the default 0 does not.
    return getBluetoothMode() == 2;
  }
}
