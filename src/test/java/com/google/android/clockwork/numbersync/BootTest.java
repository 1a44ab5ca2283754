package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
  private final ServiceHost host = new ServiceHost();

  private int enabledSetting(Class<?> component) {
    return host.app.getPackageManager().getComponentEnabledSetting(
        new ComponentName(host.app, component));
  }

  @Test
  public void carrierSimEnablesTheAppAndSchedulesItsWork() {
    host.carrierSim().broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        enabledSetting(ManagementActivity.class));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        enabledSetting(TrampolineReceiver.class));
    Intent first = host.broadcasts(CloudSyncIntents.ACTION_TWINNING_STATE).get(0);
    assertEquals(CloudSyncIntents.STATE_UNAVAILABLE,
        first.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    assertFalse(host.app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    ShadowAlarmManager.ScheduledAlarm reminder =
        shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    assertEquals("post_oag_reminder",
        shadowOf(reminder.operation).getSavedIntent().getAction());
  }

  @Test
  public void otherSimHidesTheApp() {
    host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        enabledSetting(ManagementActivity.class));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        enabledSetting(TrampolineReceiver.class));
    for (Intent state : host.broadcasts(CloudSyncIntents.ACTION_TWINNING_STATE)) {
      assertEquals(CloudSyncIntents.STATE_UNAVAILABLE,
          state.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    }
  }
}
