/*
 * Wraps the notification channel REST calls on top of BaseApi, which issues the authenticated
 * Volley requests. createChannel builds a JSON body, posts it to the channel endpoint and turns
 * the JSON reply into a Channel through a ConvertingListener. deleteChannel and
 * getLargeNotificationContent send plain authenticated requests to URLs supplied by the caller.
 * setAdditionalHeaders supplies the extra headers for each request, and onRefreshablesLoaded sets
 * the default token to the twinning token once the refreshables are available.
 */
package com.google.android.clockwork.numbersync.api;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.AuthenticatedJsonObjectRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStatusCodeRequest;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates, reads and deletes notification channels through the use of the Volley API
 */
public class ChannelApi extends BaseApi<Token> {
    private static final String TAG = "ChannelApi";

    public ChannelApi(ApiContext context) {
        super(context, context.getRequestQueue());
    }

    public void onRefreshablesLoaded() {
        setDefaultToken(mContext.getRefreshables().getTwinningToken());
    }

    public void createChannel(final String channelType, final int channelLifetimeSeconds,
            String appId, Listener<Channel> listener) {
        LogUtil.d(TAG, "creating notification channel");

        JSONObject body;
        try {
            // Builds {notificationChannel: {channelType, channelLifetime, channelData: {appId}}};
            // putOpt leaves appId out when it is null, which gives an empty channelData.
            body = new JSONObject()
                    .put("notificationChannel", new JSONObject()
                            .put("channelType", channelType)
                            .put("channelLifetime", channelLifetimeSeconds)
                            .put("channelData", new JSONObject()
                                    .putOpt(CHANNEL_APPID_KEY, appId)));
            LogUtil.d(TAG, "sending json ", body);
        } catch (JSONException e) {
            // If the body can't be built, the method returns without sending a request or calling
            // the listener.
            return;
        }

        ConvertingListener<JSONObject, Channel> localListener = new ConvertingListener<JSONObject, Channel>(
                listener) {

            @Override
            protected ConversionResult<Channel> convert(JSONObject response) {
                try {
                    LogUtil.d(TAG, "Got notification channel response", response);
                    // The requested lifetime is passed as the default, so a reply without
                    // channelLifetime keeps the value that was asked for.
                    return ConversionResult.success(Channel.fromJSONObject(
                            response.getJSONObject("notificationChannel"),
                            channelLifetimeSeconds));
                } catch (JSONException e) {
                    return ConversionResult.fail(new VolleyError("Failed to parse response", e));
                }
            }
        };

        makeAuthenticatedRequest(new AuthenticatedJsonObjectRequest(Request.Method.POST,
                mContext.getUrls().getChannelEndpoint(), body, localListener));
    }

    public void getLargeNotificationContent(String URL, Listener<JSONObject> listener) {
        makeAuthenticatedRequest(new AuthenticatedJsonObjectRequest(Request.Method.GET,
                    URL, null, listener));
    }

    public void deleteChannel(Channel oldChannel, Listener listener) {
        // The channel is deleted through its own resourceUrl, not through the channel endpoint
        // used to create it.
        makeAuthenticatedRequest(AuthenticatedStatusCodeRequest.create204Request(Request.Method.DELETE,
                oldChannel.getResourceUrl(), listener));
    }

    @Override
    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        request.setAdditionalHeaders(RequestUtils.getAttHeaders(mContext));
    }

    private final static String CHANNEL_APPID_KEY = "appId";
}
