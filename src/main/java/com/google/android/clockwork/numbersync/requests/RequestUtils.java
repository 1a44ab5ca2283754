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
        Map<String, String> responseHeaders = new HashMap<>();
        GeneralPreferences prefs = apiContext.getGeneralPreferences();
        responseHeaders.put("x-att-clientVersion", prefs.getClientVersion());
        responseHeaders.put("x-att-contextInfo", prefs.getClientContextInfo());
        responseHeaders.put("x-att-deviceId", prefs.getSubscriberId());
        responseHeaders.put("x-att-clientId", prefs.getModelNumber());
        return responseHeaders;
    }

    public static Map<String, String> getAttHeadersWithClientType(ApiContext apiContext) {
        Map<String, String> responseHeaders = getAttHeaders(apiContext);
        responseHeaders.put("X-MSw-ClientType", "caching");
        return responseHeaders;
    }
}
