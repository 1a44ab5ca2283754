/*
 * Tells the companion messaging app what number sync knows: the twinning state and the messages
 * synced from the carrier's store, changed, deleted or cleared, as broadcasts that only a holder of
 * CloudSyncIntents.PERMISSION_CLOUD_SYNC receives. The result of a send or a download request goes
 * back through the PendingIntent the companion handed in with it; a missing or cancelled
 * PendingIntent is only logged.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.api.NmsPayloadPart;
import com.google.android.clockwork.numbersync.api.Relationship;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudSyncSender {
  private static final String TAG = "CloudSyncSender";

  private final Context mContext;

  public CloudSyncSender(Context context) {
    mContext = context;
  }

  public void sendTwinningUnavailable() {
    sendTwinningState(CloudSyncIntents.STATE_UNAVAILABLE, null);
  }

  public void sendTwinningDeactivated() {
    sendTwinningState(CloudSyncIntents.STATE_DEACTIVATED, null);
  }

  public void sendTwinningOn(String e164) {
    sendTwinningState(CloudSyncIntents.STATE_ON, e164);
  }

  public void sendTwinningOff() {
    sendTwinningState(CloudSyncIntents.STATE_OFF, null);
  }

  private void sendTwinningState(int state, String number) {
    LogUtil.d(TAG, "Twinning state %d", state);
    broadcast(new Intent(CloudSyncIntents.ACTION_TWINNING_STATE)
        .putExtra(CloudSyncIntents.EXTRA_STATE, state)
        .putExtra(CloudSyncIntents.EXTRA_NUMBER, number));
  }

  /**
   * Sends messages fetched under the start relationship, unless the relationship has since gone or
   * been replaced, in which case they belong to a line that is no longer twinned.
   */
  public void sendMessages(List<NmsObject> messages, Relationship start, Relationship end) {
    if (end == null || !Relationship.sameAttInstance(start, end)) {
      LogUtil.d(TAG, "Relationship changed, dropping %d messages", messages.size());
      return;
    }
    if (messages.isEmpty()) {
      return;
    }
    ArrayList<Bundle> bundles = new ArrayList<>();
    for (NmsObject message : messages) {
      bundles.add(toBundle(message));
    }
    broadcast(new Intent(CloudSyncIntents.ACTION_MESSAGES_SYNCED)
        .putParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES, bundles));
  }

  /** Only the resource URL, correlation id and seen flag of each object are known. */
  public void changeMessages(List<NmsObject> messages) {
    ArrayList<Bundle> bundles = new ArrayList<>();
    for (NmsObject message : messages) {
      Bundle bundle = new Bundle();
      bundle.putString(CloudSyncIntents.EXTRA_RESOURCE_URL, message.getResourceUrl());
      bundle.putString(CloudSyncIntents.KEY_CORRELATION_ID, message.getCorrelationId());
      bundle.putBoolean(CloudSyncIntents.KEY_SEEN, message.isSeen());
      bundles.add(bundle);
    }
    broadcast(new Intent(CloudSyncIntents.ACTION_MESSAGES_CHANGED)
        .putParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES, bundles));
  }

  public void deleteMessages(List<NmsObject> messages) {
    String[] resourceUrls = new String[messages.size()];
    for (int i = 0; i < resourceUrls.length; i++) {
      resourceUrls[i] = messages.get(i).getResourceUrl();
    }
    broadcast(new Intent(CloudSyncIntents.ACTION_MESSAGES_DELETED)
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URLS, resourceUrls));
  }

  /** Asks the companion to drop every message older than the cut-off; null means no cut-off. */
  public void clearMessages(Date cutOff) {
    if (cutOff == null) {
      return;
    }
    broadcast(new Intent(CloudSyncIntents.ACTION_MESSAGES_CLEARED)
        .putExtra(CloudSyncIntents.EXTRA_CUT_OFF_MILLIS, cutOff.getTime()));
  }

  /** The sent message became the store's object, named by its resource URL. */
  public void sendSendMessageSuccess(PendingIntent pendingIntent, NmsObject message) {
    sendResult(pendingIntent, Activity.RESULT_OK, new Intent()
        .putExtra(CloudSyncIntents.EXTRA_RESOURCE_URL, message.getResourceUrl()));
  }

  /** The message was sent, but the store never named its object. */
  public void sendSendMessageSuccessButNoNmsId(PendingIntent pendingIntent) {
    sendResult(pendingIntent, Activity.RESULT_OK, new Intent());
  }

  public void sendSendMessageFailure(PendingIntent pendingIntent, boolean retriable) {
    sendResult(pendingIntent, Activity.RESULT_CANCELED,
        new Intent().putExtra(CloudSyncIntents.EXTRA_RETRIABLE, retriable));
  }

  /** Hands over the message with its part values, and lets the requester read the saved images. */
  public void sendAttachments(PendingIntent pendingIntent, NmsObject message) {
    if (pendingIntent != null && message.getParts() != null) {
      for (NmsPayloadPart part : message.getParts()) {
        if (NmsPayloadPart.isImageType(part.getContentType()) && part.getValue() != null) {
          mContext.grantUriPermission(pendingIntent.getCreatorPackage(),
              Uri.parse(part.getValue()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
    }
    ArrayList<Bundle> bundles = new ArrayList<>();
    bundles.add(toBundle(message));
    sendResult(pendingIntent, Activity.RESULT_OK, new Intent()
        .putParcelableArrayListExtra(CloudSyncIntents.EXTRA_MESSAGES, bundles));
  }

  public void sendDownloadAttachmentsFailure(PendingIntent pendingIntent, boolean retriable) {
    sendResult(pendingIntent, Activity.RESULT_CANCELED,
        new Intent().putExtra(CloudSyncIntents.EXTRA_RETRIABLE, retriable));
  }

  private Bundle toBundle(NmsObject message) {
    Bundle bundle = new Bundle();
    bundle.putString(CloudSyncIntents.EXTRA_RESOURCE_URL, message.getResourceUrl());
    bundle.putString(CloudSyncIntents.KEY_FROM, message.getFrom());
    bundle.putStringArray(CloudSyncIntents.KEY_TO, message.getTo());
    bundle.putString(CloudSyncIntents.KEY_SUBJECT, message.getSubject());
    bundle.putString(CloudSyncIntents.KEY_TEXT, message.getText());
    bundle.putLong(CloudSyncIntents.KEY_TIMESTAMP, message.getTimestamp());
    bundle.putBoolean(CloudSyncIntents.KEY_SEEN, message.isSeen());
    bundle.putBoolean(CloudSyncIntents.KEY_INCOMING, message.isIncoming());
    bundle.putString(CloudSyncIntents.KEY_CORRELATION_ID, message.getCorrelationId());
    NmsPayloadPart[] parts = message.getParts() == null ? new NmsPayloadPart[0] : message.getParts();
    String[] types = new String[parts.length];
    String[] values = new String[parts.length];
    for (int i = 0; i < parts.length; i++) {
      types[i] = parts[i].getContentType();
      values[i] = parts[i].getValue();
    }
    bundle.putStringArray(CloudSyncIntents.KEY_PART_TYPES, types);
    bundle.putStringArray(CloudSyncIntents.KEY_PART_VALUES, values);
    return bundle;
  }

  private void broadcast(Intent intent) {
    mContext.sendBroadcast(intent, CloudSyncIntents.PERMISSION_CLOUD_SYNC);
  }

  private void sendResult(PendingIntent pendingIntent, int resultCode, Intent fillIn) {
    if (pendingIntent == null) {
      LogUtil.w("No pending intent for result " + resultCode);
      return;
    }
    try {
      pendingIntent.send(mContext, resultCode, fillIn);
    } catch (PendingIntent.CanceledException e) {
      LogUtil.e("Requester's pending intent was cancelled", e);
    }
  }
}
