/*
 * Parses one NMS message from server JSON into its resource URL, correlation id, payload parts,
 * header attributes and seen flag. Parsing stops at the first JSON or date error, which is logged,
 * and every field not yet set keeps its default, so an instance can be partial. After
 * construction, shouldIgnore, isRecentEnough and sanitize classify a message.
 * replaceTextAttachmentByContent turns a message whose single part is text into a text-only
 * message.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.Context;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NmsObject {
    /**
     * One formatter is shared by all instances. The trailing Z is a literal and the time zone is
     * set to UTC below, so parsed times are read as UTC.
     */
    public static final DateFormat NMS_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        NMS_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String mResourceUrl;
    private String mCorrelationId;
    private boolean mIncoming;
    private String mFrom;
    private String[] mTo;
    private String mSubject;
    private long mTimestamp;
    private boolean mSeen;
    private String mText;
    private NmsPayloadPart[] mParts;
    private String mMessageContext;

    public NmsObject(JSONObject jsonObject) {
        this(jsonObject, true, true);
    }

    /**
     * Order matters: a missing resourceURL throws before anything else is read. processParts gates
     * both parts and attributes, and a failure in parts leaves the attributes and flags unread.
     */
    public NmsObject(JSONObject jsonObject, boolean processParts, boolean processFlags) {
        try {
            mResourceUrl = jsonObject.getString("resourceURL");
            // optString yields an empty string, not null, when correlationId is absent.
            mCorrelationId = jsonObject.optString("correlationId");
            if (processParts) {
                processParts(jsonObject);
                processAttributes(jsonObject);
            }

            if (processFlags) {
                processSeenFlag(jsonObject);
            }
        } catch (JSONException e) {
            LogUtil.e("Failed to parse JSON", e);
        } catch (ParseException e) {
            LogUtil.e("Invalid date", e);
        }
    }

    public String getResourceUrl() {
        return mResourceUrl;
    }

    public String getFrom() {
        return mFrom;
    }

    public String[] getTo() {
        return mTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isSeen() {
        return mSeen;
    }

    public String getText() {
        return mText;
    }

    public NmsPayloadPart[] getParts() {
        return mParts;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public String getCorrelationId() {
        return mCorrelationId;
    }

    /**
     * True only when exactly one non-SMIL part survived parsing and its shortened content type is
     * a text type.
     */
    public boolean hasOnlyOneTextAttachment() {
        if (mParts != null && mParts.length == 1) {
            return NmsPayloadPart.isTextType(mParts[0].getContentType());
        }
        return false;
    }

    /**
     * Converts a message to the text-only representation.
     */
    public void replaceTextAttachmentByContent(String value) {
        // Clearing the parts makes the message text-only, so hasOnlyOneTextAttachment returns
        // false afterwards.
        mParts = null;
        mText = value;
    }

    public boolean isRecentEnough(GeneralPreferences gp) {
        Date cutOffDate = gp.getHistoryCutOffDate();
        // A null cut-off means no limit, and a timestamp equal to the cut-off counts as recent. A
        // message without a Date attribute has timestamp 0 and fails any cut-off after the epoch.
        if (cutOffDate != null) {
            return mTimestamp >= cutOffDate.getTime();
        }

        return true;
    }

    public void sanitize(Context context) {
        // Only file messages are changed; their parts are dropped and a localized placeholder
        // replaces the text.
        if ("file-message".equals(mMessageContext)) {
            // ignore file messages
            mParts = null;
            mText = context.getString(R.string.ignored_file_transfer_message);
        }
    }

    /**
     * Reads attributes like From and To and provides properties for them.
     */
    private void processAttributes(JSONObject data) throws JSONException, ParseException {
        // A missing attributes object or attribute array throws JSONException, which the
        // constructor catches; mFrom, mTo and the other attribute fields then stay unset.
        JSONArray commonAttributes = data.getJSONObject("attributes").getJSONArray("attribute");

        // Unrecognized attribute names are skipped, and if a name repeats, the later entry
        // overwrites the earlier one.
        for(int i = 0; i < commonAttributes.length(); i++) {
            JSONObject entry = commonAttributes.getJSONObject(i);
            String attributeName = entry.getString("name");
            if (attributeName.equals("From")) {
                mFrom = getFirstAttributeValue(entry);
            } else if (attributeName.equals("To")) {
                mTo = getAttributeValues(entry);
            } else if (attributeName.equals("Subject")) {
                mSubject = getFirstAttributeValue(entry);
            } else if (attributeName.equals("TextContent")) {
                mText = getFirstAttributeValue(entry);
            } else if (attributeName.equals("Date")) {
                String dateStringValue = getFirstAttributeValue(entry);
                // A Date attribute with no values gives timestamp 0; an unparsable date throws
                // ParseException and stops the processing.
                mTimestamp = dateStringValue == null
                        ? 0
                        : NMS_TIME_FORMAT.parse(dateStringValue).getTime();
            } else if (attributeName.equals("Message-Context")) {
                mMessageContext = getFirstAttributeValue(entry);
            } else if (attributeName.equals("Direction")) {
                // The message counts as incoming only when the first value is exactly "IN"; any
                // other value, or no value, means outgoing.
                mIncoming = "IN".equals(getFirstAttributeValue(entry));
            }
        }
    }

    private String getFirstAttributeValue(JSONObject entry) throws JSONException {
        JSONArray value = entry.getJSONArray("value");
        // An empty value array yields null rather than an empty string.
        return (value == null || value.length() == 0)
                ? null
                : value.getString(0);
    }

    private String[] getAttributeValues(JSONObject entry) throws JSONException {
        JSONArray value = entry.getJSONArray("value");
        if (value != null) {
            String[] result = new String[value.length()];
            for(int i = 0; i < value.length(); i++) {
                result[i] = value.getString(i);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Determines if \Seen flag is present. We don't bother saving the specific other flags.
     */
    private void processSeenFlag(JSONObject data) throws JSONException {
        // The flag is reset first, so only a \Seen entry in this JSON can set it.
        mSeen = false;
        JSONArray flags = data.getJSONObject("flags").getJSONArray("flag");
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                // The Java literal "\\Seen" is the string backslash-Seen, compared
                // case-sensitively.
                if ("\\Seen".equals(flags.getString(i))) {
                    mSeen = true;
                }
            }
        }
    }

    private void processParts(JSONObject message) throws  JSONException {
        // Without a payloadPart key, or when every part is SMIL, mParts stays null rather than
        // becoming an empty array.
        if (message.has("payloadPart")) {
            JSONArray parts = message.getJSONArray("payloadPart");
            List<NmsPayloadPart> validParts = new ArrayList<>();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                String contentType = part.getString("contentType");
                if (!NmsPayloadPart.isSmilType(contentType)) {
                    // Media-type parameters are dropped, so "text/plain; charset=utf-8" is stored
                    // as "text/plain", which the exact-match type checks need.
                    String trimmedContentType = shortenContentType(contentType);
                    // A part without an href throws JSONException, which aborts parsing of all the
                    // parts.
                    String href = part.getString("href");
                    NmsPayloadPart partInfo = new NmsPayloadPart(trimmedContentType, href);
                    validParts.add(partInfo);
                }
            }
            if (validParts.size() > 0) {
                mParts = validParts.toArray(new NmsPayloadPart[0]);
            }
        }
    }

    private String shortenContentType(String contentType) {
        int index = contentType.indexOf(";");
        if (index != -1) {
            return contentType.substring(0, index);
        } else {
            return contentType;
        }
    }

    /**
     * Only the five listed message contexts are kept. A message whose Message-Context was never
     * read, and so is null, is ignored.
     */
    public boolean shouldIgnore() {
        return !"pager-message".equals(mMessageContext) &&
                !"multimedia-message".equals(mMessageContext) &&
                !"standalone-message".equals(mMessageContext) &&
                !"chat-message".equals(mMessageContext) &&
                !"file-message".equals(mMessageContext);
    }
}
