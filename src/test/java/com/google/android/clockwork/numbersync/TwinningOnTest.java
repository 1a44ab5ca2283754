/*
 * Twinning on: once the code is entered on the phone and the network's push reaches the watch,
 * the twinning-on cascade signs in to the carrier, the system and the companion hear that twinning
 * is on, and the settings screen shows it with the phone's number.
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

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the test on a simulated Android framework, so the activity, intents and
 * broadcasts below need no device.
 */
@RunWith(RobolectricTestRunner.class)
public class TwinningOnTest {
  /**
   * Shared by the test and tearDown, which closes it after each test.
   */
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void codeEnteredOnThePhoneTurnsTwinningOn() throws Exception {
    mWatch = new Watch();
    // activate drives the whole twinning-on flow before any assertion reads the carrier log or the
    // broadcasts.
    mWatch.activate();

    String calls = String.join("\n", mWatch.carrier.log());
    // Each entry is matched as a substring of the joined log, so their order is not checked, and
    // "/line/token 200" matches whatever method comes before it.
    for (String signIn : new String[] {"POST /commonLogin/nxsATS/TokenGen 200",
        "POST /oauth/v4/token 200", "POST /commonLogin/nxsEDAM/controller.do 302",
        "GET /encore/security/GetHUIMSToken 200", "/line/token 200",
        "POST /nms/v1/myMessages/acr:auth/subscriptions 201"}) {
      assertTrue(signIn + " in " + calls, calls.contains(signIn));
    }
    // Only the latest broadcast of each action is checked, so earlier ones sent during activation
    // do not affect the result.
    List<Intent> system = mWatch.sent("com.google.android.clockwork.TWINNING_STATE_CHANGED");
    // substring(4) drops the first four characters of the carrier's voicemail number; the
    // broadcast is expected to carry what remains.
    assertEquals(CarrierServer.VOICEMAIL.substring(4),
        system.get(system.size() - 1).getStringExtra("voicemail_number"));
    List<Intent> companion = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE);
    Intent last = companion.get(companion.size() - 1);
    assertEquals(CloudSyncIntents.STATE_ON, last.getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    assertEquals(CarrierServer.PHONE.substring(4),
        last.getStringExtra(CloudSyncIntents.EXTRA_NUMBER));

    Activity settings = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    // settle runs after setup so that work the activity starts has finished before its screen is
    // read.
    mWatch.settle();
    // The expected row is the toggle label, then " | On ", then the phone number without its first
    // four characters. The screen text itself is the failure message.
    String on = settings.getString(R.string.toggle_twinning_action) + " | On ";
    assertTrue(Watch.screen(settings),
        Watch.screen(settings).contains(on + CarrierServer.PHONE.substring(4)));
  }
}
