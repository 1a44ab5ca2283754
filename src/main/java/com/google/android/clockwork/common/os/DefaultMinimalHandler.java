/*
 * Adapts an Android Handler to MinimalHandler, so each posted Runnable goes to that handler's
 * message queue.
 */
package com.google.android.clockwork.common.os;

import android.os.Handler;

import com.google.common.base.Preconditions;

/** Wraps a Handler in the MinimalHandler interface */
public final class DefaultMinimalHandler implements MinimalHandler {
    private final Handler mHandler;

    public DefaultMinimalHandler(Handler handler) {
        // A null handler is rejected here, so post never needs its own null check.
        mHandler = Preconditions.checkNotNull(handler);
    }

    @Override
    public void post(Runnable r) {
        mHandler.post(r);
    }
}
