/*
 * Robolectric tests that walk the shared-number setup screens by clicking the standard alert
 * buttons (button1, button2, button3) and feeding each started activity's answer back through
 * ShadowActivity.receiveResult. The tests check which activity or action each step starts, the
 * result codes the screens return, and how each screen finishes. A method run before each test
 * sets a SIM operator on the shadow TelephonyManager, so every activity starts with that SIM. The
 * deny dialog's result codes, checked on their own in one test, are the same codes the setup
 * activity is fed in another.
 */
package com.google.android.clockwork.numbersync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.ManagementActivity;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
  /**
   * The runtime's application, whose shadow records sent broadcasts and granted permissions and
   * whose package manager keeps the component states checked below.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void eligibleSim() {
    // Runs before each test, so every activity built here sees this operator; no test changes it.
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("310410");
  }

  private static String text(Activity activity, int id) {
    // The cast throws ClassCastException if the id names a view that is not a TextView.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void setUpAsksPermissionsAndDenialOffersRetrySettingsOrLeaving() {
    // setup() runs the activity through create, start and resume, so its dialog views exist before
    // findViewById.
    SetupFlowActivity setup = Robolectric.buildActivity(SetupFlowActivity.class).setup().get();
    assertEquals("Shared number", text(setup, R.id.alertTitle));
    assertEquals("Set up", text(setup, R.id.button1));
    assertEquals("No thanks", text(setup, R.id.button2));
    assertEquals(View.GONE, setup.findViewById(R.id.button3).getVisibility());
    // Index 0 is the first broadcast the application sent, so the setup activity must announce the
    // deactivated state before anything else is broadcast.
    Intent state = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(CloudSyncIntents.ACTION_TWINNING_STATE, state.getAction());
    assertEquals(CloudSyncIntents.STATE_DEACTIVATED,
        state.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));

    ShadowActivity shadow = shadowOf(setup);
    setup.findViewById(R.id.button1).performClick();
    // Clicking "Set up" hides the dialog panel while the permission request is open.
    assertEquals(View.INVISIBLE, setup.findViewById(R.id.parentPanel).getVisibility());
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    // Only the first requested permission is checked; the request may name others after it.
    assertEquals(Manifest.permission.RECEIVE_SMS, request.requestedPermissions[0]);

    // Denied: the deny dialog comes up, and its "try again" asks once more.
    setup.onRequestPermissionsResult(0, new String[0], new int[0]);
    // Taking the next started activity also removes it from the shadow's queue, so later checks
    // see only what follows.
    Intent deny = shadow.getNextStartedActivityForResult().intent;
    assertEquals(PermissionsDenyDialog.class.getName(), deny.getComponent().getClassName());
    // RESULT_FIRST_USER is the deny dialog's "Try again" answer; a different request object proves
    // that permissions were asked for again.
    shadow.receiveResult(deny, Activity.RESULT_FIRST_USER, null);
    assertNotSame(request, shadow.getLastRequestedPermission());

    // Settings: the system settings open and the flow ends, switched off for good.
    shadow.receiveResult(deny, Activity.RESULT_FIRST_USER + 1, null);
    // RESULT_FIRST_USER + 1 is the deny dialog's "Open Settings" answer.
    assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
    assertTrue(setup.isFinishing());
    // The flow returns RESULT_OK even though it ended without setting anything up.
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    PackageManager pm = app.getPackageManager();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        pm.getComponentEnabledSetting(new ComponentName(app, SetupFlowActivity.class)));
    // This component is named by a string, so renaming that class would not break compilation,
    // only this assertion.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        pm.getComponentEnabledSetting(new ComponentName(app,
            "com.google.android.clockwork.numbersync.ui.HomeSetupFlowActivity")));

    // Leaving without a shared number also ends the flow.
    SetupFlowActivity again = Robolectric.buildActivity(SetupFlowActivity.class).setup().get();
    // The earlier deny intent serves only as the key of the result; RESULT_CANCELED is what the
    // deny dialog's second button returns.
    shadowOf(again).receiveResult(deny, Activity.RESULT_CANCELED, null);
    assertTrue(again.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
  }

  @Test
  public void denyDialogAnswersByItsButtons() {
    PermissionsDenyDialog rationale = Robolectric.buildActivity(PermissionsDenyDialog.class,
        PermissionsDenyDialog.getIntent(app, true)).setup().get();
    assertEquals("Try again", text(rationale, R.id.button1));
    rationale.findViewById(R.id.button1).performClick();
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(rationale).getResultCode());
    assertTrue(rationale.isFinishing());

    PermissionsDenyDialog settings = Robolectric.buildActivity(PermissionsDenyDialog.class,
        PermissionsDenyDialog.getIntent(app, false)).setup().get();
    assertEquals("Open Settings", text(settings, R.id.button1));
    settings.findViewById(R.id.button1).performClick();
    assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(settings).getResultCode());

    PermissionsDenyDialog leave = Robolectric.buildActivity(PermissionsDenyDialog.class,
        PermissionsDenyDialog.getIntent(app, false)).setup().get();
    leave.findViewById(R.id.button2).performClick();
    // The second button cancels whichever first button the dialog shows.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(leave).getResultCode());
    assertTrue(leave.isFinishing());
  }

  @Test
  public void grantedSetUpOpensThePhonePageThenActivation() {
    // With both permissions already granted, the click skips the permission request and starts the
    // phone page at once.
    shadowOf(app).grantPermissions(
        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
    SetupFlowActivity setup = Robolectric.buildActivity(SetupFlowActivity.class).setup().get();
    setup.findViewById(R.id.button1).performClick();
    Intent openOnPhone = shadowOf(setup).getNextStartedActivityForResult().intent;
    assertEquals(OpenOnPhoneActivity.class.getName(), openOnPhone.getComponent().getClassName());

    OpenOnPhoneActivity page =
        Robolectric.buildActivity(OpenOnPhoneActivity.class, openOnPhone).setup().get();
    ShadowActivity.IntentForResult remote = shadowOf(page).getNextStartedActivityForResult();
    assertEquals(RemoteIntentUtils.ACTION_REMOTE_INTENT, remote.intent.getAction());
    // The remote intent is expected to carry no flags at all.
    assertEquals(0, remote.intent.getFlags());
    Intent view = remote.intent.getParcelableExtra(RemoteIntentUtils.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The wrapped intent opens an https page, which the remote intent asks the phone to show.
    assertEquals("https", view.getData().getScheme());

    // Even a canceled answer from the phone leads on to the activation screen.
    shadowOf(page).receiveResult(remote.intent, Activity.RESULT_CANCELED, null);
    Intent activation = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals(ActivationActivity.class.getName(), activation.getComponent().getClassName());
    // An OK answer from activation finishes the phone page.
    shadowOf(page).receiveResult(activation, Activity.RESULT_OK, null);
    assertTrue(page.isFinishing());

    // Whatever the phone page returns, the setup activity is checked to finish on a canceled
    // result.
    shadowOf(setup).receiveResult(openOnPhone, Activity.RESULT_CANCELED, null);
    assertTrue(setup.isFinishing());
  }

  @Test
  public void confirmationDialogLeadsToPhonePageCodeOrHelp() {
    SetupConfirmationDialog getStarted =
        Robolectric.buildActivity(SetupConfirmationDialog.class).setup().get();
    Button neutral = getStarted.findViewById(R.id.button3);
    assertEquals("Get code", neutral.getText().toString());
    // The first button opens the phone page; the third, labelled "Get code", goes straight to
    // activation.
    getStarted.findViewById(R.id.button1).performClick();
    assertEquals(OpenOnPhoneActivity.class.getName(),
        shadowOf(getStarted).getNextStartedActivity().getComponent().getClassName());
    assertTrue(getStarted.isFinishing());

    SetupConfirmationDialog getCode =
        Robolectric.buildActivity(SetupConfirmationDialog.class).setup().get();
    getCode.findViewById(R.id.button3).performClick();
    assertEquals(ActivationActivity.class.getName(),
        shadowOf(getCode).getNextStartedActivity().getComponent().getClassName());
    assertTrue(getCode.isFinishing());

    SetupConfirmationDialog help =
        Robolectric.buildActivity(SetupConfirmationDialog.class).setup().get();
    // The second button sends a remote intent whose wrapped intent carries
    // ManagementActivity.HELP_URI as its data.
    help.findViewById(R.id.button2).performClick();
    Intent remote = shadowOf(help).getNextStartedActivity();
    Intent view = remote.getParcelableExtra(RemoteIntentUtils.EXTRA_INTENT);
    assertEquals(ManagementActivity.HELP_URI, view.getData());
    // Opening help leaves the dialog running, unlike the other two buttons.
    assertFalse(help.isFinishing());
  }
}
