/*
 * Adapts one listener type to another. Each successful response passes through the subclass's
 * convert and then reaches the wrapped listener as a success, as an error, or not at all. This
 * listener's own onCompleted does nothing. The wrapped listener gets onCompleted right after its
 * success or error call.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.VolleyError;

public abstract class ConvertingListener<T, K> extends Listener<T> {
    private Listener<K> mForwardingTo;

    public ConvertingListener(Listener<K> forwardingTo) {
        mForwardingTo = forwardingTo;
    }

    @Override
    public final void onSuccessfulResponse(T response) {
        // final, so subclasses change behaviour only through convert.
        ConversionResult<K> result = convert(response);
        if (result.isFailed()) {
            mForwardingTo.onGenericError(result.getError());
            mForwardingTo.onCompleted();
        } else if (!result.isIgnored()) {
            mForwardingTo.onSuccessfulResponse(result.getValue());
            mForwardingTo.onCompleted();
        }
    }

    @Override
    public void onGenericError(VolleyError error) {
        mForwardingTo.onGenericError(error);
        mForwardingTo.onCompleted();
    }

    @Override
    protected void onCompleted() {
        // this is the end, the forwarded listener will supply its own "on completed"
    }

    @Override
    protected boolean onAttException(String errorMessage) {
        // The target's onCompleted runs only when it reports the message as handled. Otherwise
        // false goes back to the caller.
        boolean handled = mForwardingTo.onAttException(errorMessage);
        if (handled) {
            mForwardingTo.onCompleted();
        }
        return handled;
    }

    protected abstract ConversionResult<K> convert(T response);
}
