/*
 * Exercises the sync between the carrier's message store, the watch and the companion, on a Watch
 * activated in setUp. It covers the paged initial sync and its resume from a failed page, an
 * interrupted sync restarted at boot, pushed and polled store events, a missed push, a box reset,
 * and the message-history length picked in settings. Results are read from the companion
 * broadcasts the Watch records and from the running service's GeneralPreferences, which some tests
 * also set directly.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.ManagementActivity;
import com.google.android.clockwork.numbersync.api.RefreshableManager;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
  private static final String FROM = "tel:+15555550199";
  /**
   * The search request as the carrier logs it; used to make searches fail and to count them.
   */
  private static final String SEARCH =
      "POST /nms/v1/base/" + CarrierServer.PHONE + "/objects/operations/search";

  private Watch mWatch;
  private GeneralPreferences mPreferences;

  @Before
  public void setUp() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    mPreferences = mWatch.service.get().getGeneralPreferences();
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  /** The resource URLs of the messages of the companion's last broadcast with the action. */
  private String[] last(String action) {
    List<Intent> sent = mWatch.sent(action);
    Intent intent = sent.get(sent.size() - 1);
    if (intent.hasExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS)) {
      return intent.getStringArrayExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS);
    }
    List<Bundle> messages = intent.getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES);
    String[] urls = new String[messages.size()];
    for (int i = 0; i < urls.length; i++) {
      urls[i] = messages.get(i).getString(CloudSyncIntents.EXTRA_RESOURCE_URL);
    }
    return urls;
  }

  @Test
  public void syncComesInPagesAndResumesFromTheFailedPage() throws Exception {
    // 101 pictures: the oldest first, then 100 more.
    String oldest = mWatch.carrier.receivePicture(FROM, "Look", new byte[] {1});
    for (int i = 0; i < 100; i++) {
      mWatch.carrier.receivePicture(FROM, "Look " + i, new byte[] {1});
    }
    mWatch.carrier.failAfter(SEARCH, 1, 503, "SVC0503");
    mWatch.send(mWatch.request(CloudSyncIntents.ACTION_SYNC_MESSAGES, "companion.SYNCED"));
    mWatch.waitFor("the retry", () -> mWatch.alarm("action.retry.search") != null);
    // Only the first page of 100 reached the companion before a search failed, leaving status 2,
    // cursor "100" and a retry alarm.
    assertEquals(2, mPreferences.getInitialSyncStatus());
    assertEquals("100", mPreferences.getInitialSyncCursor());
    assertEquals(100, last(CloudSyncIntents.ACTION_MESSAGES_SYNCED).length);
    // The companion gets the text and the picture, not the SMIL layout part.
    Bundle picture = mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED).get(0)
        .<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES).get(0);
    // The parts listed are the text and the picture; the layout part is left out.
    assertArrayEquals(new String[] {"text/plain", "image/png"},
        picture.getStringArray(CloudSyncIntents.KEY_PART_TYPES));

    mWatch.carrier.fail(SEARCH, 0, null);
    // With failures turned off, the retried search finishes the sync: status 1 and a second
    // broadcast holding only the oldest, the 101st picture.
    mWatch.fire(mWatch.alarm("action.retry.search"));
    mWatch.waitFor("the sync", () -> mPreferences.getInitialSyncStatus() == 1);
    assertEquals(2, mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED).size());
    assertArrayEquals(new String[] {oldest}, last(CloudSyncIntents.ACTION_MESSAGES_SYNCED));
  }

  @Test
  public void syncCutShortWhenTheProcessEndedStartsOverAtBoot() throws Exception {
    String url = mWatch.carrier.receiveMessage(FROM, "Hi");
    // Status 3 is set by hand before the boot broadcast; the sync is expected to run again and end
    // at status 1 with the stored message.
    mPreferences.setInitialSyncStatus(3);
    mWatch.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    mWatch.waitFor("the sync", () -> mPreferences.getInitialSyncStatus() == 1);
    assertArrayEquals(new String[] {url}, last(CloudSyncIntents.ACTION_MESSAGES_SYNCED));
  }

  @Test
  public void storeEventsReachTheCompanionPushedOrPolled() throws Exception {
    String read = mWatch.carrier.receiveMessage(FROM, "One");
    String deleted = mWatch.carrier.receiveMessage(FROM, "Two");
    String expired = mWatch.carrier.receiveMessage(FROM, "Three");
    mWatch.sync();
    // The store's pushes about the new messages were held until the sync was done.
    assertEquals(3, mWatch.deliverPushes());
    mWatch.waitFor("the changes", () -> changes() == 3);
    // The last change broadcast holds expired, the last message received.
    assertArrayEquals(new String[] {expired}, last(CloudSyncIntents.ACTION_MESSAGES_CHANGED));

    mWatch.carrier.readOnPhone(read);
    mWatch.carrier.remove(deleted, "deletedObject");
    mWatch.carrier.remove(expired, "expiredObject");
    // One round of pushes yields two delete broadcasts, deleted first and then expired. The
    // message read on the phone arrives as the fourth change, index 3, with KEY_SEEN set.
    mWatch.deliverPushes();
    mWatch.waitFor("the deletions",
        () -> mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_DELETED).size() == 2);
    assertArrayEquals(new String[] {read}, last(CloudSyncIntents.ACTION_MESSAGES_CHANGED));
    assertTrue(mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CHANGED).get(3)
        .<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES).get(0)
        .getBoolean(CloudSyncIntents.KEY_SEEN));
    List<Intent> gone = mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_DELETED);
    assertArrayEquals(new String[] {deleted},
        gone.get(0).getStringArrayExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS));
    assertArrayEquals(new String[] {expired}, last(CloudSyncIntents.ACTION_MESSAGES_DELETED));

    mWatch.carrier.setLargePolling(true);
    // With large polling on, the new message is expected to reach the companion as the fifth
    // change.
    String polled = mWatch.carrier.receiveMessage(FROM, "Four");
    mWatch.deliverPushes();
    mWatch.waitFor("the polled event", () -> changes() == 5);
    assertArrayEquals(new String[] {polled}, last(CloudSyncIntents.ACTION_MESSAGES_CHANGED));
  }

  private int changes() {
    return mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CHANGED).size();
  }

  @Test
  public void aMissedPushRestartsTheSubscriptionAndAResetStartsOver() throws Exception {
    mWatch.sync();
    RefreshableManager refreshables = mWatch.service.get().getApiContext().getRefreshables();
    String subscription = Uri.parse(refreshables.getNmsSubscription().getCachedObject()
        .getResourceUrl()).getPath();
    String missed = mWatch.carrier.receiveMessage(FROM, "Lost");
    // nextPush takes the push out of the carrier's queue, so the watch never sees it. The watch is
    // then expected to post its subscription path again (201) instead of broadcasting the
    // deletion.
    assertNotNull(mWatch.carrier.nextPush());
    mWatch.carrier.remove(missed, "deletedObject");
    mWatch.deliverPushes();
    mWatch.waitFor("the restart",
        () -> mWatch.carrier.log().contains("POST " + subscription + " 201")
            && refreshables.getNmsSubscription().getCachedObjectIfValid() != null);
    assertTrue(mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_DELETED).isEmpty());

    // After the restart the store's next push is taken: a reset clears all and syncs anew.
    mWatch.carrier.resetBox();
    mWatch.deliverPushes();
    mWatch.waitFor("the new sync", () -> mWatch.carrier.calls(SEARCH) == 2);
    assertEquals(1, mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CLEARED).size());
  }

  @Test
  public void shorterHistoryClearsOlderMessagesDailyAndLongerResyncs() throws Exception {
    mWatch.carrier.receiveMessage(FROM, "Hi");
    mWatch.sync();
    ManagementActivity settings = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    mWatch.settle();
    mWatch.tap(settings, "Message history");
    Intent history = shadowOf(settings).getNextStartedActivityForResult().intent;
    // The picker's result is handed back by hand with a duration of 30.
    shadowOf(settings).receiveResult(history, Activity.RESULT_OK,
        new Intent().putExtra("duration", 30));
    mWatch.pump();
    long cutOff = mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CLEARED).get(0)
        .getLongExtra(CloudSyncIntents.EXTRA_CUT_OFF_MILLIS, 0);
    // toDays truncates, so the check passes when the cut-off lies 30 whole days before now.
    long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - cutOff);
    assertEquals(30, days);
    // Firing the daily alarm clears older messages again, giving a second MESSAGES_CLEARED.
    mWatch.fire(mWatch.alarm("action.history.delete"));
    assertEquals(2, mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_CLEARED).size());

    // A longer length of 90 starts a second sync and cancels the daily alarm.
    shadowOf(settings).receiveResult(history, Activity.RESULT_OK,
        new Intent().putExtra("duration", 90));
    mWatch.waitFor("the resync",
        () -> mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED).size() == 2);
    assertNull(mWatch.alarm("action.history.delete"));
  }
}
