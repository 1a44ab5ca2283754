/*
 * The intent contract between this app and the companion messaging app. Requests come in to
 * CloudSyncReceiver under the ACTION_* request actions; state and message broadcasts go out under
 * the ACTION_* broadcast actions, protected by PERMISSION_CLOUD_SYNC; results of a send or a
 * download go back through the PendingIntent that came with the request. Every request carries a
 * security intent: a PendingIntent made by the sender, whose creator is this app (for its own
 * alarms) or a package signed with this app's certificate.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.clockwork.numbersync.SignatureUtils;

public final class CloudSyncIntents {
  /** Signature permission that the companion holds to receive the broadcasts. */
  public static final String PERMISSION_CLOUD_SYNC =
      "com.google.android.apps.wearable.numbersync.permission.CLOUD_SYNC";

  private static final String PREFIX = "com.google.android.clockwork.numbersync.cloudsync.";

  // Requests from the companion.
  /** Sends EXTRA_TEXT to EXTRA_RECIPIENTS; the result goes to EXTRA_PENDING_INTENT. */
  public static final String ACTION_SEND_MESSAGE = PREFIX + "SEND_MESSAGE";
  /** Downloads the parts of EXTRA_RESOURCE_URL; the result goes to EXTRA_PENDING_INTENT. */
  public static final String ACTION_DOWNLOAD_ATTACHMENTS = PREFIX + "DOWNLOAD_ATTACHMENTS";
  /** Applies EXTRA_SYNC_ACTION (0 delete, 1 mark read, 2 fetch) to EXTRA_RESOURCE_URLS. */
  public static final String ACTION_PROCESS_MESSAGES = PREFIX + "PROCESS_MESSAGES";
  /**
   * Syncs the messages of the store within the history length, unless that is already done;
   * EXTRA_FORCE_SEARCH syncs them all again.
   */
  public static final String ACTION_SYNC_MESSAGES = PREFIX + "SYNC_MESSAGES";

  // Broadcasts to the companion.
  /** The twinning state changed: EXTRA_STATE, and EXTRA_NUMBER while on. */
  public static final String ACTION_TWINNING_STATE = PREFIX + "TWINNING_STATE";
  /** Messages added or synced: EXTRA_MESSAGES. */
  public static final String ACTION_MESSAGES_SYNCED = PREFIX + "MESSAGES_SYNCED";
  /** Read state changed: EXTRA_MESSAGES with resource URL, correlation id and seen flag. */
  public static final String ACTION_MESSAGES_CHANGED = PREFIX + "MESSAGES_CHANGED";
  /** Messages deleted: EXTRA_RESOURCE_URLS. */
  public static final String ACTION_MESSAGES_DELETED = PREFIX + "MESSAGES_DELETED";
  /** Every message older than EXTRA_CUT_OFF_MILLIS is to be dropped. */
  public static final String ACTION_MESSAGES_CLEARED = PREFIX + "MESSAGES_CLEARED";

  /** Values of EXTRA_STATE. */
  public static final int STATE_UNAVAILABLE = 0;
  public static final int STATE_DEACTIVATED = 1;
  public static final int STATE_ON = 2;
  public static final int STATE_OFF = 3;

  // Request extras; they are the Actions' own parameter keys.
  public static final String EXTRA_RECIPIENTS = "recipients";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_PENDING_INTENT = "pending_intent";
  public static final String EXTRA_RESOURCE_URL = "resource_url";
  public static final String EXTRA_RESOURCE_URLS = "resource_urls";
  public static final String EXTRA_SYNC_ACTION = "action";
  public static final String EXTRA_FORCE_SEARCH = "force_search";
  public static final String EXTRA_SECURITY_INTENT = "security_intent";

  // Broadcast and result extras.
  public static final String EXTRA_STATE = "state";
  public static final String EXTRA_NUMBER = "number";
  public static final String EXTRA_MESSAGES = "messages";
  public static final String EXTRA_CUT_OFF_MILLIS = "cut_off_millis";
  public static final String EXTRA_RETRIABLE = "retriable";

  // Keys of one message bundle in EXTRA_MESSAGES.
  public static final String KEY_FROM = "from";
  public static final String KEY_TO = "to";
  public static final String KEY_SUBJECT = "subject";
  public static final String KEY_TEXT = "text";
  public static final String KEY_TIMESTAMP = "timestamp";
  public static final String KEY_SEEN = "seen";
  public static final String KEY_INCOMING = "incoming";
  public static final String KEY_CORRELATION_ID = "correlation_id";
  /** Content types of the payload parts, in order. */
  public static final String KEY_PART_TYPES = "part_types";
  /** Values of the parts: text, a content URI of a saved image, or null. */
  public static final String KEY_PART_VALUES = "part_values";

  private CloudSyncIntents() {}

  /**
   * Marks an intent as coming from this app. Only an extra is added, so a PendingIntent built
   * from the intent still matches one built from the same action without the mark.
   */
  public static void addSelfSecurityIntent(Intent intent, Context context) {
    intent.putExtra(EXTRA_SECURITY_INTENT,
        PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
  }

  /** True when the intent's security intent was made by this app or a package signed like it. */
  public static boolean hasValidSecurityIntent(Intent intent, Context context) {
    PendingIntent securityIntent = intent.getParcelableExtra(EXTRA_SECURITY_INTENT);
    if (securityIntent == null) {
      return false;
    }
    String creator = securityIntent.getCreatorPackage();
    return context.getPackageName().equals(creator)
        || (creator != null && SignatureUtils.checkForValidSignature(context, creator));
  }
}
