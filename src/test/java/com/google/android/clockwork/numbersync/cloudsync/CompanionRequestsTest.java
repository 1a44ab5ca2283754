package com.google.android.clockwork.numbersync.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.clockwork.numbersync.ServiceHost;
import com.google.android.clockwork.numbersync.api.NmsObject;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CompanionRequestsTest {
  private static final String RESULT = "companion.RESULT";
  private static final String URL = "https://127.0.0.1:9/nms/v1/base/tel:+15550001111/objects/7";

  private final ServiceHost host = new ServiceHost();

  @Before
  public void bootWithCarrierSim() {
    host.carrierSim().broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  /** A request as the companion, signed like this app, sends it. */
  private Intent request(String action) {
    return new Intent(action)
        .putExtra(CloudSyncIntents.EXTRA_PENDING_INTENT, PendingIntent.getBroadcast(
            host.app, 0, new Intent(RESULT), PendingIntent.FLAG_MUTABLE))
        .putExtra(CloudSyncIntents.EXTRA_SECURITY_INTENT, PendingIntent.getBroadcast(
            host.app, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE));
  }

  private Intent awaitResult() {
    host.runUntil(() -> !host.broadcasts(RESULT).isEmpty());
    return host.broadcasts(RESULT).get(0);
  }

  @Test
  public void sendMessageThatCannotReachTheStoreFailsToTheRequester() {
    host.broadcast(request(CloudSyncIntents.ACTION_SEND_MESSAGE)
        .putExtra(CloudSyncIntents.EXTRA_RECIPIENTS, new String[] {"+15550002222"})
        .putExtra(CloudSyncIntents.EXTRA_TEXT, "hello"));
    Intent result = awaitResult();
    assertTrue(result.hasExtra(CloudSyncIntents.EXTRA_RETRIABLE));
    assertFalse(result.hasExtra(CloudSyncIntents.EXTRA_MESSAGES));
  }

  @Test
  public void failedDownloadDropsSavedPartsAndTellsTheRequester() throws Exception {
    NmsObject object = new NmsObject(new JSONObject("{\"resourceURL\":\"" + URL + "\","
        + "\"payloadPart\":[{\"contentType\":\"image/png\",\"href\":\"" + URL + "/1\"}]}"));
    String saved = AttachmentsUtil.saveMediaPartLocally(host.app, object, new byte[] {1, 2}, 0);
    assertEquals(saved, AttachmentsUtil.getAttachmentUri(host.app, object, 0));

    host.broadcast(request(CloudSyncIntents.ACTION_DOWNLOAD_ATTACHMENTS)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URL, URL));
    assertTrue(awaitResult().hasExtra(CloudSyncIntents.EXTRA_RETRIABLE));
    assertNull(AttachmentsUtil.getAttachmentUri(host.app, object, 0));
  }

  @Test
  public void queuedMessageActionsAreKeptAndRetriedWithBackoff() throws Exception {
    host.broadcast(request(CloudSyncIntents.ACTION_PROCESS_MESSAGES)
        .putExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, 1)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, new String[] {URL}));
    host.runUntil(() -> host.alarm("action.retry.process") != null);
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        host.app.getDatabasePath("NumberSync.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    assertEquals(URL, DatabaseUtils.stringForQuery(db,
        "SELECT resource_url FROM messages WHERE action = 1 AND status = 0", null));

    ShadowAlarmManager.ScheduledAlarm first = host.alarm("action.retry.process");
    assertEquals(1, shadowOf(first.operation).getSavedIntent().getIntExtra("attempt_count", 0));
    long firedAt = System.currentTimeMillis();
    host.fire(first);
    host.runUntil(() -> host.alarm("action.retry.process") != null
        && host.alarm("action.retry.process") != first);
    ShadowAlarmManager.ScheduledAlarm second = host.alarm("action.retry.process");
    assertEquals(2, shadowOf(second.operation).getSavedIntent().getIntExtra("attempt_count", 0));
    assertTrue(second.triggerAtTime - firedAt >= TimeUnit.SECONDS.toMillis(60));
  }

  @Test
  public void requestFromAPackageSignedOtherwiseIsDropped() {
    Intent request = request(CloudSyncIntents.ACTION_PROCESS_MESSAGES)
        .putExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, 0)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, new String[] {URL});
    PendingIntent security = request.getParcelableExtra(CloudSyncIntents.EXTRA_SECURITY_INTENT);
    shadowOf(security).setCreatorPackage("com.example.other");
    host.app.sendBroadcast(request);
    host.run();
    assertNull(host.alarm("action.retry.process"));
    assertNull(shadowOf(host.app).getNextStartedService());
  }
}
