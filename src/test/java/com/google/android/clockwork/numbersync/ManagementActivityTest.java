package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.numbersync.ui.SetupConfirmationDialog;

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

  private ManagementActivity open() {
    ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    mWatch.pump();
    return activity;
  }

  @Test
  public void withoutPermissionsItToastsAndCloses() {
    shadowOf(mWatch.app).denyPermissions(Manifest.permission.RECEIVE_SMS);
    ManagementActivity activity = open();
    activity.onRequestPermissionsResult(0, new String[0], new int[0]);
    assertEquals("SMS permission is required", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutCellNetworkItSaysSo() {
    mWatch.service.get().getGeneralPreferences().setServiceState(1);
    ManagementActivity activity = open();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.no_cell_network).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.wheel).getVisibility());
  }

  @Test
  public void withoutRelationshipItLeavesForSetup() {
    mWatch.service.get().getGeneralPreferences().setServiceState(0);
    ManagementActivity activity = open();
    assertEquals(SetupConfirmationDialog.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
