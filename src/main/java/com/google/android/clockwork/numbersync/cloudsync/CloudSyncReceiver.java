/*
 * Turns the companion's requests and this app's own alarms into Actions that StateService runs,
 * under a wake lock that the service releases through completeWakefulIntent once the action has
 * started. Every intent but the daily history clean-up must carry a valid security intent (see
 * CloudSyncIntents); others are dropped.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.StateService;
import com.google.android.clockwork.numbersync.cloudsync.action.Action;
import com.google.android.clockwork.numbersync.cloudsync.action.AddMessagesToProcessAction;
import com.google.android.clockwork.numbersync.cloudsync.action.DeleteOldMessagesAction;
import com.google.android.clockwork.numbersync.cloudsync.action.DownloadPayloadPartsAction;
import com.google.android.clockwork.numbersync.cloudsync.action.ProcessNotificationsAction;
import com.google.android.clockwork.numbersync.cloudsync.action.ProcessPendingMessageAction;
import com.google.android.clockwork.numbersync.cloudsync.action.SearchAction;
import com.google.android.clockwork.numbersync.cloudsync.action.SendMessageAction;

/**
 * Maps each accepted intent to one Action and hands it to StateService; the receiver itself does
 * no sync work.
 */
public class CloudSyncReceiver extends WakefulBroadcastReceiver {
  private static final String TAG = "CloudSyncReceiver";

  // Actions of the alarms that the Actions set.
  private static final String ACTION_RETRY_SEARCH = "action.retry.search";
  /**
   * The retry actions are not exempt from the check in onReceive, so their alarms are dropped
   * unless they carry a valid security intent.
   */
  private static final String ACTION_RETRY_PROCESS = "action.retry.process";
  private static final String ACTION_RETRY_NOTIFICATIONS = "action.retry.notifications";
  /** The daily clean-up alarm, which ChangeHistoryLengthAction sets without a security intent. */
  private static final String ACTION_HISTORY_DELETE = "action.history.delete";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The check runs before toAction, so no extra of an unverified intent is read. Only the daily
    // clean-up skips it.
    if (!ACTION_HISTORY_DELETE.equals(action)
        && !CloudSyncIntents.hasValidSecurityIntent(intent, context)) {
      LogUtil.w("Dropping " + action + " without a valid security intent");
      return;
    }
    // Null means the action matched no case in toAction, so nothing is started.
    Action syncAction = toAction(intent);
    if (syncAction == null) {
      LogUtil.w("Unknown cloud sync action " + action);
      return;
    }
    LogUtil.d(TAG, "Starting %s", syncAction.getTag());
    // The wake lock taken here stays held until StateService calls completeWakefulIntent.
    startWakefulService(context, StateService.getStartActionIntent(context, syncAction));
  }

  private static Action toAction(Intent intent) {
    // Read once before the switch; only the send and download cases use it. It may be null, and
    // the Actions then report their result to nobody, which CloudSyncSender only logs.
    PendingIntent pendingIntent = intent.getParcelableExtra(CloudSyncIntents.EXTRA_PENDING_INTENT);
    switch (intent.getAction()) {
      case ACTION_RETRY_SEARCH:
        // Retry alarms rebuild their Action from the alarm intent, so the state for the retry
        // travels in that intent's extras.
        return new SearchAction(intent);
      case ACTION_RETRY_PROCESS:
        return new ProcessPendingMessageAction(intent);
      case ACTION_RETRY_NOTIFICATIONS:
        return new ProcessNotificationsAction();
      case ACTION_HISTORY_DELETE:
        return new DeleteOldMessagesAction();
      case CloudSyncIntents.ACTION_SEND_MESSAGE:
        return new SendMessageAction(
            intent.getStringArrayExtra(CloudSyncIntents.EXTRA_RECIPIENTS),
            intent.getStringExtra(CloudSyncIntents.EXTRA_TEXT),
            pendingIntent);
      case CloudSyncIntents.ACTION_DOWNLOAD_ATTACHMENTS:
        return new DownloadPayloadPartsAction(
            intent.getStringExtra(CloudSyncIntents.EXTRA_RESOURCE_URL), pendingIntent);
      case CloudSyncIntents.ACTION_PROCESS_MESSAGES:
        // A missing sync action becomes -1, which matches none of the documented values (0 delete,
        // 1 mark read, 2 fetch).
        return new AddMessagesToProcessAction(
            intent.getIntExtra(CloudSyncIntents.EXTRA_SYNC_ACTION, -1),
            intent.getStringArrayExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS));
      case CloudSyncIntents.ACTION_SYNC_MESSAGES:
        // Defaults to false, so a plain sync request skips messages already synced within the
        // history length.
        return new SearchAction(
            intent.getBooleanExtra(CloudSyncIntents.EXTRA_FORCE_SEARCH, false));
      default:
        return null;
    }
  }
}
