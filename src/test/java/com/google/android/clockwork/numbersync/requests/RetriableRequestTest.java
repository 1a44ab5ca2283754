/*
 * Checks how RetriableRequest reports to its caller's Listener across retries and cancellation.
 * start() builds a request with one retry delay of 1000 ms whose makeRequest only records each
 * attempt's listener. The tests play the network by answering those listeners and advancing the
 * main looper so the retry runs.
 */
package com.google.android.clockwork.numbersync.requests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetriableRequestTest {
  /** What the caller's listener heard, in order. */
  private final List<String> mHeard = new ArrayList<>();
  /** The listener of each attempt made, which the test answers as the network would. */
  private final List<Listener<String>> mAttempts = new ArrayList<>();

  /** Starts a request that retries once after a second, and lets its first attempt go out. */
  private RetriableRequest<String> start() {
    Listener<String> caller = new Listener<String>() {
      @Override
      protected void onSuccessfulResponse(String response) {
        mHeard.add(response);
      }

      @Override
      protected void onGenericError(VolleyError error) {
        mHeard.add(error.getMessage());
      }

      @Override
      protected void onCompleted() {
        mHeard.add("completed");
      }
    };
    RetriableRequest<String> request =
        new RetriableRequest<String>("test", caller, new long[] {1000}) {
          @Override
          protected void makeRequest(Listener<String> listener) {
            mAttempts.add(listener);
          }
        };
    request.start(0);
    // Idling for zero time runs the tasks already due, so the first attempt is recorded before
    // start returns.
    idleFor(Duration.ZERO);
    return request;
  }

  private static void idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  @Test
  public void theLastFailureAndACancelEachCompleteTheCaller() {
    start();
    // The first error is not passed on; it only schedules the retry one second later.
    mAttempts.get(0).onErrorResponse(new VolleyError("down"));
    idleFor(Duration.ofSeconds(1));
    // The second attempt's error is the last allowed, so the caller hears its message and then
    // "completed", once each.
    mAttempts.get(1).onErrorResponse(new VolleyError("down"));
    assertEquals(Arrays.asList("down", "completed"), mHeard);

    mHeard.clear();
    // Cancelling before any answer gives "Cancelled" then "completed".
    start().cancel();
    assertEquals(Arrays.asList("Cancelled", "completed"), mHeard);
  }

  @Test
  public void aRequestCancelledInFlightIsNotRetried() {
    start().cancel();
    // An error arriving after the cancel schedules nothing: a minute later there is still one
    // attempt and nothing more was heard.
    mAttempts.get(0).onErrorResponse(new VolleyError("down"));
    idleFor(Duration.ofMinutes(1));
    assertEquals(1, mAttempts.size());
    assertEquals(Arrays.asList("Cancelled", "completed"), mHeard);
  }
}
