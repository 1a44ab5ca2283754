/*
 * The start: runs the app under Robolectric against the carrier stand-in, doing only the host's
 * part (`mvn -q test -Dtest=Start`). It boots the watch with an eligible SIM, opens the launcher,
 * follows setup and activation as the user would, enters the code on the phone's side, delivers
 * the network's push, and prints what each screen shows and what the companion was sent, ending on
 * the settings screen with twinning on. The companion then asks for the messages that the phone's
 * line holds in the carrier's store, and the start prints its view of them after that initial sync.
 * Surefire's default includes leave it out of `mvn -q test`.
 */
package com.google.android.clockwork.numbersync.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.ManagementActivity;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private Watch mWatch;

  @Test
  public void start() throws Exception {
    mWatch = new Watch();
    try {
      say("carrier stand-in at " + mWatch.carrier.origin());
      mWatch.carrier.receiveMessage("tel:+15555550199", "Are we still on for lunch?");
      mWatch.carrier.receiveMessage("tel:+15555550177", "Your parcel is on its way");
      say("the phone's line holds 2 messages in the carrier's store");
      mWatch.boot();
      say("booted with SIM " + Watch.OPERATOR);
      show(Robolectric.buildActivity(ManagementActivity.class).setup().get());
      mWatch.pump();
      Activity setup = show(mWatch.next().get());
      mWatch.tap(setup, setup.getString(R.string.setup_get_stared));
      Activity openOnPhone = show(mWatch.next().get());
      ShadowActivity.IntentForResult remote =
          shadowOf(openOnPhone).getNextStartedActivityForResult();
      say("the phone is asked to open "
          + remote.intent.<Intent>getParcelableExtra(RemoteIntentUtils.EXTRA_INTENT).getData());
      shadowOf(openOnPhone).receiveResult(remote.intent, Activity.RESULT_OK, null);
      mWatch.pump();
      Activity activation = mWatch.next().get();
      mWatch.waitForCode(activation);
      show(activation);
      String code = mWatch.carrier.activationCode();
      say("phone: the user enters " + code + ": " + mWatch.carrier.enterCode(code));
      say("network: " + mWatch.deliverPushes() + " push(es) delivered to the watch");
      String on = activation.getString(R.string.activation_numbersync_on);
      mWatch.waitFor("twinning on", () -> Watch.screen(activation).contains(on));
      show(activation);
      mWatch.tap(activation, activation.getString(R.string.activation_done));
      Activity settings = Robolectric.buildActivity(ManagementActivity.class).setup().get();
      mWatch.waitFor("the settings screen", () -> Watch.screen(settings).contains(
          CarrierServer.PHONE.substring(4)));
      show(settings);
      say("the companion was sent:");
      for (Intent intent : shadowOf(mWatch.app).getBroadcastIntents()) {
        if (intent.getAction().startsWith("com.google.android.clockwork.numbersync.cloudsync.")
            || intent.getAction().equals("com.google.android.clockwork.TWINNING_STATE_CHANGED")) {
          say("  " + intent.getAction() + " " + extras(intent.getExtras()));
        }
      }
      say("the companion asks for the store's messages");
      mWatch.sync();
      say("the companion's messages after the initial sync:");
      for (Intent synced : mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED)) {
        for (Bundle message :
            synced.<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES)) {
          say("  from " + message.getString(CloudSyncIntents.KEY_FROM) + ": "
              + message.getString(CloudSyncIntents.KEY_TEXT));
        }
      }
    } finally {
      mWatch.close();
    }
  }

  private Activity show(Activity activity) {
    say("screen " + activity.getClass().getSimpleName() + ": " + Watch.screen(activity));
    return activity;
  }

  private static String extras(Bundle extras) {
    StringBuilder text = new StringBuilder("{");
    for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
      text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
    }
    return text.append('}').toString();
  }

  private static void say(String line) {
    System.out.println(line);
  }
}
