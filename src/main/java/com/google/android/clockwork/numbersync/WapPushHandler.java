/*
 * Turns an incoming push intent into work on StateService. handle reads the compressed byte extra,
 * inflates it to JSON text and parses it. It then dispatches each section of notificationList. A
 * twinning event calls onTwinningNotification, while nmsEventList and largePollingNotification
 * each start a ProcessNotificationsAction, with the boolean set true only for the large-polling
 * case. Sections are handled independently, so one payload can trigger all three.
 */
package com.google.android.clockwork.numbersync;

import android.content.Intent;

import com.google.android.clockwork.numbersync.cloudsync.action.ProcessNotificationsAction;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class WapPushHandler {
  private StateService mService;

  public WapPushHandler(StateService service) {
    mService = service;
  }

  public void handle(Intent intent) {
    LogUtil.d("Wap", "got wap push");
    try {
      byte[] payload = intent.getByteArrayExtra("data");
      // Missing or empty payloads are dropped with only a debug log.
      if (payload == null || payload.length == 0) {
        LogUtil.d("Wap", "empty notification");
        return;
      }
      String json = inflateBytes(payload);
      // Null means inflation failed and was already logged.
      if (json != null) {
        readNotifications(json);
      }
    } catch (JSONException e) {
      LogUtil.e("Error reading wap push", e);
    }
  }

  private void readNotifications(String json) throws JSONException {
    JSONObject notifications = new JSONObject(json);
    LogUtil.d("Wap", "notification content", notifications);
    readNotifications(notifications);
  }

  private void readNotifications(JSONObject notifications) {
    JSONObject notificationList = notifications.optJSONObject("notificationList");
    if (notificationList == null) {
      // Completely empty notification.
      LogUtil.w("empty notification");
      return;
    }

    try {
      handleTwinningNotification(notificationList.optJSONObject("twinningEventNotification"));
      handleNmsEventList(notificationList.optJSONObject("nmsEventList"));
      handleLargeNotification(notificationList.optJSONObject("largePollingNotification"));
    } catch (JSONException e) {
      // JSONException is rethrown unchecked, so it escapes the JSONException catch in handle and
      // reaches handle's caller.
      throw new RuntimeException(e);
    }
  }

  private void handleTwinningNotification(JSONObject twinningNotification) throws JSONException {
    if (twinningNotification == null) {
      return;
    }
    // The event type is only logged; every twinning notification triggers the same callback.
    String eventType = twinningNotification.optString("eventType");
    LogUtil.d("Wap", "Got twinning notification of type: %s", eventType);
    mService.onTwinningNotification();
  }

  private void handleLargeNotification(JSONObject largeNotification)
      throws JSONException {
    if (largeNotification != null) {
      mService.startAction(new ProcessNotificationsAction(largeNotification, true));
    }
  }

  private void handleNmsEventList(JSONObject nmsEventList) {
    if (nmsEventList != null) {
      mService.startAction(new ProcessNotificationsAction(nmsEventList, false));
    }
  }

  /**
   * Returns the inflated text, or null on malformed or truncated data.
   */
  private String inflateBytes(byte[] input) {
    // The no-argument Inflater expects zlib-wrapped deflate data, so raw deflate input raises
    // DataFormatException. Its native memory is released in the finally block.
    Inflater decompressor = new Inflater();
    try {
      byte[] buffer = new byte[1024];
      decompressor.setInput(input, 0, input.length);

      // The bytes are decoded as UTF-8 once at the end, so a character split between chunks
      // stays whole.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Reads in 1024-byte chunks until the stream ends; for example, 2500 inflated bytes arrive
      // as chunks of 1024, 1024 and 452.
      while (!decompressor.finished()) {
        int length = decompressor.inflate(buffer);
        // Truncated data: no more input will arrive, so stop instead of looping forever.
        if (length == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
          LogUtil.w("error inflating bytes: incomplete data");
          return null;
        }
        output.write(buffer, 0, length);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } catch (DataFormatException e) {
      LogUtil.w("error inflating bytes: " + e);
      return null;
    } finally {
      decompressor.end();
    }
  }
}
