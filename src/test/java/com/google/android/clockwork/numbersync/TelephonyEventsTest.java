package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyEventsTest {
  private final ServiceHost host = new ServiceHost();

  @Before
  public void bootWithCarrierSim() {
    host.carrierSim().broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  private void serviceState(int voiceRegState) {
    host.broadcast(new Intent("android.intent.action.SERVICE_STATE")
        .putExtra("voiceRegState", voiceRegState));
  }

  @Test
  public void serviceStateIsStoredAndAttachChecksAtMostOncePerQuarterHour() {
    GeneralPreferences preferences = host.service().getGeneralPreferences();
    serviceState(1);
    assertEquals(1, preferences.getServiceState());
    serviceState(0);
    assertEquals(0, preferences.getServiceState());
    long firstCheck = preferences.getLastNetworkAttachCheck();
    assertTrue(firstCheck > System.currentTimeMillis() - 60000);

    serviceState(1);
    serviceState(0);
    assertEquals(firstCheck, preferences.getLastNetworkAttachCheck());
  }

  @Test
  public void messageStoreEventsWaitInTheDatabaseUntilTheInitialSync() throws Exception {
    String json = "{\"notificationList\":{\"nmsEventList\":{\"index\":0,\"nmsEvent\":"
        + "[{\"deletedObject\":{\"resourceURL\":\"https://127.0.0.1:9/obj/2\"}}]}}}";
    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
      out.write(json.getBytes("US-ASCII"));
    }
    host.broadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
        .setClass(host.app, TrampolineReceiver.class)
        .setType("application/vnd.oma.push")
        .putExtra("data", zlib.toByteArray()));

    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        host.app.getDatabasePath("NumberSync.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    host.runUntil(() -> DatabaseUtils.queryNumEntries(db, "notifications") == 1);
    assertTrue(DatabaseUtils.stringForQuery(db, "SELECT content FROM notifications", null)
        .contains("deletedObject"));
  }
}
