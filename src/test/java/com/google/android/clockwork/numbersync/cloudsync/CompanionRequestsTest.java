/*
 * Checks how the watch answers the companion's cloud-sync requests: sending messages, downloading
 * attachments, queued message actions and the sync after twinning. setUp gives this app and the
 * companion package the same signature and a third package a different one. request() marks each
 * request's security PendingIntent as created by the companion, and awaitResult waits for the
 * result broadcast sent with the RESULT action. Tests that only boot the watch expect failures,
 * while tests that activate it get answers from the fake carrier.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.database.DatabaseUtils;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;
import com.google.android.clockwork.numbersync.api.NmsObject;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanionRequestsTest {
  /**
   * The package that request() names as creator of each security intent; setUp gives it this app's
   * signature.
   */
  private static final String COMPANION = "com.example.companion";
  private static final String RESULT = "companion.RESULT";
  /**
   * Store object URL used as a resource URL in tests that only boot the watch.
   */
  private static final String URL = "https://127.0.0.1:1/nms/v1/base/tel:+15550001111/objects/7";

  private Watch mWatch;

  @Before
  public void setUp() throws Exception {
    mWatch = new Watch();
    // The companion is installed and signed like this app; another app is signed otherwise.
    Signature ours = new Signature("0a0b");
    ShadowPackageManager packages = shadowOf(mWatch.app.getPackageManager());
    // getInternalMutablePackageInfo edits the package info Robolectric holds for this app in
    // place, so later signature lookups see the new array.
    packages.getInternalMutablePackageInfo(mWatch.app.getPackageName()).signatures =
        new Signature[] {ours};
    install(COMPANION, ours);
    // Signed differently from this app, for requestFromAPackageSignedOtherwiseIsDropped.
    install("com.example.other", new Signature("0c0d"));
  }

  private void install(String packageName, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.signatures = new Signature[] {signature};
    shadowOf(mWatch.app.getPackageManager()).installPackage(info);
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  /** A request as the companion sends it, with a security intent of its own. */
  private Intent request(String action) {
    Intent request = mWatch.request(action, RESULT);
    // setCreatorPackage sets which package the PendingIntent reports as its creator. Changing it
    // to another package is what makes the last test's request get dropped.
    shadowOf((PendingIntent) request.getParcelableExtra(CloudSyncIntents.EXTRA_SECURITY_INTENT))
        .setCreatorPackage(COMPANION);
    return request;
  }

  private Intent awaitResult() throws InterruptedException {
    // waitFor polls until the condition holds. Only the first RESULT broadcast is returned, so a
    // second send needing its own result uses a different action.
    mWatch.waitFor("the result", () -> !mWatch.sent(RESULT).isEmpty());
    return mWatch.sent(RESULT).get(0);
  }

  @Test
  public void sendMessageThatCannotReachTheStoreFailsToTheRequester() throws Exception {
    // Booted but not activated: the send is expected to fail as retriable, with no messages
    // attached.
    mWatch.boot();
    mWatch.send(request(CloudSyncIntents.ACTION_SEND_MESSAGE)
        .putExtra(CloudSyncIntents.EXTRA_RECIPIENTS, new String[] {"+15550002222"})
        .putExtra(CloudSyncIntents.EXTRA_TEXT, "hello"));
    Intent result = awaitResult();
    assertTrue(result.hasExtra(CloudSyncIntents.EXTRA_RETRIABLE));
    assertFalse(result.hasExtra(CloudSyncIntents.EXTRA_MESSAGES));
  }

  @Test
  public void sendToTooManyRecipientsFailsWithAToast() throws Exception {
    mWatch.activate();
    String[] recipients = new String[CarrierServer.MAX_RECIPIENTS + 1];
    for (int i = 0; i < recipients.length; i++) {
      // For i = 0 the number is "+15550003010"; each i gives a distinct number, MAX_RECIPIENTS + 1
      // in all.
      recipients[i] = "+155500030" + (10 + i);
    }
    mWatch.send(request(CloudSyncIntents.ACTION_SEND_MESSAGE)
        .putExtra(CloudSyncIntents.EXTRA_RECIPIENTS, recipients)
        .putExtra(CloudSyncIntents.EXTRA_TEXT, "Party at six"));
    // The default is true, so this passes only if the result explicitly sets the extra to false.
    assertFalse(awaitResult().getBooleanExtra(CloudSyncIntents.EXTRA_RETRIABLE, true));
    assertEquals(mWatch.app.getString(R.string.error_too_many_recipients),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void failedDownloadDropsSavedPartsAndTellsTheRequester() throws Exception {
    mWatch.boot();
    NmsObject object = new NmsObject(new JSONObject("{\"resourceURL\":\"" + URL + "\","
        + "\"payloadPart\":[{\"contentType\":\"image/png\",\"href\":\"" + URL + "/1\"}]}"));
    // A part saved beforehand at index 0 makes the cleanup visible: getAttachmentUri returns its
    // location before the failed download and null after it.
    String saved = AttachmentsUtil.saveMediaPartLocally(mWatch.app, object, new byte[] {1, 2}, 0);
    assertEquals(saved, AttachmentsUtil.getAttachmentUri(mWatch.app, object, 0));

    mWatch.send(request(CloudSyncIntents.ACTION_DOWNLOAD_ATTACHMENTS)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URL, URL));
    assertTrue(awaitResult().hasExtra(CloudSyncIntents.EXTRA_RETRIABLE));
    assertNull(AttachmentsUtil.getAttachmentUri(mWatch.app, object, 0));
  }

  @Test
  public void queuedMessageActionsAreKeptAndRetriedWithBackoff() throws Exception {
    mWatch.boot();
    // With the watch only booted, the test expects the action to be stored in the messages table
    // with status 0 and a retry alarm to be set.
    mWatch.send(request(CloudSyncIntents.ACTION_PROCESS_MESSAGES)
        .putExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, 1)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, new String[] {URL}));
    mWatch.waitFor("the retry", () -> mWatch.alarm("action.retry.process") != null);
    try (NumberSyncDatabaseHelper database = new NumberSyncDatabaseHelper(mWatch.app)) {
      // stringForQuery returns the first column of the first row and throws if the query finds no
      // row.
      assertEquals(URL, DatabaseUtils.stringForQuery(database.getReadableDatabase(),
          "SELECT resource_url FROM messages WHERE action = 1 AND status = 0", null));
    }

    ShadowAlarmManager.ScheduledAlarm first = mWatch.alarm("action.retry.process");
    // The first retry carries attempt_count 1. After it fires, a different alarm must carry 2 and
    // be set at least 60 seconds after firedAt.
    assertEquals(1, shadowOf(first.operation).getSavedIntent().getIntExtra("attempt_count", 0));
    long firedAt = System.currentTimeMillis();
    mWatch.fire(first);
    // The second condition skips the alarm already present, so the wait ends only when a new retry
    // has been scheduled.
    mWatch.waitFor("the retry", () -> mWatch.alarm("action.retry.process") != null
        && mWatch.alarm("action.retry.process") != first);
    ShadowAlarmManager.ScheduledAlarm second = mWatch.alarm("action.retry.process");
    assertEquals(2, shadowOf(second.operation).getSavedIntent().getIntExtra("attempt_count", 0));
    assertTrue(second.triggerAtTime - firedAt >= TimeUnit.SECONDS.toMillis(60));
  }

  @Test
  public void requestFromAPackageSignedOtherwiseIsDropped() throws Exception {
    mWatch.boot();
    Intent request = request(CloudSyncIntents.ACTION_PROCESS_MESSAGES)
        .putExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, 0)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, new String[] {URL});
    PendingIntent security = request.getParcelableExtra(CloudSyncIntents.EXTRA_SECURITY_INTENT);
    // Same request, but its creator is now the package with the other signature.
    shadowOf(security).setCreatorPackage("com.example.other");
    mWatch.send(request);
    // Neither a retry alarm nor a started service appears, so the request never reaches
    // processing.
    assertNull(mWatch.alarm("action.retry.process"));
    assertNull(shadowOf(mWatch.app).getNextStartedService());
  }

  /** Activates, and has the store's messages synced, as the companion asks once twinning is on. */
  private Bundle activateAndSync(String text) throws Exception {
    // Order matters: the watch is activated, the store gets a message, sync runs, then the held
    // pushes are delivered. The first message of the first MESSAGES_SYNCED broadcast is returned.
    mWatch.activate();
    mWatch.carrier.receiveMessage("tel:+15555550199", text);
    mWatch.sync();
    mWatch.deliverPushes();
    return mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED).get(0)
        .<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES).get(0);
  }

  @Test
  public void syncHandsTheStoresMessagesToTheCompanion() throws Exception {
    Bundle message = activateAndSync("See you at six");
    assertEquals("See you at six", message.getString(CloudSyncIntents.KEY_TEXT));
    assertEquals("tel:+15555550199", message.getString(CloudSyncIntents.KEY_FROM));
    assertTrue(message.getBoolean(CloudSyncIntents.KEY_INCOMING));
    // 1 is the initial-sync status a finished sync leaves, as MessageSyncTest also expects.
    assertEquals(1, mWatch.service.get().getGeneralPreferences().getInitialSyncStatus());
  }

  @Test
  public void sentMessageIsConfirmedWithItsStoreObjectOrTimesOut() throws Exception {
    activateAndSync("Hi");
    mWatch.send(request(CloudSyncIntents.ACTION_SEND_MESSAGE)
        .putExtra(CloudSyncIntents.EXTRA_RECIPIENTS, new String[] {"+15550002222"})
        .putExtra(CloudSyncIntents.EXTRA_TEXT, "On my way"));
    // The clear_pending_sends alarm shows the draft went out. Pushes are then delivered so the
    // store's confirmation arrives and the result carries a URL on the carrier's origin.
    mWatch.waitFor("the sent draft", () -> mWatch.alarm("clear_pending_sends") != null);
    mWatch.deliverPushes();
    String sent = awaitResult().getStringExtra(CloudSyncIntents.EXTRA_RESOURCE_URL);
    assertTrue(sent, sent.startsWith(mWatch.carrier.origin()));

    // A send whose confirmation never comes is reported sent, without its object, in the end.
    mWatch.send(request(CloudSyncIntents.ACTION_SEND_MESSAGE)
        .putExtra(CloudSyncIntents.EXTRA_RECIPIENTS, new String[] {"+15550002222"})
        .putExtra(CloudSyncIntents.EXTRA_TEXT, "Running late")
        .putExtra(CloudSyncIntents.EXTRA_PENDING_INTENT, PendingIntent.getBroadcast(
            mWatch.app, 2, new Intent(RESULT + ".2"), PendingIntent.FLAG_MUTABLE)));
    mWatch.waitFor("the sent draft", () -> mWatch.alarm("clear_pending_sends") != null);
    // The alarm fires with no pushes delivered, so no confirmation comes. The result then has no
    // resource URL and no retriable extra, which counts as sent.
    mWatch.fire(mWatch.alarm("clear_pending_sends"));
    Intent timedOut = mWatch.sent(RESULT + ".2").get(0);
    assertNull(timedOut.getStringExtra(CloudSyncIntents.EXTRA_RESOURCE_URL));
    assertFalse(timedOut.hasExtra(CloudSyncIntents.EXTRA_RETRIABLE));
  }

  @Test
  public void downloadSavesPicturesForTheCompanion() throws Exception {
    activateAndSync("Hi");
    String url = mWatch.carrier.receivePicture("tel:+15555550199", "Look", new byte[] {7, 8, 9});
    mWatch.send(request(CloudSyncIntents.ACTION_DOWNLOAD_ATTACHMENTS)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URL, url));
    Bundle message = awaitResult()
        .<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES).get(0);
    // Index 0 holds the message text and index 1 a content URI for the saved picture.
    String[] values = message.getStringArray(CloudSyncIntents.KEY_PART_VALUES);
    assertEquals("Look", values[0]);
    Uri picture = Uri.parse(values[1]);
    assertEquals("content", picture.getScheme());
    // Reading through the content resolver checks that the bytes 7, 8 and 9 were saved as
    // downloaded.
    try (InputStream in = mWatch.app.getContentResolver().openInputStream(picture)) {
      assertArrayEquals(new byte[] {7, 8, 9}, in.readAllBytes());
    }
  }

  @Test
  public void markReadDeleteAndFetchReachTheStore() throws Exception {
    activateAndSync("Hi");
    String url = mWatch.carrier.receiveMessage("tel:+15555550199", "Call me");
    String path = Uri.parse(url).getPath();
    // action runs 0, 1, 2, so sync actions 2, 1 and 0 are sent in that order for the same message.
    for (int action = 0; action < 3; action++) {
      mWatch.send(request(CloudSyncIntents.ACTION_PROCESS_MESSAGES)
          .putExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, 2 - action)
          .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, new String[] {url}));
    }
    // The DELETE is awaited first. The flag PUT and the last MESSAGES_SYNCED text "Call me" are
    // then expected from the other two actions.
    mWatch.waitFor("the deletion", () -> mWatch.carrier.log().contains("DELETE " + path + " 204"));
    assertTrue(mWatch.carrier.log().contains("PUT " + path + "/flags/%5CSeen 201"));
    List<Intent> synced = mWatch.sent(CloudSyncIntents.ACTION_MESSAGES_SYNCED);
    assertEquals("Call me", synced.get(synced.size() - 1)
        .<Bundle>getParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES).get(0)
        .getString(CloudSyncIntents.KEY_TEXT));
  }
}
