/*
 * Checks how CellularRequestQueue treats a caller that arrives after an earlier caller's connect
 * attempt timed out. Each named caller's ReadyCallback records onReady or onFailure in mHeard.
 * Every reference is matched with an unreference at the end.
 */
package com.google.android.clockwork.numbersync.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class CellularRequestQueueTest {
  private final List<String> mHeard = new ArrayList<>();

  private CellularRequestQueue.ReadyCallback caller(String name) {
    return new CellularRequestQueue.ReadyCallback() {
      @Override
      public void onReady() {
        mHeard.add(name + " ready");
      }

      @Override
      public void onFailure() {
        mHeard.add(name + " failed");
      }
    };
  }

  @Test
  public void aCallerAfterTheConnectTimeoutWaitsForANewNetwork() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowConnectivityManager connectivity =
        shadowOf(app.getSystemService(ConnectivityManager.class));
    CellularRequestQueue queue = new CellularRequestQueue(app);
    queue.reference(caller("first"));
    // Advancing the main looper 30 seconds makes the first attempt fail, and its network callback
    // is removed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(Arrays.asList("first failed"), mHeard);
    assertTrue(connectivity.getNetworkCallbacks().isEmpty());

    // The first caller has not let go of its reference yet.
    queue.reference(caller("second"));
    assertEquals(1, mHeard.size());
    // Makes the only registered callback report a network, which readies the second caller.
    connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
    assertEquals(Arrays.asList("first failed", "second ready"), mHeard);
    // One unreference for each of the two references.
    queue.unreference();
    queue.unreference();
  }
}
