/*
 * Builds the header maps that requests send, reading every value from the GeneralPreferences held
 * by the given ApiContext.
 */
package com.google.android.clockwork.numbersync.requests;

import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.api.ApiContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for requests
 */
public class RequestUtils {
    public static Map<String, String> getAttHeaders(ApiContext apiContext) {
        // A new mutable map is built on each call, which is what lets getAttHeadersWithClientType
        // add its entry to the returned map.
        Map<String, String> headers = new HashMap<>();
        GeneralPreferences prefs = apiContext.getGeneralPreferences();
        headers.put("x-att-clientVersion", prefs.getClientVersion());
        headers.put("x-att-contextInfo", prefs.getClientContextInfo());
        headers.put("x-att-deviceId", prefs.getSubscriberId());
        headers.put("x-att-clientId", prefs.getModelNumber());
        return headers;
    }

    public static Map<String, String> getAttHeadersWithClientType(ApiContext apiContext) {
        Map<String, String> headers = getAttHeaders(apiContext);
        headers.put("X-MSw-ClientType", "caching");
        return headers;
    }
}
