/*
 * Drives the settings screen ManagementActivity. If the SMS permission is denied, it toasts and
 * closes. With no cell service, it shows its no-network view. Without a relationship, it leaves
 * for SetupConfirmationDialog. On an activated watch, its rows open the history-length picker,
 * open help on the phone and toggle twinning; a failed toggle opens ErrorDialog, whose Retry runs
 * the toggle again. open() builds the screen and pumps queued work so its first status check has
 * run.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.numbersync.ui.ErrorDialog;
import com.google.android.clockwork.numbersync.ui.HistoryLengthSettingsActivity;
import com.google.android.clockwork.numbersync.ui.SetupConfirmationDialog;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagementActivityTest {
  private Watch mWatch;

  @Before
  public void setUp() throws Exception {
    mWatch = new Watch();
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  /**
   * Pumping after setup lets the screen's status check finish before the test looks at it.
   */
  private ManagementActivity open() {
    ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    mWatch.pump();
    return activity;
  }

  @Test
  public void withoutPermissionsItToastsAndCloses() {
    shadowOf(mWatch.app).denyPermissions(Manifest.permission.RECEIVE_SMS);
    ManagementActivity activity = open();
    // This mimics a permission request that came back with nothing granted.
    activity.onRequestPermissionsResult(0, new String[0], new int[0]);
    assertEquals("SMS permission is required", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutCellNetworkItSaysSo() {
    // With service state 1 stored, the screen shows the no-network view and hides the wheel.
    mWatch.service.get().getGeneralPreferences().setServiceState(1);
    ManagementActivity activity = open();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.no_cell_network).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.wheel).getVisibility());
  }

  @Test
  public void checksStatusThenWithoutRelationshipLeavesForSetup() {
    mWatch.service.get().getGeneralPreferences().setServiceState(0);
    ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    // Before any pump, the screen shows only its checking-status text, in the default foreground
    // color.
    assertEquals("Shared number | Checking status… | Help", Watch.screen(activity));
    assertEquals(activity.getColor(R.color.foreground_color_default),
        ((TextView) activity.findViewById(R.id.name)).getCurrentTextColor());
    // The status check now runs, finds no relationship because the watch was never activated,
    // starts setup and finishes this screen.
    mWatch.pump();
    assertEquals(SetupConfirmationDialog.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void historyRowSetsTheLengthAndHelpOpensOnThePhone() throws Exception {
    mWatch.activate();
    ManagementActivity settings = open();
    mWatch.settle();
    mWatch.tap(settings, "Message history");
    Intent history = shadowOf(settings).getNextStartedActivityForResult().intent;
    assertEquals(HistoryLengthSettingsActivity.class.getName(),
        history.getComponent().getClassName());
    shadowOf(settings).receiveResult(history, Activity.RESULT_OK,
        new Intent().putExtra("duration", 30));
    mWatch.waitFor("the new length", () -> new GeneralPreferences(mWatch.app)
        .getHistoryLengthDays() == 30);
    assertTrue(Watch.screen(settings).contains("Message history | 30 days"));

    mWatch.tap(settings, "Help");
    Intent remote = shadowOf(settings).getNextStartedActivity();
    // Help is sent as a remote intent whose inner intent carries HELP_URI as its data.
    assertEquals(ManagementActivity.HELP_URI, remote
        .<Intent>getParcelableExtra(RemoteIntentUtils.EXTRA_INTENT).getData());
  }

  @Test
  public void failedToggleShowsTheErrorWhoseRetryTogglesAgain() throws Exception {
    mWatch.activate();
    ManagementActivity settings = open();
    mWatch.settle();
    String status = Uri.parse(mWatch.service.get().getRelationship().getResourceUrl()).getPath()
        + "/status";
    mWatch.carrier.fail("PUT " + status, 503, "SVC9100");
    mWatch.tap(settings, "Use phone number");
    mWatch.waitFor("the error", () -> shadowOf(settings).peekNextStartedActivityForResult() != null);
    Intent error = shadowOf(settings).getNextStartedActivityForResult().intent;
    assertEquals(ErrorDialog.class.getName(), error.getComponent().getClassName());
    // The error intent must carry action 2.
    assertEquals(2, error.getIntExtra("action", 0));

    mWatch.carrier.fail("PUT " + status, 0, null);
    // The dialog is built from the very intent the screen started, since the test does not launch
    // activities on its own.
    ErrorDialog dialog = Robolectric.buildActivity(ErrorDialog.class, error).setup().get();
    mWatch.tap(dialog, "Retry");
    // Both the result code and the result intent of Retry are passed back, so the screen can tell
    // what to run again.
    shadowOf(settings).receiveResult(error, shadowOf(dialog).getResultCode(),
        shadowOf(dialog).getResultIntent());
    mWatch.waitFor("the carrier's off", () -> "Off".equals(mWatch.carrier.relationshipStatus()));
    // The rerun toggle is under way, so the other rows stay blocked until it reports.
    mWatch.tap(settings, "Message history");
    assertNull(shadowOf(settings).peekNextStartedActivityForResult());
  }
}
