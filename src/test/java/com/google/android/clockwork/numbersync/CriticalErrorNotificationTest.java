/*
 * A critical error while no screen is bound: the network pushes a twinning event, reading the
 * relationship keeps failing with a policy error, and once the refresh gives up the app posts its
 * error notification, whose action opens the error's page on the phone.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CriticalErrorNotificationTest {
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void failedRefreshWithNoScreenPostsTheErrorNotification() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    mWatch.carrier.fail("GET " + CarrierServer.RELATIONS, 403, "POL9111");
    mWatch.carrier.pushTwinningEvent("AccountChanged");
    mWatch.deliverPushes();

    NotificationManager notifications = mWatch.app.getSystemService(NotificationManager.class);
    mWatch.waitFor("the error notification", () -> {
      mWatch.idleFor(Duration.ofSeconds(5));
      return shadowOf(notifications).getNotification("twinning:error", 1) != null;
    });
    Notification error = shadowOf(notifications).getNotification("twinning:error", 1);
    assertEquals(mWatch.app.getString(R.string.policy_error_numbersync_blocked),
        shadowOf(error).getContentText());
    assertEquals(RemoteIntentUtils.ACTION_REMOTE_INTENT,
        shadowOf(error.actions[0].actionIntent).getSavedIntent().getAction());
  }
}
