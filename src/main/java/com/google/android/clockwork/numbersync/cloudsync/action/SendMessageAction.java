/*
 * Sends a draft message through the draft message API. On success it registers the caller's
 * PendingIntent under a correlation id so a later notification can be matched to it, then hands
 * off to ProcessNotificationsAction. With no network operator reported, the send is refused
 * without a request. Failures go through sendMessageFailure, which reports to the cloud sync
 * sender with the PendingIntent and ends the action.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.SemanticError;
import com.google.android.clockwork.numbersync.requests.Listener;

import org.json.JSONObject;

/**
 * Sends a new message to the server and asks for a callback when it's sent.
 */
public class SendMessageAction extends Action {

  /**
   * @param phoneNumbers of the recipients.
   * @param text the message the servers should send.
   */
  public SendMessageAction(String[] phoneNumbers,
                           String text,
                           PendingIntent pendingIntent) {
    // The PendingIntent is kept in the parameters so that both the success path and the failure
    // path can read it later.
    super("SendMessageAction");
    mActionParameters.putStringArray("recipients", phoneNumbers);
    mActionParameters.putString("text", text);
    mActionParameters.putParcelable("pending_intent", pendingIntent);
  }

  private static final String TAG = "SendMessageAction";

  @Override
  public void execute() {
    LogUtil.d(TAG, "Sending message");

    TelephonyManager telephonyManager = (TelephonyManager)
        mActionContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    // An empty operator name counts as no cellular network; this path returns before the sending
    // flag is set.
    if (TextUtils.isEmpty(telephonyManager.getNetworkOperator())) {
      sendMessageFailure(new VolleyError("No cellular network available"));
      return;
    }

    final String[] recipients = mActionParameters.getStringArray("recipients");
    final String text = mActionParameters.getString("text");
    // The sending flag is set here and cleared on both outcomes of the request.
    mActionContext.setSending(true);
    mActionContext.getApiContext().getDraftMessageApi()
        .sendMessage(recipients,
            text,
            new Listener<JSONObject>() {
              @Override
              protected void onSuccessfulResponse(JSONObject object) {
                // Example: a response with a non-empty mmsMessageId uses it as the correlation id
                // with useMmsMessageId true; an empty or missing field falls back to a tag
                // generated from the recipients and text, with the flag false.
                String correlationId = object.optString("mmsMessageId");
                boolean useMmsMessageId = !TextUtils.isEmpty(correlationId);
                if (!useMmsMessageId) {
                  correlationId =
                      mActionContext.getCorrelationTagGenerator()
                          .generateCorrelationTag(recipients, text);
                }
                LogUtil.d(TAG, "Message sent, waiting for notification callback: %s", correlationId);
                PendingIntent pendingIntent =
                    (PendingIntent) mActionParameters.getParcelable("pending_intent");
                mActionContext.addPendingSendIntent(
                    correlationId, pendingIntent, useMmsMessageId);
                mActionContext.setSending(false);
                handOffTo(new ProcessNotificationsAction());
              }

              @Override
              public void onGenericError(VolleyError error) {
                mActionContext.setSending(false);
                sendMessageFailure(error);
              }
            });
  }

  private void sendMessageFailure(VolleyError error) {
    LogUtil.e("Message couldn't be sent", error);
    String exceptionCode = SemanticError.parseAttException(error);
    // Only these two codes from SemanticError.parseAttException show the too-many-recipients
    // toast; other codes and a null result show nothing.
    if (exceptionCode != null &&
        (exceptionCode.equals("ENCOREESB.MMS-3014") ||
            exceptionCode.equals("ENCOREESB.SMS-2010"))) {
      Toast.makeText(mActionContext.getApplicationContext(),
          R.string.error_too_many_recipients,
          Toast.LENGTH_SHORT).show();
    }

    PendingIntent pendingIntent =
        (PendingIntent) mActionParameters.getParcelable("pending_intent");
    // The failure is reported with the stored PendingIntent for every error, whether or not a
    // toast was shown.
    mActionContext.getCloudSyncSender().sendSendMessageFailure(pendingIntent, false);
    onDone();
  }

  public static final Parcelable.Creator<SendMessageAction> CREATOR =
      new Parcelable.Creator<SendMessageAction>() {

    @Override
    public SendMessageAction createFromParcel(Parcel source) {
      return new SendMessageAction(source);
    }

    @Override
    public SendMessageAction[] newArray(int size) {
      return new SendMessageAction[size];
    }
  };

  private SendMessageAction(Parcel in) {
    super(TAG, in);
  }
}
