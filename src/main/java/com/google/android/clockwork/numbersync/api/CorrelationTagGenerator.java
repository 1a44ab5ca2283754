/*
 * Derives a short reply-matching tag from the recipients and message text. It joins the sorted
 * recipients and the text with colons, hashes the UTF-8 bytes with MD5 and prints the first 8
 * digest bytes as hex. The MessageDigest is created lazily and reused across calls.
 */
package com.google.android.clockwork.numbersync.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Generates a token for a reply so we could match it to the message later.
 */
public class CorrelationTagGenerator {

    /**
     * Generates a correlation tag for replies from the first 8 bytes of an MD5 hash of the
     * recipients and the message.
     *
     * @param to a list of recipients of the message.
     * @param message a text of the message.
     * @return a string token.
     */
    public String generateCorrelationTag(String[] to, String message) {
        final String toValue;
        // Multiple recipients are sorted in place, which reorders the caller's array and makes the
        // tag independent of recipient order; an empty array fails at to[0].
        if (to.length > 1) {
            Arrays.sort(to); // make all the lists in the same order
            toValue = TextUtils.join(",", to);
        } else {
            toValue = to[0];
        }

        // Six fields give five separators, so to {"b","a"} with message "hi" produces
        // "a,b:::::hi".
        String hashSource = TextUtils.join(":", new String[] {
                toValue,
                "",
                "",
                "",
                "",
                message
        });

        byte[] hashSourceBytes;
        try {
            hashSourceBytes = hashSource.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        MessageDigest messageDigest = getMessageDigest();
        messageDigest.update(hashSourceBytes, 0, hashSourceBytes.length);
        byte[] messageDigestBytes = messageDigest.digest();

        byte[] first8 = Arrays.copyOfRange(messageDigestBytes, 0, 8);
        // Signum 1 keeps the value positive; leading zero bytes vanish from the hex form, so the
        // tag can be shorter than 16 digits.
        return new BigInteger(1, first8).toString(16);
    }

    MessageDigest mMessageDigest;
    private MessageDigest getMessageDigest() {
        if (mMessageDigest == null) {
            try {
                mMessageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
        return mMessageDigest;
    }

}
