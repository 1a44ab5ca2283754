/*
 * Applies a new message-history length in days. It stores the length in preferences, logs an event
 * when the length changes, and keeps a daily cleanup alarm only for lengths other than 90. It then
 * picks the next step. Shrinking below 90 days hands off to DeleteOldMessagesAction; growing hands
 * off to SearchAction once initial sync has completed; any other case simply finishes.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.EventLog;

import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Records the fact that the user wants to change the message history length.
 * Then proceeds to either send all message/notifications from the cloud that
 * are within the desired timeframe, or send a list of messages / notifications
 * that are outside the timeframe that should be deleted.
 */
public class ChangeHistoryLengthAction extends Action {

  public static final Parcelable.Creator<ChangeHistoryLengthAction> CREATOR
      = new Parcelable.Creator<ChangeHistoryLengthAction>() {
    @Override
    public ChangeHistoryLengthAction createFromParcel(Parcel in) {
      return new ChangeHistoryLengthAction(in);
    }

    @Override
    public ChangeHistoryLengthAction[] newArray(int size) {
      return new ChangeHistoryLengthAction[size];
    }
  };

  public ChangeHistoryLengthAction(int newLengthDays) {
    super("ChangeLengthAction");
    mActionParameters.putInt("new_length", newLengthDays);
  }

  @Override
  public void execute() {
    int newLengthDays = mActionParameters.getInt("new_length");

    GeneralPreferences preferences =
        mActionContext.getApiContext().getGeneralPreferences();
    final int oldLengthDays = preferences.getHistoryLengthDays();

    LogUtil.d("ChangeLengthAction", "History changed old: %d, %d", oldLengthDays, newLengthDays);
    // 90 days is treated as the default. For example, going from 90 to 30 saves 30 and schedules
    // cleanup, and because 30 <= 90 and 30 < 90 it hands off to a delete.
    final boolean isDefaultLength = newLengthDays == 90;
    if (oldLengthDays != newLengthDays) {
      preferences.setHistoryLengthDays(newLengthDays);
      EventLog.writeEvent(1006005, oldLengthDays, newLengthDays);
    }

    if (isDefaultLength) {
      cancelDailyCleanup();
    } else {
      scheduleDailyCleanup();
    }

    // Equal lengths also take this branch, so re-applying 30 still deletes. Going from 365 to 180
    // only finishes, because 180 is not below 90.
    if (newLengthDays <= oldLengthDays) {
      // Reducing length. Delete messages older than the new cut off date.
      if (newLengthDays < 90) {
        handOffTo(new DeleteOldMessagesAction());
      } else {
        onDone();
      }
    } else {
      // Initial sync status 1 means the initial sync has completed.
      if (preferences.getInitialSyncStatus() == 1) {
        handOffTo(new SearchAction(true));
      } else {
        onDone();
      }
    }
  }

  private void scheduleDailyCleanup() {
    PendingIntent pendingIntent = createPendingIntent();

    Context context = mActionContext.getApplicationContext();
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    long interval = TimeUnit.DAYS.toMillis(1);
    // The first cleanup fires one day from now and then daily. RTC does not wake the device, so a
    // due alarm waits until the device is awake, and re-scheduling with a matching intent replaces
    // the earlier alarm rather than adding another.
    alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
        pendingIntent);
  }

  private void cancelDailyCleanup() {
    Context context = mActionContext.getApplicationContext();
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    alarmMgr.cancel(createPendingIntent());
  }

  /**
   * Schedule and cancel build identical intents with request code 0, which is what lets cancel
   * find the alarm that schedule set.
   */
  private PendingIntent createPendingIntent() {
    Context context = mActionContext.getApplicationContext();

    Intent intent = new Intent("action.history.delete");
    intent.setClass(context, CloudSyncReceiver.class);
    return PendingIntent.getBroadcast(
        context, 0 /* requestCode */, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private ChangeHistoryLengthAction(Parcel in) {
    super("ChangeLengthAction", in);
  }
}
