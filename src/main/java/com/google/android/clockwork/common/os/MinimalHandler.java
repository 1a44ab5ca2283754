/*
 * A narrow interface for code that only needs to post Runnables.
 */
package com.google.android.clockwork.common.os;

/** Simplified Handler interface, just for posting runnables */
public interface MinimalHandler {
    void post(Runnable r);
}
