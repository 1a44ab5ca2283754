/*
 * Persists app-wide settings and sync state in one private SharedPreferences file, with a getter
 * and setter per key. Some values are cached in fields after the first read, where -1 or null
 * means not yet loaded. Their setters write through with apply and update the field together, so
 * reads through this instance see the new value at once. The remaining keys are read from storage
 * on every call. The model number is taken from a system property once and then stored.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class GeneralPreferences {
  /**
   * These are the allowed history lengths in days; 90 is also the default and means no cut-off in
   * getHistoryCutOffDate.
   */
  public static final int[] HISTORY_LENGTH_CHOICES = {30, 60, 90};

  private SharedPreferences mSharedPreferences;

  /**
   * -1 marks the cache as unloaded, so a stored value of -1 would be reread from storage on every
   * call.
   */
  private int mInitialSyncStatus = -1;
  private String mInitialSyncCursor;
  private int mHistoryLengthDays = -1;
  private String mModelNumber;
  private String mSubscriberId;
  private int mServiceState = -1;

  /**
   * Each instance keeps its own caches, so a write made through another instance is not seen once
   * a value is cached here.
   */
  public GeneralPreferences(Context context) {
    mSharedPreferences = context.getSharedPreferences("generalprefs", Context.MODE_PRIVATE);
  }

  public int getInitialSyncStatus() {
    // Falls back to 0 when the key has never been written.
    if (mInitialSyncStatus == -1) {
      mInitialSyncStatus =
          mSharedPreferences.getInt("initial_sync_status", 0);
    }
    return mInitialSyncStatus;
  }

  public void setInitialSyncStatus(int value) {
    mSharedPreferences.edit().putInt("initial_sync_status", value).apply();
    mInitialSyncStatus = value;
  }

  public String getInitialSyncCursor() {
    if (mInitialSyncCursor == null) {
      mInitialSyncCursor = mSharedPreferences.getString("initial_sync_cursor", "");
    }
    return mInitialSyncCursor;
  }

  public void setInitialSyncCursor(String cursor) {
    mSharedPreferences.edit().putString("initial_sync_cursor", cursor).apply();
    mInitialSyncCursor = cursor;
  }

  public int getHistoryLengthDays() {
    if (mHistoryLengthDays == -1) {
      // Falls back to 90 days when no length has been chosen.
      mHistoryLengthDays = mSharedPreferences.getInt("history_length", 90);
    }
    return mHistoryLengthDays;
  }

  public long getLastNetworkAttachCheck() {
    return mSharedPreferences.getLong("last_network_attach_check", 0);
  }

  public void setLastNetworkAttachCheck(long timeMillis) {
    mSharedPreferences.edit().putLong("last_network_attach_check", timeMillis).apply();
  }

  public Date getHistoryCutOffDate() {
    int length = getHistoryLengthDays();
    // A length of 90 means keep all history, so no cut-off date is returned.
    if (length == 90) {
      return null;
    }
    // For example, a length of 30 moves back 30 days from now and truncates to local midnight, so
    // messages from the start of that day onward are kept.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, -length);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public void setHistoryLengthDays(int days) {
    mSharedPreferences.edit().putInt("history_length", days).apply();
    mHistoryLengthDays = days;
  }

  public int getServiceState() {
    if (mServiceState == -1) {
      mServiceState = mSharedPreferences.getInt("service_state", 0);
    }
    return mServiceState;
  }

  public void setServiceState(int state) {
    mSharedPreferences.edit().putInt("service_state", state).apply();
    mServiceState = state;
  }

  public boolean isFirstRefresh() {
    // Defaults to true, so the first refresh is reported until setFirstRefresh(false) is called.
    return mSharedPreferences.getBoolean("first_refresh", true);
  }

  public void setFirstRefresh(boolean first) {
    mSharedPreferences.edit().putBoolean("first_refresh", first).apply();
  }

  public boolean getOagReminderPosted() {
    return mSharedPreferences.getBoolean("oag_reminder_posted", false);
  }

  public void setOagReminderPosted(boolean posted) {
    mSharedPreferences.edit().putBoolean("oag_reminder_posted", posted).apply();
  }

  public long getOagReminderPostTime() {
    // -1 means no post time has been stored.
    return mSharedPreferences.getLong("oag_reminder_post_time", -1L);
  }

  public void setOagReminderPostTime(long postTime) {
    mSharedPreferences.edit().putLong("oag_reminder_post_time", postTime).apply();
  }

  public boolean isFirstBootWithATTSim() {
    return mSharedPreferences.getBoolean("first_boot_with_att_sim", true);
  }

  public void setFirstBootWithATTSim(boolean value) {
    mSharedPreferences.edit().putBoolean("first_boot_with_att_sim", value).apply();
  }

  public String getSubscriberId() {
    if (mSubscriberId == null) {
      mSubscriberId = mSharedPreferences.getString("subscriber_id", "");
    }
    return mSubscriberId;
  }

  public void setSubscriberId(String id) {
    mSharedPreferences.edit().putString("subscriber_id", id).apply();
    mSubscriberId = id;
  }

  public String getClientVersion() {
    // A fixed value, not read from storage.
    return "1.0";
  }

  // Client context information: model number, Android OS version and build ID.
  public String getClientContextInfo() {
    // Produces text of the form mdl=<model>,os=Android <release>,fw=<build id>; reading the model
    // may trigger the one-time system property lookup.
    return String.format(
        "mdl=%s,os=Android %s,fw=%s", getModelNumber(), Build.VERSION.RELEASE,
        Build.ID);
  }

  public String getModelNumber() {
    // Lookup order is the field cache, then the stored value, then the system property; an empty
    // result from getProperty is stored too, so the property is read only until a value is saved.
    if (mModelNumber == null) {
      mModelNumber = mSharedPreferences.getString("model_number", null);
      if (mModelNumber == null) {
        mModelNumber = getProperty("ro.boot.hardware.sku");
        mSharedPreferences.edit().putString("model_number", mModelNumber).apply();
      }
    }
    return mModelNumber;
  }

  /** Returns the value of the system property with the specified key. */
  private String getProperty(String key) {
    String value = "";
    try {
      // Reads the system property through reflection; any failure is swallowed and yields the
      // empty string.
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method method = clazz.getMethod("get", String.class);
      value = (String) method.invoke(null, key);
    } catch (Exception ignored) {
    }
    return value;
  }

  public ActivationCode getLastActivationCode() {
    String codeValue = mSharedPreferences.getString("last_code_value", null);
    long expiration = mSharedPreferences.getLong("last_code_expiration", -1);
    // Both keys must be present; a missing value or an expiry of -1 yields null.
    if (codeValue != null && expiration != -1) {
      return new ActivationCode(codeValue, expiration);
    }
    return null;
  }

  public void setLastActivationCode(ActivationCode code) {
    // Both fields go through one editor so they are applied together; the code must not be null.
    mSharedPreferences
        .edit()
        .putString("last_code_value", code.getValue())
        .putLong("last_code_expiration", code.getExpirationMillis())
        .apply();
  }
}
