/*
 * Models one twinning relationship returned by the server. fromJSONObject parses a response node
 * into role, status, resource URL and phone addresses, and the getters strip the "tel:" and "+1"
 * prefixes to give plain numbers. Only the URL, other-device address, status and voicemail address
 * are persisted, through the tag-prefixed save, fill and remove overrides of Refreshable, and copy
 * carries those same four fields. The static helpers compare two relationships, either of which
 * may be null, by resource URL or by status.
 */
package com.google.android.clockwork.numbersync.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.clockwork.numbersync.IHasResourceUrl;
import com.google.android.clockwork.numbersync.Refreshable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A twinning relationship resource.
 */
public class Relationship extends Refreshable implements IHasResourceUrl {
    /**
     * Maps the server's role string to a constant; UNKNOWN has no string, so it is reached only as
     * the fallback.
     */
    public enum Role {
        PRIMARY("Primary"),
        SECONDARY("Secondary"),
        UNKNOWN(null);

        private String mAttString;

        Role(String attString) {
            mAttString = attString;
        }

        /**
         * Both sides are upper-cased with Locale.US, so "primary" and "PRIMARY" both give PRIMARY
         * whatever the device locale is. A null or unmatched string gives UNKNOWN rather than
         * throwing.
         */
        static Role fromAttString(String attString) {
            if (attString != null) {
                for (Role role : Role.values()) {
                    if (role.mAttString != null
                            && role.mAttString.toUpperCase(Locale.US).equals(attString
                            .toUpperCase(Locale.US))) {
                        return role;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * toAttString gives the wire form that is used both in request bodies and in saved
     * preferences; for UNKNOWN it is null.
     */
    public enum Status {
        OFF("Off"),
        PENDING("Pending"),
        ON("On"),
        UNKNOWN(null);

        private String mAttString;

        Status(String attString) {
            mAttString = attString;
        }

        /**
         * Same case-insensitive lookup as Role: "pending" gives PENDING, and null or an unmatched
         * string gives UNKNOWN, which fillFromSharedPrefs treats as a missing value.
         */
        static Status fromAttString(String attString) {
            if (attString != null) {
                for (Status status : Status.values()) {
                    if (status.mAttString != null
                            && status.mAttString.toUpperCase(Locale.US).equals(attString
                            .toUpperCase(Locale.US))) {
                        return status;
                    }
                }
            }
            return UNKNOWN;
        }

        public String toAttString() {
            return mAttString;
        }
    }

    private String mName;
    private String mUrl;
    private Role mRole;
    private Status mStatus;
    private String mActivationCode;
    private String mOtherDeviceNumber;
    private String mVoicemailNumber;
    private String mTguardTokenValue;
    private String mTguardTokenType;


    /**
     * Passes Long.MAX_VALUE as both duration and expiration to the Refreshable base. The
     * constructor is package-private, so code outside this package gets instances only from
     * fromJSONObject or copy.
     */
    Relationship() {
        super(Long.MAX_VALUE, Long.MAX_VALUE);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    @Override
    public String getResourceUrl() {
        return mUrl;
    }

    public String getActivationCode() {
        return mActivationCode;
    }

    public String getOtherDeviceNumber() {
        return mOtherDeviceNumber;
    }

    /**
     * Removes the "tel:" scheme, e.g. "tel:+15551234567" gives "+15551234567". Returns null when
     * the address is null, empty or lacks that prefix.
     */
    public String getOtherDeviceNumberE164() {
        if (!TextUtils.isEmpty(mOtherDeviceNumber) && mOtherDeviceNumber.startsWith("tel:")) {
            return mOtherDeviceNumber.substring(4);
        }
        return null;
    }

    /**
     * @return The phone number of the other device, without the "+1" country code. Returns null
     *         when the phone number is not an E.164 number starting with "+1".
     */
    public String getOtherDeviceNumberNoCountryCode() {
        // Builds on the E.164 form: "tel:+15551234567" first becomes "+15551234567" and then
        // "5551234567".
        String number = getOtherDeviceNumberE164();
        if (!TextUtils.isEmpty(number) && number.startsWith("+1")) {
            return number.substring(2);
        }
        return null;
    }

    /**
     * Applies the same "tel:" stripping as getOtherDeviceNumberE164, but to the primary device's
     * voicemail address.
     */
    public String getVoicemailNumberE164() {
        if (!TextUtils.isEmpty(mVoicemailNumber) && mVoicemailNumber.startsWith("tel:")) {
            return mVoicemailNumber.substring(4);
        }
        return null;
    }

    public String getTguardTokenValue() {
        return mTguardTokenValue;
    }

    public void setTguardTokenValue(String value) {
        mTguardTokenValue = value;
    }

    public String getTguardTokenType() {
        return mTguardTokenType;
    }

    public void setTguardTokenType(String value) {
        mTguardTokenType = value;
    }

    /**
     * role, twinningStatus and resourceURL are required and throw JSONException when absent. The
     * rest use opt getters, so a missing name or voicemail address becomes an empty string rather
     * than null. A missing activationCode or otherDevice object leaves its field null.
     */
    public static Relationship fromJSONObject(JSONObject obj) throws JSONException {
        Relationship r = new Relationship();
        r.mRole = Role.fromAttString(obj.getString("role"));
        r.mStatus = Status.fromAttString(obj.getString("twinningStatus"));
        r.mUrl = obj.getString("resourceURL");
        r.mName = obj.optString("name");
        r.mVoicemailNumber = obj.optString("primaryDeviceVMAddress");

        JSONObject activationCode = obj.optJSONObject("activationCode");
        if (activationCode != null) {
            r.mActivationCode = activationCode.optString("code");
        }

        JSONObject otherDevice = obj.optJSONObject("otherDevice");
        if (otherDevice != null) {
            r.mOtherDeviceNumber = otherDevice.optString("address");
        }

        return r;
    }

    @Override
    public void saveToSharedPrefs(String tag, SharedPreferences.Editor editor) {
        // Every key is the tag plus a suffix, so several relationships can share one preferences
        // file under different tags. mStatus must be non-null here because its wire string is
        // stored.
        editor.putString(tag + "_url", mUrl);
        editor.putString(tag + "_address", mOtherDeviceNumber);
        editor.putString(tag + "_status", mStatus.toAttString());
        editor.putString(tag + "_voicemail_number", mVoicemailNumber);
    }

    @Override
    public boolean fillFromSharedPrefs(String tag, SharedPreferences prefs) {
        // Reads the four keys written by saveToSharedPrefs and reports success only when all of
        // them are present and the status maps to a known Status. The fields are overwritten even
        // when the result is false.
        mUrl = prefs.getString(tag + "_url", null);
        mOtherDeviceNumber = prefs.getString(tag + "_address", null);
        mStatus = Status.fromAttString(prefs.getString(tag + "_status", null));
        mVoicemailNumber = prefs.getString(tag + "_voicemail_number", null);
        return mOtherDeviceNumber != null && mStatus != Status.UNKNOWN && mUrl != null &&
                mVoicemailNumber != null;
    }

    @Override
    public void removeFromSharedPrefs(String tag, SharedPreferences.Editor editor) {
        editor.remove(tag  + "_address");
        editor.remove(tag  + "_status");
        editor.remove(tag  + "_url");
        editor.remove(tag  + "_voicemail_number");
    }

    /**
     * Copies only the four persisted fields; role, name, activation code and the token values stay
     * null in the copy.
     */
    public Relationship copy() {
        Relationship r = new Relationship();
        r.mUrl = mUrl;
        r.mStatus = mStatus;
        r.mOtherDeviceNumber = mOtherDeviceNumber;
        r.mVoicemailNumber = mVoicemailNumber;
        return r;
    }

    @Override
    public String toString() {
        return "Status: " + mStatus + ", Other device: " + mOtherDeviceNumber;
    }

    /**
     * True when both resource URLs are equal, with a null relationship treated as a null URL. So
     * two nulls match, and so do a null and a relationship whose URL is null.
     */
    public static boolean sameAttInstance(Relationship oldRelationship,
            Relationship newRelationship) {
        return TextUtils.equals(oldRelationship == null ? null : oldRelationship.getResourceUrl(),
                newRelationship == null ? null : newRelationship.getResourceUrl());
    }

    public static boolean sameStatus(Relationship a, Relationship b) {
        // Two nulls are equal and a single null is not; otherwise the Status constants are
        // compared by identity.
        return (a == null || b == null) ? a == b : a.getStatus() == b.getStatus();
    }
}
