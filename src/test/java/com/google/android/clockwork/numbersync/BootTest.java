/*
 * Boots a Watch under different SIM conditions and checks what the app turns on. With the default
 * SIM, the app enables its settings screen and trampoline receiver, reports twinning as
 * unavailable, and sets the setup reminder alarm a day ahead. With a SIM from another operator,
 * both components are disabled. While the SIM still needs its PIN, setup waits for a
 * SIM_STATE_CHANGED broadcast. An activated watch that reboots schedules its refresh jobs again.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.host.Watch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  /**
   * Returns the package manager's stored enabled state for one of the app's own components, not
   * whether its manifest enables it.
   */
  private int enabledSetting(Class<?> component) {
    return mWatch.app.getPackageManager().getComponentEnabledSetting(
        new ComponentName(mWatch.app, component));
  }

  @Test
  public void carrierSimEnablesTheAppAndSchedulesItsWork() throws Exception {
    mWatch = new Watch();
    mWatch.boot();

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        enabledSetting(ManagementActivity.class));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        enabledSetting(TrampolineReceiver.class));
    Intent first = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE).get(0);
    assertEquals(CloudSyncIntents.STATE_UNAVAILABLE,
        first.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    // 86400000 ms is 24 hours, and the 60000 ms delta allows for time spent during the boot.
    assertEquals(System.currentTimeMillis() + 86400000L,
        mWatch.alarm("post_oag_reminder").triggerAtTime, 60000);
  }

  @Test
  public void rebootOfAnActivatedWatchSchedulesItsRefreshJobsAgain() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    // A reboot forgets the jobs, which are not persisted.
    JobScheduler jobs = mWatch.app.getSystemService(JobScheduler.class);
    // All jobs are cancelled by hand to mimic the reboot before the boot broadcast is sent.
    jobs.cancelAll();
    mWatch.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Broadcasts are only queued; pump lets the receivers run before the check.
    mWatch.pump();
    assertFalse(jobs.getAllPendingJobs().isEmpty());
  }

  @Test
  public void unsettledSimIsWaitedFor() throws Exception {
    mWatch = new Watch();
    TelephonyManager telephony = mWatch.app.getSystemService(TelephonyManager.class);
    // A SIM that still needs its PIN must not start setup, so no reminder alarm is set yet.
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
    mWatch.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    mWatch.pump();
    assertNull(mWatch.alarm("post_oag_reminder"));

    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    // Once the SIM is ready, the state-change broadcast resumes the setup that was put off.
    mWatch.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
    mWatch.pump();
    assertNotNull(mWatch.alarm("post_oag_reminder"));
  }

  @Test
  public void otherSimHidesTheApp() throws Exception {
    mWatch = new Watch();
    // The app sees this operator code and treats it as not its carrier's.
    shadowOf(mWatch.app.getSystemService(TelephonyManager.class)).setSimOperator("26201");
    mWatch.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    mWatch.pump();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        enabledSetting(ManagementActivity.class));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        enabledSetting(TrampolineReceiver.class));
    // Every twinning state broadcast, if any was sent, must say unavailable.
    for (Intent state : mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE)) {
      assertEquals(CloudSyncIntents.STATE_UNAVAILABLE,
          state.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    }
  }
}
