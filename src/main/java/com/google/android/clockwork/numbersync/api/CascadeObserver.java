/*
 * Coordinates a group of RefreshCycle nodes into one outcome for a SemanticListener. Callers chain
 * kick and watch to build two lists, mKicked (nodes to start) and mObserved (nodes still pending),
 * and then call start once. Each watched node gets this object as an observer and calls back into
 * onObservedSuccess or onObservedFailure. Success is reported when mObserved drains to empty, and
 * failure on the first failing node, after detaching from every node still pending.
 */
package com.google.android.clockwork.numbersync.api;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.RefreshCycle;
import com.google.android.clockwork.numbersync.SemanticError;
import com.google.android.clockwork.numbersync.SemanticListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that listens for success or failure in multiple Refresh Cycles. It kicks a set of
 * them on start and reports success once every watched cycle has succeeded, or failure as soon as
 * one of them fails.
 */
public class CascadeObserver {
    private static final String TAG = "NumberSync";

    public CascadeObserver(SemanticListener callback) {
        mCallback = callback;
    }

    /**
     * Adds the given Refresh Cycle to the list to kick on start and
     * to the list of ones we watch for success/failure in
     */
    public CascadeObserver kick(RefreshCycle node) {
        // Recorded for kicking even if watch skips it below for having a cached value; such a node
        // is still kicked by start when other nodes are pending, but the cascade does not wait for
        // it.
        mKicked.add(node);
        watch(node);
        return this;
    }

    /**
     * Adds the given Refresh Cycle to the list to observe for
     * success/failure.
     * Nothing is observed if the RefreshCycle already has a cached
     * value, since it is already up to date.
     */
    public CascadeObserver watch(RefreshCycle node) {
        if (node.getCachedObject() != null) {
            return this;
        }
        mObserved.add(node);
        node.addObserver(this);
        return this;
    }

    /**
     * Kicks off the state machine by checking if any jobs need to be
     * run and if they do, kick them. If there is no
     * refresh to do then trigger an immediate success callback
     */
    public void start() {
        // With nothing pending, success is reported at once and no node is kicked, not even ones
        // added through kick.
        if (mObserved.size() == 0) {
            mCallback.onSuccess(null);
        } else {
            for (int i = 0; i < mKicked.size(); i++) {
                mKicked.get(i).kick(1);
            }
        }
    }

    /**
     * Callback that is invoked when a job we care about succeeds
     * The job is removed from the list and if the list is empty then
     * we know we have successfully finished all the requests
     */
    public void onObservedSuccess(RefreshCycle request) {
        // remove drops one matching entry, so a node watched twice must report success twice
        // before the list empties.
        mObserved.remove(request);
        if (mObserved.size() == 0) {
            mCallback.onSuccess(null);
        }
    }

    /**
     * Callback that is invoked when a job we care about fails.
     * We need to tear down all the observers and empty all our
     * lists and propogate a failure up the callback chain
     */
    public void onObservedFailure(RefreshCycle request, SemanticError e) {
        LogUtil.d(TAG, "%s failed during cascade", request.getName());
        // Detaches from every remaining node so their later outcomes no longer reach this object;
        // clearing the list afterwards leaves nothing pending when the failure is passed on.
        for (int i = 0; i < mObserved.size(); i++) {
            mObserved.get(i).removeObserver(this);
        }
        mObserved.clear();
        mCallback.onFailure(e);
    }

    private SemanticListener mCallback;
    private List<RefreshCycle> mObserved = new ArrayList<RefreshCycle>();
    private List<RefreshCycle> mKicked = new ArrayList<RefreshCycle>();
}
