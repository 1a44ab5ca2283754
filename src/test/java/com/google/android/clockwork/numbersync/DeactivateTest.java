/*
 * Deactivating from the settings screen through DeactivateDialog: the carrier's relationship is
 * deleted, and after the app's delayed refresh the synced data and saved attachments are wiped and
 * the companion told.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.cloudsync.AttachmentsUtil;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.host.Watch;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeactivateTest {
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  @Test
  public void deactivateDeletesTheRelationshipAndWipesSyncedData() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    // A received message gives the wipe something to clear: it waits as one row in the
    // notifications table.
    mWatch.carrier.receiveMessage("tel:+15555550199", "See you at six");
    mWatch.deliverPushes();
    mWatch.waitFor("the held notification", () -> notifications() == 1);
    // A message object on the carrier's origin with one image part, so an attachment can be saved
    // for it.
    NmsObject picture = new NmsObject(new JSONObject("{\"resourceURL\":\"" + mWatch.carrier.origin()
        + "/o1\",\"payloadPart\":[{\"contentType\":\"image/png\",\"href\":\"x\"}]}"));
    // Saves a one-byte payload as part 0 of that object, so the wipe must delete a real file.
    AttachmentsUtil.saveMediaPartLocally(mWatch.app, picture, new byte[] {1}, 0);

    Activity settings = Robolectric.buildActivity(ManagementActivity.class).setup().get();
    mWatch.settle();
    mWatch.tap(settings, settings.getString(R.string.deactivate_twinning_action));
    // The request is only peeked here, so it can be handed back with the dialog's result.
    Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
    Activity dialog = mWatch.next().get();
    mWatch.tap(dialog, dialog.getString(R.string.confirm));
    // Hands the dialog's result code back to the settings screen, as the framework would when the
    // dialog finishes.
    shadowOf(settings).receiveResult(request, shadowOf(dialog).getResultCode(), null);
    // A null status means the carrier no longer holds any relationship.
    mWatch.waitFor("the deletion", () -> mWatch.carrier.relationshipStatus() == null);

    // The local wipe waits for the app's delayed refresh, so the clock is moved 45 seconds to
    // bring it due.
    mWatch.idleFor(Duration.ofSeconds(45));
    mWatch.waitFor("the wipe", () -> notifications() == 0);
    // Once the wipe is done, no saved file is found for the object's part 0.
    assertNull(AttachmentsUtil.getAttachmentUri(mWatch.app, picture, 0));
    List<Intent> companion = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE);
    assertEquals(CloudSyncIntents.STATE_DEACTIVATED, companion.get(companion.size() - 1)
        .getIntExtra(CloudSyncIntents.EXTRA_STATE, -1));
    List<Intent> system = mWatch.sent("com.google.android.clockwork.TWINNING_STATE_CHANGED");
    // The system broadcast after deactivation carries no extras at all.
    assertNull(system.get(system.size() - 1).getExtras());
  }

  /**
   * Counts the rows held in the notifications table, opening and closing a helper on each call.
   */
  private long notifications() {
    try (NumberSyncDatabaseHelper database = new NumberSyncDatabaseHelper(mWatch.app)) {
      return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "notifications");
    }
  }
}
