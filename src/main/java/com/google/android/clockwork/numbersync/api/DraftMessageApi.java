/*
 * Sends a text message through a three-step server exchange. sendMessage creates a draft, the
 * draft's messageId is used to upload the text as a multipart part, and the file name returned for
 * that part is then used to send the draft to the recipients. Each step's listener checks the
 * reply and starts the next step, passing any failure straight to the caller's listener. All
 * requests share one random transactionId header and go through makeRequest, which first attaches
 * the cached PdSession as a cookie; a 302 reply clears that session and replays the same request.
 */
package com.google.android.clockwork.numbersync.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.clockwork.numbersync.AsyncGetter;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.requests.ConversionResult;
import com.google.android.clockwork.numbersync.requests.ConvertingListener;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RequestUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for creating draft messages. There are several steps needing authentication:
 *
 * 1. Create draft 2. Create message part 3. Send draft
 */
public class DraftMessageApi {
    /**
     * Used by isMmsRequired: text that this ISO-8859-1 encoder can encode is treated as fit for
     * SMS.
     */
    private static final CharsetEncoder SMS_ENCODER = StandardCharsets.ISO_8859_1.newEncoder();
    private static final String TAG = "DraftApi";
    private final ApiContext mContext;

    public DraftMessageApi(ApiContext context) {
        mContext = context;
    }

    /**
     * Sends a text message to the recipients by creating, filling and sending a draft
     */
    public void sendMessage(final String[] recipients, final String text,
            final Listener<JSONObject> listener) {
        // One UUID per message becomes the transactionId header on all three requests.
        createDraft(recipients, text, UUID.randomUUID().toString(), listener);
    }

    /**
     * 1. Create draft.
     */
    private void createDraft(final String[] recipients, final String text, final String transactionId,
            final Listener<JSONObject> listener) {
        LogUtil.d(TAG, "Creating draft: %s", text);

        Listener<JSONObject> localListener = new Listener<JSONObject>() {
            @Override
            protected void onSuccessfulResponse(JSONObject response) {
                // The draft reply must carry status SUCCESS (in any case) and a non-empty
                // messageId before the part upload starts; otherwise the caller gets a VolleyError
                // that names the step.
                if (!"SUCCESS".equalsIgnoreCase(response.optString("status"))) {
                    listener.onErrorResponse(
                            new VolleyError("Create draft: failed, " + response.optString("status")));
                    return;
                }

                String messageId = response.optString("messageId");
                if (TextUtils.isEmpty(messageId)) {
                    listener.onErrorResponse(new VolleyError("Create draft: missing messageId"));
                    return;
                }

                createMessagePart(recipients, text, transactionId, messageId, listener);
            }

            @Override
            public void onGenericError(VolleyError e) {
                listener.onErrorResponse(e);
            }
        };

        // The create-draft POST has no body: a null JSONObject leaves mRequestBody null, so
        // getBody returns null.
        makeRequest(new CookieAuthenticatedJsonRequest(transactionId, Request.Method.POST,
                mContext.getUrls().getCreateDraftEndpoint(), null, localListener));
    }

    /**
     * 2. Create message part.
     */
    private void createMessagePart(final String[] recipients, final String text, final String transactionId,
            final String messageId, final Listener<JSONObject> listener) {
        // The part upload goes to an endpoint derived from the draft's messageId.
        String messagePartEndpoint = mContext.getUrls().getCreateMessagePartEndpoint(messageId);
        LogUtil.d(TAG, "Creating message part: %s", messagePartEndpoint);

        Listener<JSONArray> localListener = new Listener<JSONArray>() {
            @Override
            protected void onSuccessfulResponse(JSONArray response) {
                // Only the first array element is read, and its Name field is the file name that
                // the send step refers to.
                if (response == null) {
                    listener.onErrorResponse(new VolleyError("createMessagePart: empty response"));
                    return;
                }

                if (response.length() == 0) {
                    listener.onErrorResponse(new VolleyError("createMessagePart: empty array"));
                    return;
                }

                JSONObject firstPart = response.optJSONObject(0);
                String fileName = firstPart.optString("Name");
                if (TextUtils.isEmpty(fileName)) {
                    listener.onErrorResponse(new VolleyError("createMessagePart: no fileName"));
                    return;
                }

                // The original text is passed on only for the MMS decision in sendDraft; the send
                // request itself refers to the uploaded part by fileName.
                sendDraft(recipients, transactionId, messageId, text, fileName, listener);
            }

            @Override
            public void onGenericError(VolleyError e) {
                listener.onErrorResponse(e);
            }
        };

        makeRequest(new MultipartTextRequest(transactionId, Request.Method.POST,
                messagePartEndpoint, text, localListener));
    }

    /**
     * 3. Send draft.
     */
    private void sendDraft(final String[] recipients, final String transactionId, final String messageId,
            final String messageText, final String fileName, final Listener<JSONObject> listener) {
        ConvertingListener<JSONObject, JSONObject> localListener = new ConvertingListener<JSONObject, JSONObject>(
                listener) {

            @Override
            protected ConversionResult<JSONObject> convert(JSONObject response) {
                // Success needs a non-empty messages array whose first entry has a uid; that first
                // message object, not the whole reply, is what the caller's listener receives.
                JSONArray messages = response.optJSONArray("messages");
                if (messages == null || messages.length() == 0) {
                    return ConversionResult.fail(new VolleyError("sendDraft failed: no message"));
                }

                JSONObject message = messages.optJSONObject(0);

                String uid = message.optString("uid");
                if (TextUtils.isEmpty(uid)) {
                    return ConversionResult.fail(new VolleyError("sendDraft failed: no uid"));
                }

                return ConversionResult.success(message);
            }
        };

        // Body shape: MessageContent holding one plain-text entry that points at the uploaded part
        // by FileName, then ReplyAll, an empty Subject and the recipients as the To array.
        JSONObject request = new JSONObject();
        try {
            JSONObject messageContent = new JSONObject();
            messageContent.put("FileName", fileName);
            messageContent.put("ContentType", "text/plain");
            messageContent.put("Category", "TEXT");

            JSONArray messageContents = new JSONArray();
            messageContents.put(messageContent);

            request.put("MessageContent", messageContents);

            boolean isMms = isMmsRequired(recipients, messageText);
            // ReplyAll carries the MMS decision from isMmsRequired.
            request.put("ReplyAll", isMms);
            request.put("Subject", "");
            JSONArray recipientsArray = new JSONArray();
            for (String recipient : recipients) {
                recipientsArray.put(recipient);
            }
            request.put("To", recipientsArray);
            LogUtil.d(TAG, "Sending draft", request);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        makeRequest(new CookieAuthenticatedJsonRequest(transactionId, Request.Method.POST,
                mContext.getUrls().getSendDraftRequest(messageId), request, localListener));
    }

    private boolean isMmsRequired(String[] recipients, String text) {
        // Any group send counts as MMS; a single recipient needs MMS only when the text has a
        // character outside ISO-8859-1. For one recipient "café" stays SMS because é is in that
        // charset, while an emoji makes it MMS.
        if (recipients.length > 1) {
            return true;
        }
        boolean isSms = SMS_ENCODER.canEncode(text);
        return !isSms;
    }

    private void makeRequest(final CookieAuthenticatedRequest request) {
        // The session is fetched asynchronously, so the request is queued inside the callback,
        // after setPdSession; getHeaders depends on that order because it reads the session's ids.
        mContext.getRefreshables().getPdSession().getObject(new AsyncGetter<PdSession>() {
            @Override
            public void onResult(PdSession pdSession) {
                if (pdSession == null) {
                    // Without a session the error goes through this request's deliverError; since
                    // it has no network response, it reaches the listener instead of triggering a
                    // retry.
                    request.deliverError(new VolleyError("No pdSession"));
                    return;
                }
                request.setPdSession(pdSession);
                mContext.getRequestQueue().add(request);
            }
        });
    }

    /**
     * JSON-in, JSON-out request used for the create-draft and send-draft steps; the listener
     * receives the parsed reply object.
     */
    private class CookieAuthenticatedJsonRequest extends
            CookieAuthenticatedRequest<JSONObject> {

        public CookieAuthenticatedJsonRequest(String transactionId, int method,
                String URL, JSONObject jsonRequest,
                Listener<JSONObject> listener) {
            super(transactionId, method, URL, listener);
            // The body is serialized once here, and getBody re-encodes that string as UTF-8 on
            // each call.
            mRequestBody = jsonRequest == null ? null : jsonRequest.toString();
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            mListener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            return "application/json";
        }

        @Override
        public byte[] getBody() {
            try {
                return mRequestBody == null ? null : mRequestBody
                        .getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                LogUtil.e(
                        String.format(
                                "Unsupported Encoding while trying to get the bytes of %s using %s",
                                mRequestBody, "utf-8"));
                return null;
            }
        }


        private final String mRequestBody;

        @Override
        protected JSONObject parseResponseBody(String response) throws JSONException {
            return new JSONObject(response);
        }
    }

    /**
     * A request that contains pdSession values inserted in the header. Subclasses parse the
     * response body and deliver the result to the listener
     */
    private abstract class CookieAuthenticatedRequest<T> extends Request<T> {

        public CookieAuthenticatedRequest(String transactionId, int method, String url, Listener<T> listener) {
            super(method, url, listener);
            mTransactionId = transactionId;
            mListener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Starts from the headers RequestUtils builds for this context, then adds the shared
            // transactionId and a Cookie of the form pdId;sessionId.
            Map<String, String> headers = RequestUtils.getAttHeadersWithClientType(mContext);
            headers.put("transactionId", mTransactionId);
            headers.put("Cookie", mPdSession.getPdId() + ";"
                    + mPdSession.getSessionId());
            LogUtil.d(TAG, "Cookie set");
            return headers;
        }

        /**
         * Must be called before the request is queued; makeRequest does this, including on a 302
         * retry, where it replaces the expired session.
         */
        public void setPdSession(PdSession pdSession) {
            mPdSession = pdSession;
        }

        /**
         * Decodes the response bytes to a string and passes it to parseResponseBody, turning
         * any error into a ParseError
         */
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset from the response headers, defaulting to UTF-8, and
                // turns decoding or JSON failures into a ParseError so they take the error path
                // instead of throwing.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                LogUtil.d(TAG, "JSON response: %s", jsonString);
                return Response.<T> success(parseResponseBody(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        protected abstract T parseResponseBody(String response) throws JSONException;

        /**
         * A 302 response means the pdSession has expired. In that case refresh it and
         * retry the request, otherwise proceed as normal
         */
        @Override
        public void deliverError(VolleyError error) {
            // On the first 302 the cached PdSession is cleared so makeRequest fetches a new one,
            // and this same request object is queued again with it; a 302 on the new session and
            // every other error, including one with no network response, go to the listener.
            if (error.networkResponse != null && error.networkResponse.statusCode == 302
                    && !mPdSessionRefreshed) {
                mPdSessionRefreshed = true;
                LogUtil.d(TAG, "Pdsession expired, refreshing it");
                mContext.getRefreshables().getPdSession().clearObject();
                makeRequest(this);
            } else {
                super.deliverError(error);
            }
        }

        private final String mTransactionId;
        private PdSession mPdSession;
        /** Set once a 302 has had the session refreshed, so a second 302 ends the request. */
        private boolean mPdSessionRefreshed;
        /**
         * Protected so that each subclass's deliverResponse can hand parsed results to the same
         * listener.
         */
        protected Listener<T> mListener;
    }


    /**
     * A request to create a multipart part of a message.
     */
    private class MultipartTextRequest extends CookieAuthenticatedRequest<JSONArray> {

        /**
         * The raw message text that getBody wraps into the multipart part.
         */
        private final String mText;

        public MultipartTextRequest(String transactionId, int method, String url, String text,
                Listener<JSONArray> listener) {
            super(transactionId, method, url, listener);

            mText = text;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Builds one form-data part framed by the boundary WEAR, which must match
            // getBodyContentType: "--WEAR", the part headers, a blank line, the text, and then the
            // closing "--WEAR--", each line ending in CRLF.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                writeString(bos, "--");
                writeString(bos, "WEAR");
                writeString(bos, "\r\n");
                writeString(bos,
                        "Content-Disposition: form-data; name=\"text.txt\"; filename=\"text.txt\"");
                writeString(bos, "\r\n");

                writeString(bos, "Content-Type: text/plain");
                writeString(bos, "\r\n");

                writeString(bos, "Content-Transfer-Encoding: utf-8");
                writeString(bos, "\r\n");

                writeString(bos, "\r\n");
                // writeString encodes the text as UTF-8, which matches the declared transfer
                // encoding.
                writeString(bos, mText);
                writeString(bos, "\r\n");

                // end boundary
                writeString(bos, "--");
                writeString(bos, "WEAR");
                writeString(bos, "--");
                writeString(bos, "\r\n");

            } catch (IOException e) {
                // On a write error, the bytes written so far are still returned.
                LogUtil.e("Error writing body", e);
            }

            return bos.toByteArray();

        }

        @Override
        protected JSONArray parseResponseBody(String response) throws JSONException {
            return new JSONArray(response);
        }

        @Override
        protected void deliverResponse(JSONArray response) {
            mListener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            return "multipart/form-data; boundary=WEAR";
        }

        private void writeString(OutputStream os, String string) throws IOException {
            os.write(string.getBytes("utf-8"));
        }
    }

}
