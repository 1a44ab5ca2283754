/*
 * Checks the app's two alarms. When fired, the daily history alarm makes the app broadcast that
 * messages were cleared, with a cut-off one history length back. The setup reminder alarm posts a
 * notification titled Shared number, whose Set up action opens OpenOnPhoneActivity.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.numbersync.ui.OpenOnPhoneActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  private Watch mWatch;

  @Before
  public void setUp() throws Exception {
    mWatch = new Watch();
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void dailyCleanupClearsMessagesPastTheHistoryLength() throws Exception {
    // The length is stored before the boot so that the boot and the clean-up read 30 days.
    new GeneralPreferences(mWatch.app).setHistoryLengthDays(30);
    mWatch.boot();
    mWatch.waitFor("the daily alarm", () -> mWatch.alarm("action.history.delete") != null);

    // The alarm is fired by hand, so the test does not wait a day for it.
    mWatch.fire(mWatch.alarm("action.history.delete"));
    mWatch.waitFor("the clean-up",
        () -> !mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CLEARED).isEmpty());
    long cutOff = mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CLEARED).get(0)
        .getLongExtra(CloudSyncIntents.EXTRA_CUT_OFF_MILLIS, 0);
    // The start of the day thirty days ago.
    long thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
    // The cut-off must fall in the day-long window that ends thirty days ago. For example, at
    // 15:00 the start of that day lies 15 hours before thirtyDaysAgo, which is inside the window.
    assertTrue(cutOff <= thirtyDaysAgo && cutOff > thirtyDaysAgo - TimeUnit.DAYS.toMillis(1));
  }

  @Test
  public void setupReminderIsPostedADayAfterTheFirstBoot() throws Exception {
    mWatch.boot();
    // Firing the alarm at once stands in for the day that passes before the reminder would
    // normally appear.
    mWatch.fire(mWatch.alarm("post_oag_reminder"));

    NotificationManager notifications = mWatch.app.getSystemService(NotificationManager.class);
    // The reminder is looked up by its tag "twinning:oag" and id 1; it is null if nothing was
    // posted.
    Notification reminder = shadowOf(notifications).getNotification("twinning:oag", 1);
    assertEquals("Shared number", shadowOf(reminder).getContentTitle().toString());
    assertEquals("Set up", reminder.actions[0].title.toString());
    assertEquals(OpenOnPhoneActivity.class.getName(), shadowOf(reminder.actions[0].actionIntent)
        .getSavedIntent().getComponent().getClassName());
  }
}
