/*
 * Activation against the carrier stand-in: the activation screen shows the code the carrier
 * created and counts it down, or shows a policy error's message and button.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.numbersync.ui.ActivationActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
  private Watch mWatch;

  /**
   * Each test starts from a freshly booted Watch, so carrier failures and screen state set in one
   * test do not carry into the next; tearDown closes it again.
   */
  @Before
  public void setUp() throws Exception {
    mWatch = new Watch();
    mWatch.boot();
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void showsTheCarriersCodeCountingDown() throws Exception {
    // setup() runs create, start and resume, so the activity's activation request is already under
    // way when waitForCode is called.
    Activity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    mWatch.waitForCode(activation);
    // Once the code is shown, and before anyone enters it, the carrier's relationship must read
    // Pending.
    assertEquals("Pending", mWatch.carrier.relationshipStatus());
    assertTrue(Watch.screen(activation), Watch.screen(activation).contains("Code expires in 1"));
    // Five idle minutes must take the shown countdown from the 1x range to 9:xx, so it has to
    // start between 14:00 and 14:59; for example, 14:59 becomes 9:59.
    mWatch.idleFor(Duration.ofMinutes(5));
    assertTrue(Watch.screen(activation), Watch.screen(activation).contains("Code expires in 9:"));
  }

  @Test
  public void setupThatFailedAfterTheCodeIsRetriedFromItsErrorScreen() throws Exception {
    Activity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    mWatch.waitForCode(activation);
    String subscribe = "POST /nms/v1/myMessages/acr:auth/subscriptions";
    // From here every subscription request to the message store answers 503 with SVC0503, so setup
    // fails only after the code has been entered.
    mWatch.carrier.fail(subscribe, 503, "SVC0503");
    mWatch.carrier.enterCode(mWatch.carrier.activationCode());
    // Entering the code at the carrier reaches the watch only once the queued pushes are
    // delivered.
    mWatch.deliverPushes();
    // The message store's subscription is tried four times before the setup gives up.
    for (int i = 0; i < 4; i++) {
      // Each pass lets pending work finish, then moves the clock 46 seconds so that the next timed
      // attempt can come due.
      mWatch.settle();
      mWatch.idleFor(Duration.ofSeconds(46));
    }
    String retry = activation.getString(R.string.activation_retry);
    // On the error screen, the retry button's label is the last text.
    mWatch.waitFor("the error", () -> Watch.screen(activation).endsWith(retry));

    // A status of 0 with no code lifts the failure, so the retried setup can subscribe this time.
    mWatch.carrier.fail(subscribe, 0, null);
    // Tapping the button, found by its label, reruns the setup without a new code being entered.
    mWatch.tap(activation, retry);
    String on = activation.getString(R.string.activation_numbersync_on);
    mWatch.waitFor("twinning on", () -> Watch.screen(activation).contains(on));
  }

  @Test
  public void policyErrorShowsItsMessageAndButton() throws Exception {
    // This is set before the activity is built, so the very first request that creates the
    // relationship gets 403 POL9105.
    mWatch.carrier.fail("POST " + CarrierServer.RELATIONS, 403, "POL9105");
    Activity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    String message = activation.getString(R.string.policy_error_incompatible_device);
    mWatch.waitFor("the error", () -> Watch.screen(activation).contains(message));
    // The screen's texts are joined with " | ", so the error screen must show exactly the policy
    // message and the more-info button, and nothing else.
    assertEquals(message + " | " + activation.getString(R.string.more_info),
        Watch.screen(activation));
  }
}
