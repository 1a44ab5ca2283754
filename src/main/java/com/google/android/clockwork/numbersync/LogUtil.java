/*
 * Wraps android.util.Log under one fixed tag and prefixes debug messages with a caller-supplied
 * context string. Debug output passes through isDebugLoggable, while warnings and errors are
 * always logged. The VolleyError overload adds the HTTP status code when a response exists and, in
 * debug, the response body.
 */
package com.google.android.clockwork.numbersync;

import android.os.Build;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log wrapper class.
 * Debug logs are written only when DEBUG is set or the tag is loggable at DEBUG level.
 */
public class LogUtil {
  /**
   * Computed once at class load: true on any build type but "user", that is on userdebug and eng
   * builds, where debug logs are written whatever the tag's log level is.
   */
  private static final boolean DEBUG = !"user".equals(Build.TYPE);

  private static boolean isDebugLoggable() {
    return DEBUG || Log.isLoggable("NumberSync", Log.DEBUG);
  }

  /**
   * Debug log with format.
   */
  public static void d(String context, String format, Object... args) {
    // Formatting happens only inside the check, so the String.format cost is skipped when debug
    // logging is off.
    if (isDebugLoggable()) {
      d(context, String.format(format, args));
    }
  }

  /**
   * Debug log with json object.
   */
  public static void d(String context, String message, JSONObject jsonObject) {
    if (isDebugLoggable()) {
      try {
        // Pretty-prints the JSON with a two-space indent; a JSONException silently drops the line.
        d(context, String.format("%s %s", message, jsonObject.toString(2)));
      } catch (JSONException ignored) {
      }
    }
  }

  /**
   * Debug log.
   */
  public static void d(String context, String message) {
    if (isDebugLoggable()) {
      Log.d("NumberSync", context + ": " + message);
    }
  }

  /**
   * Warning log.
   */
  public static void w(String message) {
    Log.w("NumberSync", message);
  }

  /**
   * Error log.
   */
  public static void e(String error) {
    Log.e("NumberSync", error);
  }

  /**
   * Error log for exception
   */
  public static void e(String error, Exception e) {
    Log.e("NumberSync", error, e);
  }

  /**
   * Error log for failed network requests.
   */
  public static void e(String error, VolleyError volleyError) {
    // The status code is added only when a network response exists; otherwise just the message and
    // the error are logged.
    String message = (volleyError.networkResponse != null)
                     ? String.format("%s %s %d",
                                     error, volleyError, volleyError.networkResponse.statusCode)
                     : String.format("%s %s", error, volleyError);
    Log.e("NumberSync", message, volleyError);
    if (isDebugLoggable() && volleyError.networkResponse != null) {
      Log.d("NumberSync",
            String.format("Error code %d, data: %s",
                          volleyError.networkResponse.statusCode,
                          new String(volleyError.networkResponse.data)));
    }
  }
}
