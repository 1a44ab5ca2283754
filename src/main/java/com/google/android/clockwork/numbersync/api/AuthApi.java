/*
 * Runs the multi-step exchanges that turn credentials into usable tokens. requestToken borrows the
 * cellular queue and follows a chain of 302 redirects, carrying an _auth_session cookie between
 * hops, until one points at localhost and carries the token in its query. convertWebToNative,
 * requestPdToken and refreshPdToken post form parameters and parse a text or JSON body, while
 * requestPdSession takes its result from the cookies of a 302 instead of a body.
 * requestNmsCredentials chains three requests: a huims token from the PD session cookies, a PAT
 * built from it, then a logout of the ms token before the credentials are reported.
 */
package com.google.android.clockwork.numbersync.api;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.CellularRequestQueue;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.ForwardingListener;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;
import com.google.android.clockwork.numbersync.requests.StatusCodeRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Apis for all the moving parts in moving around authentication tokens. */
public class AuthApi {
    private ApiContext mContext;
    /**
     * Used only by requestToken and its redirect hops, which have to run over the cellular
     * network; every other request goes to mDefaultQueue.
     */
    private final CellularRequestQueue mCellularQueue;
    private final RequestQueue mDefaultQueue;

    public AuthApi(ApiContext context) {
        mContext = context;
        mCellularQueue = context.getCellularRequestQueue();
        mDefaultQueue = context.getRequestQueue();
    }

    /**
     * Form parameters are built in getParams when volley sends the request, so the app id is read
     * from the URLs at send time, not when this method is called.
     */
    public void convertWebToNative(final String webTguardToken, Listener<String> listener) {
        LogUtil.d("TwinningApi", "Converting tguard token");

        ConvertingListener<String, String> localListener =
            new ConvertingListener<String, String>(listener) {
                @Override
                public ConversionResult<String> convert(String value) {
                    // The trimmed body must start with the prefix; for example a body
                    // "atsToken=abc\n" yields "abc", and any other body becomes a VolleyError that
                    // carries the body text.
                    value = value.trim();
                    if (value.startsWith("atsToken=")) {
                        return ConversionResult.success(value.substring("atsToken=".length()));
                    } else {
                        return ConversionResult.fail(
                            new VolleyError("Server gave error response: " + value));
                    }
                }
            };

        mDefaultQueue.add(new StringRequest(
            Request.Method.POST,
            mContext.getUrls().getTguardTokenGenEndpoint(),
            localListener,
            localListener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("TG_OP", "TokenGen");
                params.put("tatsToken", webTguardToken);
                params.put("appID", mContext.getUrls().getAppId());
                params.put("rememberID", "on");
                return params;
            }
        });
    }

    /**
     * This request is expected to fail: parseNetworkResponse turns any success into an error, and
     * the real result arrives in deliverError as a 302 whose Set-Cookie headers hold the session.
     */
    public void requestPdSession(final Token tguardToken, final Listener<PdSession> listener) {
        LogUtil.d("TwinningApi", "request pd session");

        mDefaultQueue.add(new StringRequest(
            Request.Method.POST,
            mContext.getUrls().getPdSessionEndpoint(),
            null /* listener */,
            listener) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("TG_OP", "SessionGen");
                params.put("appID", mContext.getUrls().getAppId());
                params.put("atsToken", tguardToken.getValue());
                params.put("style", "messagessd.att.net");
                // A placeholder target: the server answers with a 302 to it, which volley hands
                // to deliverError together with the headers holding the session cookies.
                params.put("targetURL", "donquixote");
                params.put("returnErrorCode", "true");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so the request goes out with no extra headers.
                return new HashMap<String, String>();
            }

            @Override
            public void deliverError(VolleyError error) {
                // Only a 302 is read as a result; any other error, including one with no network
                // response, passes through unchanged at the end.
                if (error.networkResponse != null
                        && error.networkResponse.statusCode == 302) {
                    Map<String, String> headers = error.networkResponse.headers;
                    String location = headers.get("Location");
                    // A redirect to any other target means the session was not granted, and it is
                    // reported with the location that came back.
                    if ("donquixote".equals(location)) {
                        String pdId = null;
                        String sessionId = null;

                        // Header keys are compared in upper case by prefix, so "Set-Cookie" and
                        // "SET-COOKIE" both match; each value is cut at its first ';' to keep only
                        // name=value.
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            if (entry.getKey().
                                    toUpperCase(Locale.US).startsWith("SET-COOKIE")) {
                                String header = entry.getValue();
                                header = header.substring(0, header.indexOf(";"));
                                // Both the H and S session cookies fill the session id, so if both
                                // arrive the one met later in map iteration wins.
                                if (header.startsWith("PD-H-SESSION-ID=")) {
                                    sessionId = header;
                                } else if (header.startsWith("PD-S-SESSION-ID=")) {
                                    sessionId = header;
                                } else if (header.startsWith("PD-ID=")) {
                                    pdId = header;
                                }
                            }
                        }
                        // The PD-ID cookie and one session cookie are both required; the stored
                        // strings keep their cookie names, so they can be sent back as Cookie
                        // header parts unchanged.
                        if (pdId != null && sessionId != null) {
                            listener.onResponse(new PdSession(pdId, sessionId,
                                    Long.MAX_VALUE, Long.MAX_VALUE));
                            return;
                        }
                        super.deliverError(new VolleyError("Missing or invalid cookies"));
                        return;
                    }
                    super.deliverError(new VolleyError("Location header was incorrect: "
                            + location));
                    return;
                }
                super.deliverError(error);
            }

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                LogUtil.d("TwinningApi", "got response %s", new String(response.data));
                // A 2xx body is always a failure here, because the session is only ever delivered
                // through the 302 path in deliverError.
                return Response.error(new VolleyError("Unexpected success"));
            }
        });
    }

    /**
     * A huims failure goes straight to the caller. A PAT failure first queues a logout of the ms
     * token without waiting for it, then reports the error. A PAT success waits for the logout
     * request to complete and delivers the credentials from its onCompleted.
     */
    public void requestNmsCredentials(final PdSession pdSession,
            final Listener<NmsCredentials> listener) {
        requestHuimsToken(pdSession, new Listener<HuimsInfo>() {
            @Override
            public void onSuccessfulResponse(final HuimsInfo huimsInfo) {
                requestPat(huimsInfo, new Listener<NmsCredentials>() {
                    @Override
                    public void onSuccessfulResponse(final NmsCredentials credentials) {
                        retireMsToken(huimsInfo, new Listener() {
                            @Override
                            public void onSuccessfulResponse(Object ignored) {
                                LogUtil.d("TwinningApi", "retire ms token success!");
                            }

                            @Override
                            public void onCompleted() {
                                listener.onResponse(credentials);
                            }
                        });
                    }

                    @Override
                    public void onGenericError(VolleyError err) {
                        retireMsToken(huimsInfo, null);
                        listener.onErrorResponse(err);
                    }
                });
            }

            @Override
            public void onGenericError(VolleyError err) {
                listener.onErrorResponse(err);
            }
        });
    }

    /**
     * Password grant: the digits are the username and the tguard token value is the password.
     */
    public void requestPdToken(String digits, Token tguardToken, Listener<PdToken> listener) {
        requestOrRefreshPdToken(digits, tguardToken, null, listener);
    }

    public void refreshPdToken(PdToken pdToken, Listener<PdToken> listener) {
        requestOrRefreshPdToken(null /* digits */, null /* tguardToken */, pdToken, listener);
    }

    /**
     * Works in exactly one of two modes. A null pdToken means a password grant that needs digits
     * and tguardToken. A non-null pdToken means a refresh grant, and the other two arguments are
     * ignored.
     */
    private void requestOrRefreshPdToken(
            final String digits, final Token tguardToken, final PdToken pdToken,
            Listener<PdToken> listener) {
        if (pdToken == null) {
            LogUtil.d("TwinningApi", "requesting pd access token for: %s", digits);
        } else {
            LogUtil.d("TwinningApi", "refreshing pd access token");
        }

        ConvertingListener<String, PdToken> localListener =
            new ConvertingListener<String, PdToken>(listener) {
                @Override
                protected ConversionResult<PdToken> convert(String data) {
                    JSONObject json;
                    try {
                        json = new JSONObject(data);

                        LogUtil.d("TwinningApi", "got jsonobject", json);
                    } catch (JSONException err) {
                        return ConversionResult.fail(new VolleyError("invalid json"));
                    }

                    // A missing token gives null, which fails below.
                    String accessToken = json.optString("access_token", null);
                    String refreshToken = json.optString("refresh_token", null);
                    // expires_in must parse as an integer; a missing field makes optString return
                    // an empty string, which fails here as "invalid token expiration".
                    int expiresIn = 0;
                    try {
                        expiresIn = Integer.parseInt(json.optString("expires_in"));
                    } catch (NumberFormatException err) {
                        return ConversionResult.fail(new VolleyError("invalid token expiration"));
                    }

                    if (accessToken == null) {
                        return ConversionResult.fail(new VolleyError("missing access token"));
                    } else if (refreshToken == null) {
                        return ConversionResult.fail(new VolleyError("missing refresh token"));
                    }

                    // Seconds become milliseconds, so an expires_in of "3600" gives 3600000.
                    return ConversionResult.<PdToken> success(
                            new PdToken(
                                accessToken,
                                expiresIn * 1000L,  // convert s to ms
                                refreshToken));
                }
            };

        mDefaultQueue.add(new StringRequest(
            Request.Method.POST,
            mContext.getUrls().getPdTokenEndpoint(),
            localListener,
            localListener) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", mContext.getUrls().getAppKey());
                params.put("client_secret", mContext.getUrls().getAppSecret());
                // The password grant asks for the NMS and VMNS scopes; the refresh grant sends
                // only the refresh token together with the client id and secret.
                if (pdToken == null) {
                    params.put("grant_type", "password");
                    params.put("username", digits);
                    params.put("password", tguardToken.getValue());
                    params.put("scope", "NMS,VMNS");
                } else {
                    params.put("grant_type", "refresh_token");
                    params.put("refresh_token", pdToken.getRefreshToken());
                }
                return params;
            }
        });
    }

    /**
     * Holds a reference on the cellular queue for the whole redirect chain. onCompleted of the
     * forwarding listener releases it once the final result is delivered, and onFailure releases
     * it when no cellular network became available.
     */
    public void requestToken(final Listener<Token> listener) {
        mCellularQueue.reference(new CellularRequestQueue.ReadyCallback() {
            @Override
            public void onReady() {
                // Each chain starts at depth 0 with a fresh, empty cookie, and that cookie object
                // is shared by every hop of the chain.
                requestTokenStep(
                        mContext.getUrls().getSdTokenRequest(),
                        new ForwardingListener<Token>(listener) {
                            @Override
                            public void onCompleted() {
                                mCellularQueue.unreference();
                            }
                        },
                        new AuthSessionCookie(),
                        0);
            }

            @Override
            public void onFailure() {
                mCellularQueue.unreference();
                listener.onErrorResponse(new VolleyError("Error getting cellular network."));
            }
        });
    }

    /**
     * One hop: a GET on authUrl over the cellular queue that expects a 302, whose target decides
     * whether the chain stops or takes another hop.
     */
    private void requestTokenStep(final String authUrl,
                                  final Listener<Token> listener,
                                  final AuthSessionCookie cookie,
                                  final int depth) {
        ConvertingListener<Uri, Token> localListener =
            new ConvertingListener<Uri, Token>(listener) {
                @Override
                protected ConversionResult<Token> convert(Uri location) {
                    LogUtil.d("TwinningApi", "location: %s", location.getHost());
                    // A redirect to localhost ends the chain; its query carries access_token and
                    // expires_in.
                    if ("LOCALHOST".equals(location.getHost().toUpperCase(Locale.US))) {
                        // the token parameters may follow "?#"; read them as the query
                        location = Uri.parse(location.toString().replace("?#", "?"));
                        String accessToken = location.getQueryParameter("access_token");
                        int expiresIn;
                        try {
                            // A missing or non-numeric expires_in fails the chain, but
                            // access_token itself is not checked for presence.
                            expiresIn = Integer.parseInt(location.getQueryParameter("expires_in"));
                        } catch (NumberFormatException err) {
                            return ConversionResult
                                .<Token> fail(new VolleyError("invalid token expiration"));
                        }

                        // For example expires_in=7200 gives a Token lasting 7200000 ms.
                        return ConversionResult.<Token> success(
                            new Token(accessToken, expiresIn * 1000L /* convert s to ms */));
                    }

                    // depth starts at 0 and is checked only for non-localhost redirects, so at
                    // most eight requests are made: a redirect received at depth 7 that still is
                    // not localhost fails the chain.
                    if (depth >= 7) {
                        return ConversionResult.<Token> fail(new VolleyError("too many redirects"));
                    }

                    // The next hop reuses the same listener and cookie; returning ignore keeps
                    // this hop from delivering anything, so the caller hears only the final hop's
                    // result.
                    requestTokenStep(location.toString(), listener, cookie, depth + 1);

                    return ConversionResult.<Token> ignore();
                }
            };

        LogUtil.d("TwinningApi", "making request to: %s", authUrl);

        mCellularQueue.add(
            new RedirectLocationRequest(Request.Method.GET, authUrl, localListener, cookie));
    }

    private void requestHuimsToken(final PdSession pdSession,
            final Listener<HuimsInfo> listener) {
        LogUtil.d("TwinningApi", "request huims token");

        // Sends both PD session values as one Cookie header. It succeeds only on a 200 with a
        // text/xml content type, a SERVERID cookie, and msToken, redirectDomain and
        // cometRedirectDomain found in the body; anything else becomes an error that carries the
        // network response.
        mDefaultQueue.add(new Request<HuimsInfo>(
                Request.Method.GET,
                mContext.getUrls().getHuimsTokenRequest(),
                listener) {
            @Override
            protected void deliverResponse(HuimsInfo info) {
                listener.onResponse(info);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", pdSession.getPdId() + ";" + pdSession.getSessionId());
                return headers;
            }

            @Override
            protected Response<HuimsInfo> parseNetworkResponse(NetworkResponse response) {
                // Decoded with the platform default charset.
                String responseData = new String(response.data);
                LogUtil.d("TwinningApi", "got response with status: " + response.statusCode);

                if (response.statusCode == 200) {
                    HuimsInfo info = new HuimsInfo();
                    boolean isXml = false;
                    for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                        String key = entry.getKey().toUpperCase(Locale.US);
                        if (key.startsWith("SET-COOKIE")) {
                            String header = entry.getValue();
                            header = header.substring(0, header.indexOf(";"));
                            if (header.startsWith("SERVERID=")) {
                                info.mServerId = header;
                            }
                        } else if (key.equals("CONTENT-TYPE")) {
                            // An exact match, so a content type with parameters, such as
                            // "text/xml; charset=utf-8", counts as not XML.
                            isXml = entry.getValue().toUpperCase(Locale.US).equals("TEXT/XML");
                        }
                    }

                    if (isXml && info.mServerId != null) {
                        info.mMsToken = looselyParseAttribute("msToken", responseData);
                        info.mNmsHost = looselyParseAttribute("redirectDomain", responseData);
                        info.mNcHost = looselyParseAttribute("cometRedirectDomain", responseData);
                        if (info.mMsToken != null && info.mNmsHost != null && info.mNcHost != null) {
                            return Response.success(info, null /* cacheEntry */);
                        }
                    }
                }

                return Response.error(new VolleyError(response));
            }
        });
    }

    // loosely parse an attribute from what we hope to be xml: the first quoted value after the
    // attribute name.  An xml parser would be stricter, but this is fairly robust to minor
    // differences in the response format.
    private static String looselyParseAttribute(String name, String data) {
        int valueStart = -1;
        int valueEnd = -1;

        // The search starts at the first occurrence of the name anywhere in the data, and the
        // value is whatever lies between the next two unescaped quotes; for example msToken="/a1"
        // gives /a1.
        int start = data.indexOf(name);
        if (start == -1) {
            return null;
        }

        boolean isEscaped = false;

        for (int i = start; i < data.length(); i++) {
            // The state left by the characters before the quote decides, so in \" the quote is
            // escaped but in \\" it is not.
            if (data.charAt(i) == '"' && !isEscaped) {
                if (valueStart < 0) {
                    valueStart = i + 1;
                } else {
                    valueEnd = i;
                    break;
                }
            }

            // Each backslash flips the escape state, and any other character clears it.
            if (data.charAt(i) == '\\') {
                isEscaped = !isEscaped;
            } else {
                isEscaped = false;
            }
        }

        // Returns null when no opening quote or no closing quote follows the name.
        if (valueEnd == -1) {
            return null;
        }

        return data.substring(valueStart, valueEnd);
    }

    private void requestPat(final HuimsInfo huimsInfo, final Listener<NmsCredentials> listener) {
        LogUtil.d("TwinningApi", "request pat");

        // The ms token is appended straight after "session" in the path. The model number is
        // URL-encoded, and %% in the format gives a literal %3D, so ContextInfo carries
        // "version=<client version>" encoded. ValidFor 1209600000 ms is 14 days.
        String url = String.format(
                "https://%s/handset/session%s/line/token?"
                        + "ValidFor=1209600000&Revision=1&"
                        + "ApplicationID=%s&"
                        + "ContextInfo=version%%3D%s",
                huimsInfo.mNmsHost,
                huimsInfo.mMsToken,
                URLEncoder.encode(mContext.getGeneralPreferences().getModelNumber()),
                mContext.getGeneralPreferences().getClientVersion());

        ConvertingListener<JSONObject, NmsCredentials> localListener =
                new ConvertingListener<JSONObject, NmsCredentials>(listener) {
                    @Override
                    protected ConversionResult<NmsCredentials> convert(JSONObject json) {
                        LogUtil.d("TwinningApi", "got jsonobject", json);

                        JSONObject token = json.optJSONObject("token");
                        if (token == null) {
                            return ConversionResult
                                    .fail(new VolleyError("missing token element"));
                        }

                        String encoded = token.optString("Encrypted", null);
                        if (encoded == null) {
                            return ConversionResult
                                    .fail(new VolleyError("missing encrypted element"));
                        }

                        // The lifetime is fixed at 1209600 s, or 1209600000 ms, the same as the
                        // ValidFor asked for in the URL; it is not read from the response.
                        return ConversionResult.<NmsCredentials> success(
                                new NmsCredentials(
                                        "PAT_" + encoded,
                                        huimsInfo.mNmsHost,
                                        1209600 * 1000  // convert s to ms
                                ));
                    }
                };

        mDefaultQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                localListener, localListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = RequestUtils.getAttHeadersWithClientType(mContext);
                // The SERVERID cookie saved by requestHuimsToken is sent back along with the
                // common client headers.
                headers.put("Cookie", huimsInfo.mServerId);
                return headers;
            }
        });
    }

    // delete a ms (huims) token server side that we don't need anymore.
    private void retireMsToken(final HuimsInfo huimsInfo, final Listener listener) {
        LogUtil.d("TwinningApi", "retire ms token");

        String url = String.format("https://%s/handset/session%s/logout",
                huimsInfo.mNmsHost,
                huimsInfo.mMsToken);

        // Counts only status 200 as success; requestNmsCredentials passes a null listener here
        // after a failed PAT request.
        mDefaultQueue.add(new StatusCodeRequest(Request.Method.GET, url, listener, 200) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = RequestUtils.getAttHeadersWithClientType(mContext);
                headers.put("Cookie", huimsInfo.mServerId);
                return headers;
            }
        });
    }

    // state of requesting an auth token.
    private static class AuthSessionCookie {
        /**
         * Holds "_auth_session=value" once a redirect sets it and is null until then, so the first
         * hop sends no cookie.
         */
        private String mValue;

        public void setValue(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Filled only by requestHuimsToken's parse. mServerId keeps its "SERVERID=" prefix so it can
     * be sent directly as a Cookie header, and mNcHost is checked for presence but not otherwise
     * used in this class.
     */
    private static class HuimsInfo {
        public String mMsToken;
        public String mServerId;
        public String mNmsHost;
        public String mNcHost;
    }

    // A request that delivers the Location of a 302 redirect, carrying the auth session cookie
    // from one step to the next.
    private static class RedirectLocationRequest extends Request<Uri> {
        private final Listener<Uri> mListener;
        private AuthSessionCookie mCookie;

        public RedirectLocationRequest(
                int method, String url, Listener<Uri> listener, AuthSessionCookie cookie) {
            super(method, url, listener);
            mListener = listener;
            mCookie = cookie;

            // Caching is off, so every hop reaches the server and its Set-Cookie headers are seen.
            setShouldCache(false);
        }

        @Override
        protected void deliverResponse(Uri uri) {
            mListener.onResponse(uri);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<>();
            if (mCookie.getValue() != null) {
                headers.put("Cookie", mCookie.getValue());
            }
            return headers;
        }

        @Override
        public void deliverError(VolleyError error) {
            if (error.networkResponse != null
                    && error.networkResponse.statusCode == 302) {
                Map<String, String> headers = error.networkResponse.headers;
                String location = headers.get("Location");
                // A 302 without a Location header fails the hop.
                if (location != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        if (entry.getKey().
                                toUpperCase(Locale.US).startsWith("SET-COOKIE")) {
                            String header = entry.getValue();
                            header = header.substring(0, header.indexOf(";"));
                            // Only the _auth_session cookie is kept; a value set by a later hop
                            // replaces the earlier one for the rest of the chain.
                            if (header.startsWith("_auth_session=")) {
                                mCookie.setValue(header);
                            }
                        }
                    }

                    // The redirect target is delivered as a successful response, so it reaches the
                    // ConvertingListener's convert step.
                    mListener.onResponse(Uri.parse(location));
                    return;
                }
                super.deliverError(new VolleyError("Expected location header."));
                return;
            }
            super.deliverError(error);
        }

        @Override
        protected Response<Uri> parseNetworkResponse(
                NetworkResponse response) {
            // Any 2xx is a failure, since each hop expects a redirect.
            return Response.error(new VolleyError("Unexpected success"));
        }
    }
}
