/*
 * Issues authenticated Volley requests to the NMS server to delete an object, mark it read,
 * download its parts, fetch it and page through a search. Each method builds a request and hands
 * it to makeAuthenticatedRequest, which uses the NMS credentials that onRefreshablesLoaded
 * installs as the default token. A search first resolves the base URL asynchronously from the
 * credentials' host and the cached relationship. It then POSTs a JSON body, and on a 302 it posts
 * the same body again to the redirect location. Change requests go through NmsChangeRequest, which
 * treats a 404 as success with a null result.
 */
package com.google.android.clockwork.numbersync.api;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.clockwork.numbersync.AsyncGetter;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.AuthenticatedDataRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedJsonObjectRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStatusCodeRequest;
import com.google.android.clockwork.numbersync.requests.AuthenticatedStringRequest;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.IAuthenticatedRequest;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NmsApi extends BaseApi<NmsCredentials> {

    private static final String TAG = "NmsApi";

    /**
     * Paging input for a search: the maximum number of entries plus an optional cursor; a null or
     * empty cursor leaves fromCursor out of the request body.
     */
    public static class SearchCriteria {
        private int mMaxEntries;
        private String mCursor;

        public SearchCriteria(int maxEntries, String cursor) {
            mMaxEntries = maxEntries;
            mCursor = cursor;
        }

        public int getMaxEntries() {
            return mMaxEntries;
        }

        public String getCursor() {
            return mCursor;
        }
    }

    /**
     * One page of search results; the cursor is null when the server's objectList had no "cursor"
     * key.
     */
    public static class SearchResponse {
        private String cursor;
        private List<NmsObject> messages;

        public SearchResponse(String cursor, List<NmsObject> messages) {
            this.cursor = cursor;
            this.messages = messages;
        }

        public List<NmsObject> getMessages() {
            return messages;
        }

        public String getCursor() {
            return cursor;
        }
    }

    public NmsApi(ApiContext context) {
        super(context, context.getRequestQueue());
    }

    /**
     * Reads the NMS credentials from the refreshables and makes them the default token for later
     * requests, so the refreshables must already be loaded when this runs.
     */
    public void onRefreshablesLoaded() {
        setDefaultToken(mContext.getRefreshables().getNmsCredentials());
    }

    /**
     * Deletes an NMS object on the server, so should be used with great caution. Most use cases
     * should instead use {@link #markAsRead(String, Listener)}.
     *
     * The body of the response will be null.
     */
    public void deleteObject(String resourceUrl, Listener listener) {
        LogUtil.d(TAG, "Deleting %s", resourceUrl);
        // Expects 204 as the success status; a 404 is also reported to the listener as success
        // with null, through NmsChangeRequest.deliverError.
        makeAuthenticatedRequest(new NmsChangeRequest(Method.DELETE, resourceUrl, listener, 204));
    }

    /**
     * Marks a message as read. The resourceUrl for the object (not the specific part) is expected.
     *
     * The response will contain null.
     */
    public void markAsRead(String resourceUrl, Listener listener) {
        // %5C is the percent-encoded backslash, so the path names the \Seen flag that
        // processSeenFlag in NmsObject looks for.
        String url = resourceUrl + "/flags/%5CSeen";

        LogUtil.d(TAG, "Updating %s", url);
        // The request expects 201 for a newly set flag; the override below also accepts 204, and
        // NmsChangeRequest turns a 404 into success.
        makeAuthenticatedRequest(
                new NmsChangeRequest(Method.PUT, url, listener, 201) {
                    @Override
                    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
                        // It's fine to mark a message already marked as read - so, we ignore
                        // the 204 status for this request.
                        if (response.statusCode == 204) {
                            LogUtil.d(TAG, "Message was already marked as read: %s", resourceUrl);
                            // Returns a null result with cache headers parsed from the response,
                            // so the listener sees the same value as for a 201.
                            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                        } else {
                            return super.parseNetworkResponse(response);
                        }
                    }
                });
    }

    /**
     * Downloads the content of a payloadPart.
     * @param partHref The href attribute for the object content.
     * @param listener A listener for the response.
     */
    public void downloadMediaPart(String partHref, Listener<byte[]> listener) {
        LogUtil.d(TAG, "Downloading media %s", partHref);
        // The listener receives the raw response bytes, with no decoding.
        makeAuthenticatedRequest(new AuthenticatedDataRequest(Method.GET, partHref, listener));
    }

    /**
     * Downloads the content of a text payload part.
     * @param partHref The href attribute for the object content.
     * @param listener A listener for the response.
     */
    public void downloadTextPart(String partHref, Listener<String> listener) {
        LogUtil.d(TAG, "Downloading text %s", partHref);
        makeAuthenticatedRequest(new AuthenticatedStringRequest(Method.GET, partHref, listener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Always decodes as UTF-8 and ignores any charset in the response headers; the
                    // platform default charset is used only if UTF-8 is reported as unsupported.
                    parsed = new String(response.data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    parsed = new String(response.data);
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        });
    }

    /**
     * Gets an NMS object. The resourceUrl of the object is expected.
     */
    public void getObject(String resourceUrl, Listener<NmsObject> listener) {
        LogUtil.d(TAG, "Getting object %s", resourceUrl);

        // Wraps the caller's listener: the response's "object" member is converted into an
        // NmsObject, and a missing member becomes a VolleyError failure instead of a success.
        ConvertingListener<JSONObject, NmsObject> jsonListener = new ConvertingListener<JSONObject, NmsObject>(listener) {
            @Override
            protected ConversionResult<NmsObject> convert(JSONObject value) {
                try {
                    LogUtil.d(TAG, "get result", value);
                    JSONObject object = value.getJSONObject("object");

                    return ConversionResult.success(new NmsObject(object));
                } catch (JSONException e) {
                    return ConversionResult.fail(new VolleyError(e));
                }
            }

            @Override
            public void onGenericError(VolleyError error) {
                LogUtil.e("Get NMS Object error", error);

                super.onGenericError(error);
            }
        };

        // A GET request carries no body, so null is passed for the JSON payload.
        makeAuthenticatedRequest(new AuthenticatedJsonObjectRequest(Method.GET,
                resourceUrl, null, jsonListener));
    }


    /**
     * Searches for NMS objects.
     */
    public void searchObjects(final SearchCriteria criteria,
            final Listener<SearchResponse> listener) {
        LogUtil.d(TAG, "searching objects");

        // to do a search, we need the base NMS url
        getBaseUrl(new AsyncGetter<String>() {
            @Override
            public void onResult(String value) {
                // getBaseUrl yields null when either the NMS credentials or the cached
                // relationship is missing, and the caller gets an error instead of a request.
                if (value == null) {
                    listener.onErrorResponse(new VolleyError("Couldn't retrieve NMS server URL"));
                } else {
                    // Calls the private overload, which builds the body and sends the actual POST.
                    searchObjects(value, criteria, listener);
                }
            }
        });
    }

    /**
     * Make the search request to the appropriate server URL.
     */
    private void searchObjects(String baseServerUrl,
            final SearchCriteria criteria,
            final Listener<SearchResponse> listener) {

        JSONObject body;
        try {
            // JSON body for the request:
            // {selectionCriteria: {fromCursor: cursor_position, maxEntries:count}}
            JSONObject selectionCriteria = new JSONObject();
            selectionCriteria.put("maxEntries", criteria.getMaxEntries());
            // An empty cursor counts as absent. With maxEntries 20 and no cursor, the body is
            // {"selectionCriteria":{"maxEntries":20}}.
            if (!TextUtils.isEmpty(criteria.getCursor())) {
                selectionCriteria.put("fromCursor", criteria.getCursor());
            }
            body = new JSONObject().put("selectionCriteria", selectionCriteria);
            LogUtil.d(TAG, "sending search request", body);
        } catch (JSONException e) {
            // put only fails on invalid keys or non-finite numbers, so a JSONException here is
            // rethrown unchecked rather than passed to the listener.
            throw new RuntimeException(e);
        }

        final ConvertingListener<JSONObject, SearchResponse> jsonListener = new ConvertingListener<JSONObject, SearchResponse>(listener) {
            @Override
            protected ConversionResult<SearchResponse> convert(JSONObject value) {
                try {
                    LogUtil.d(TAG, "Search result");
                    // getJSONObject and getJSONArray throw when a key is missing, so a response
                    // without objectList or its object array ends up in the catch as a failure.
                    JSONObject objectListData = value.getJSONObject("objectList");
                    JSONArray objectArray = objectListData.getJSONArray("object");
                    if (objectArray != null) {
                        // Messages keep the server's order; each one is parsed with the full
                        // NmsObject constructor, including parts and flags.
                        List<NmsObject> messages = new ArrayList<>(objectArray.length());
                        for (int i = 0; i < objectArray.length(); i++) {
                            NmsObject nmsObject = new NmsObject(objectArray.getJSONObject(i));
                            messages.add(nmsObject);
                        }

                        // the cursor may be absent
                        String cursor = objectListData.has("cursor") ?
                                objectListData.getString("cursor") : null;

                        return ConversionResult.success(new SearchResponse(cursor, messages));
                    } else {
                        return ConversionResult.success(new SearchResponse(null, null));
                    }
                } catch (JSONException e) {
                    return ConversionResult.fail(new VolleyError(e));
                }
            }

            @Override
            public void onGenericError(VolleyError error) {
                // A redirect arrives as an error with a 302 status; the same body is reposted to
                // the Location header using this listener, so a further 302 is handled the same
                // way.
                if (error.networkResponse != null && error.networkResponse.statusCode == 302) {
                    // On a redirect, retry the same search at the given location.
                    String newUrl = error.networkResponse.headers.get("Location");
                    makeSearchRequest(newUrl, body, this);
                } else {
                    LogUtil.e("Search result error", error);

                    super.onGenericError(error);
                }
            }
        };

        // The search endpoint is the base URL with the fixed operations path appended.
        String url = baseServerUrl + "/objects/operations/search";
        makeSearchRequest(url, body, jsonListener);
    }

    private void makeSearchRequest(String url, JSONObject body,
            ConvertingListener<JSONObject, SearchResponse> jsonListener) {
        LogUtil.d(TAG, "searching objects: %s", url);
        makeAuthenticatedRequest(new AuthenticatedJsonObjectRequest(Method.POST,
                url, body, jsonListener));
    }

    /**
     * Figures out the base NMS URL. In order to do this, we need our NMS host value, from NMS
     * credentials, and the other device's number (from relationship).
     */
    private void getBaseUrl(final AsyncGetter<String> baseServerUrlGetter) {
        // Waits for the credentials asynchronously. The result is null if the credentials or the
        // cached relationship are missing; otherwise Urls.getNmsBase combines the NMS host with
        // the other device's number.
        mContext.getRefreshables().getNmsCredentials().getObject(new AsyncGetter<NmsCredentials>() {
            @Override
            public void onResult(NmsCredentials value) {
                if (value == null) {
                    LogUtil.e("No NMS credentials");
                    baseServerUrlGetter.onResult(null);
                } else {
                    Relationship relationship = mContext.getRefreshables().getCachedRelationship();
                    if (relationship == null) {
                        LogUtil.e("No relationship");
                        baseServerUrlGetter.onResult(null);
                    } else {
                        baseServerUrlGetter.onResult(mContext.getUrls().getNmsBase(value.getNmsHost(),
                                relationship.getOtherDeviceNumber()));
                    }
                }
            }
        });
    }

    @Override
    protected void setAdditionalHeaders(IAuthenticatedRequest request) {
        // NMS object requests use the header set that includes the client type, whereas
        // NmsNotificationApi uses getAttHeaders without it.
        request.setAdditionalHeaders(RequestUtils.getAttHeadersWithClientType(mContext));
    }

    /**
     * A status-code request for changes to an object, such as a delete or a flag update. It
     * reports a 404 as success with a null value, because the target object no longer exists.
     */
    private class NmsChangeRequest extends AuthenticatedStatusCodeRequest {
        private String mUrl;
        /**
         * The raw Listener is kept so deliverError can call onResponse directly, bypassing the
         * status-code handling in the superclass.
         */
        private Listener mListener;

        public NmsChangeRequest(int method, String url, Listener listener, int expectedCode) {
            super(method, url, listener, expectedCode);
            mUrl = url;
            mListener = listener;
        }

        @Override
        public void deliverError(VolleyError error) {
            // The null check is needed because Volley errors such as timeouts and connection
            // failures carry no networkResponse.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                LogUtil.d(TAG, "Message doesn't exist anymore: %s", mUrl);
                mListener.onResponse(null);
            } else {
                super.deliverError(error);
            }
        }
    }
}
