/*
 * Turning twinning off and on from the settings screen: the carrier's relationship follows at
 * once, and the screen follows after the app's delayed refresh.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleTest {
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void togglesOffAndOn() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    Activity settings = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    mWatch.settle();
    // The label both finds the row to tap and starts the row's status text.
    String toggle = settings.getString(R.string.toggle_twinning_action);

    mWatch.tap(settings, toggle);
    mWatch.waitFor("the carrier's off", () -> "Off".equals(mWatch.carrier.relationshipStatus()));
    // Right after the carrier switches off, the screen still shows On until the app refreshes.
    assertTrue(Watch.screen(settings), Watch.screen(settings).contains(toggle + " | On"));
    // The screen changes only after the app's delayed refresh, so the clock is moved 45 seconds.
    mWatch.idleFor(Duration.ofSeconds(45));
    mWatch.waitFor("the screen's off", () -> Watch.screen(settings).contains(toggle + " | Off"));
    List<Intent> companion = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE);
    // The last state sent to the companion must be off.
    assertEquals(CloudSyncIntents.STATE_OFF, companion.get(companion.size() - 1)
        .getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));

    mWatch.tap(settings, toggle);
    mWatch.waitFor("the carrier's on", () -> "On".equals(mWatch.carrier.relationshipStatus()));
    mWatch.idleFor(Duration.ofSeconds(45));
    // After turning back on, the row shows CarrierServer.PHONE without its first four characters.
    mWatch.waitFor("the screen's on", () -> Watch.screen(settings)
        .contains(toggle + " | On " + CarrierServer.PHONE.substring(4)));
  }
}
