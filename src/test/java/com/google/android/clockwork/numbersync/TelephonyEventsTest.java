/*
 * Feeds the app telephony events after boot. A SERVICE_STATE broadcast's voiceRegState is stored
 * in GeneralPreferences. A move back to state 0 stamps a network-attach check, and a second move
 * soon after does not stamp it again. A zlib-compressed message-store push is held as a row in the
 * notifications table, since no initial sync has run.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.host.Watch;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyEventsTest {
  private Watch mWatch;

  @Before
  public void boot() throws Exception {
    mWatch = new Watch();
    mWatch.boot();
  }

  @After
  public void tearDown() {
    mWatch.close();
  }

  /**
   * Sends the broadcast and pumps, so the receiver has stored the state before the caller reads
   * it.
   */
  private void serviceState(int voiceRegState) {
    mWatch.app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE")
        .putExtra("voiceRegState", voiceRegState));
    mWatch.pump();
  }

  @Test
  public void serviceStateIsStoredAndAttachChecksAtMostOncePerQuarterHour() {
    GeneralPreferences preferences = mWatch.service.get().getGeneralPreferences();
    serviceState(1);
    assertEquals(1, preferences.getServiceState());
    serviceState(0);
    assertEquals(0, preferences.getServiceState());
    long firstCheck = preferences.getLastNetworkAttachCheck();
    // The first move to state 0 must stamp the check with the current time, within the last
    // minute.
    assertTrue(firstCheck > System.currentTimeMillis() - 60000);

    serviceState(1);
    serviceState(0);
    // The second move to 0 comes at once, inside the interval, so the stamp is unchanged.
    assertEquals(firstCheck, preferences.getLastNetworkAttachCheck());
  }

  @Test
  public void messageStoreEventsWaitInTheDatabaseUntilTheInitialSync() throws Exception {
    // One event list at index 0 holding a single deleted object.
    String json = "{\"notificationList\":{\"nmsEventList\":{\"index\":0,\"nmsEvent\":"
        + "[{\"deletedObject\":{\"resourceURL\":\"https://127.0.0.1:1/obj/2\"}}]}}}";
    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
    // Closing the stream writes the last compressed block; without it the bytes read below would
    // be cut short.
    try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
      out.write(json.getBytes("US-ASCII"));
    }
    mWatch.push(zlib.toByteArray());

    try (NumberSyncDatabaseHelper database = new NumberSyncDatabaseHelper(mWatch.app)) {
      SQLiteDatabase db = database.getReadableDatabase();
      // Waits on the database itself, since the push is handled off the test's thread of control.
      mWatch.waitFor("the held events",
          () -> DatabaseUtils.queryNumEntries(db, "notifications") == 1);
      // The held row keeps the event's JSON, so it can be applied after the initial sync.
      assertTrue(DatabaseUtils.stringForQuery(db, "SELECT content FROM notifications", null)
          .contains("deletedObject"));
    }
  }
}
