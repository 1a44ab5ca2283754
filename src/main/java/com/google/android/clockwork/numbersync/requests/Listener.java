/*
 * Turns Volley's separate success and error callbacks into one result flow for callers. onResponse
 * and onErrorResponse are final, so subclasses cannot change the routing. A success goes to
 * onSuccessfulResponse. An error is first offered to onAttException when
 * SemanticError.parseAttException finds a message in it, and otherwise falls to onGenericError.
 * Both paths end with onCompleted, so common cleanup can live there.
 */
package com.google.android.clockwork.numbersync.requests;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.SemanticError;

/**
 * Listeners used to dispatch request results to the caller. The caller must implement all the
 * listening methods.
 */
public abstract class Listener<T> implements Response.Listener<T>, Response.ErrorListener {

    /**
     * Reacts on a successful request response.
     * @param response The response of the server.
     */
    protected abstract void onSuccessfulResponse(T response);

    /**
     * Reacts on a generic error response. This method is only called if:
     * 1. error is not one of the exception failures (see {@link #dispatchExceptions(VolleyError)}).
     * 2. the caller does not react on the error while processing it in
     *      {@link #onAttException(String)}.
     * {@link #onCompleted()} will be called after this method returns.
     * @param error The error.
     */
    protected void onGenericError(VolleyError error) {
        // Default implementation does nothing.
    }

    /**
     * Checks and reacts on an ATT exception.
     * @param exceptionMessage The exception message.
     * @return whether the caller reacted on this failure.
     */
    protected boolean onAttException(String exceptionMessage) {
        // Default implementation does not handle the error.
        return false;
    }

    /**
     * Invoked after a response or an error has been handled. A caller can implement this method
     * to perform a single operation after a request completed instead of implementing it in the
     * above methods.
     */
    protected void onCompleted() {
        // Default implementation does nothing.
    }

    @Override
    public final void onResponse(T response) {
        onSuccessfulResponse(response);
        onCompleted();
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // onGenericError is skipped only when the error carries an ATT message and onAttException
        // returns true for it.
        if (!dispatchExceptions(error)) {
            onGenericError(error);
        }

        onCompleted();
    }

    private boolean dispatchExceptions(VolleyError volleyError) {
        // A null result means no ATT exception message was found, so no subclass hook is asked and
        // the error is treated as generic.
        String exceptionMessage = SemanticError.parseAttException(volleyError);
        if (exceptionMessage != null) {
            return onAttException(exceptionMessage);
        }

        return false;
    }
}
