/*
 * Holds the outcome of converting a response: a value, a VolleyError failure, or a signal to drop
 * the response silently. Instances come only from the three factories, and each one sets a single
 * field.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.VolleyError;

public class ConversionResult<T> {
    private boolean mIgnore;
    private VolleyError mError;
    private T mValue;

    private ConversionResult() {
    }

    public boolean isFailed() {
        // Failure means only a non-null error, so fail(null) gives a result that is neither failed
        // nor ignored.
        return mError != null;
    }

    public boolean isIgnored() {
        return mIgnore;
    }

    public VolleyError getError() {
        return mError;
    }

    public T getValue() {
        return mValue;
    }

    public static <T> ConversionResult<T> success(T value) {
        ConversionResult<T> result = new ConversionResult<>();
        // success(null) is a valid success whose value is null.
        result.mValue = value;
        return result;
    }

    public static <T> ConversionResult<T> fail(VolleyError error) {
        ConversionResult<T> result = new ConversionResult<>();
        result.mError = error;
        return result;
    }

    public static <T> ConversionResult<T> ignore() {
        ConversionResult<T> result = new ConversionResult<>();
        result.mIgnore = true;
        return result;
    }
}
