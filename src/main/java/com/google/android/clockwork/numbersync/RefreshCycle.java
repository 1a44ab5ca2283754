/*
 * Keeps one cached Refreshable object current. It fetches the object through request methods that
 * subclasses supply, and it schedules JobScheduler jobs that refresh or validate the object before
 * it goes stale. Every step that reads or replaces the object runs as an AtomicAction: getting,
 * refreshing, validating, and deleting a replaced backend instance. These actions wait in one
 * queue and run one at a time, and each lets the next start by calling onDone. A job started by
 * the system finds its cycle through a static map keyed by job id. A bundle flag then picks
 * refresh or validation. Network results arrive in RefreshListener, which stores the object,
 * reschedules the next job, notifies callbacks and observers, and closes the bookkeeping entry for
 * the request.
 */
package com.google.android.clockwork.numbersync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.PersistableBundle;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.api.ApiContext;
import com.google.android.clockwork.numbersync.api.CascadeObserver;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.requests.RetriableRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class RefreshCycle<T extends Refreshable> extends ObjectHolder<T> {
    /**
     * Every constructed cycle registers here under its job id, so a job started later can find its
     * owner. A second cycle with the same id replaces the first, and entries are never removed.
     */
    private static final HashMap<Integer, RefreshCycle> sAllCycles = new HashMap<>();

    private final ApiContext mApiContext;
    private final int mJobId;
    /**
     * Boxed so that null can mean no validation is scheduled; scheduleNextAction compares it only
     * when it is non-null.
     */
    private Long mValidateCadenceMillis;
    private boolean mBlocked;
    /**
     * Fraction of the object's duration that passes before the refresh window opens;
     * getRefreshWindowStartPoint shows a worked example.
     */
    private float mRefreshAfterFraction = 0.5f;
    /**
     * Pending actions in order. The head is the one running and stays in the list until its onDone
     * removes it. The list is created on first use.
     */
    private List<AtomicAction> mAtomicActions;
    /**
     * Non-null while a request is in flight, and refreshObject refuses to start a second one
     * during that time. RefreshListener clears it on success and on error, and cancelCurrentAction
     * clears it too.
     */
    private RetriableRequest<T> mRunningRequest;
    /**
     * Set by refreshOnUserAction and cleared when that refresh finishes, on success or error;
     * while it is set, getCachedObjectIfValid returns null.
     */
    private boolean mInvalidated;
    /**
     * One-shot observers: RefreshListener notifies each of them once and then clears the list.
     */
    private List<CascadeObserver> mObservers;
    /**
     * Used when flag bit 1 is clear; refreshes with bit 1 set use mUserRetryScheme, which holds
     * delays of 45, 30 and 30 seconds.
     */
    private long[] mBackgroundRetryScheme = new long[0];
    private long[] mUserRetryScheme = new long[] {
        TimeUnit.SECONDS.toMillis(45),
        TimeUnit.SECONDS.toMillis(30),
        TimeUnit.SECONDS.toMillis(30),
    };
    /**
     * When true, and the current object's preferUpdate returns true, refreshObject uses
     * updateObjectInternal instead of requestObjectInternal.
     */
    private boolean mSupportsUpdate;
    /**
     * When true, a missing object is never fetched by kick or by dependency updates, and
     * scheduleNextAction schedules nothing for it.
     */
    private boolean mOnlyRefreshWhenNotNull;

    public RefreshCycle(ApiContext apiContext, String name, int jobId) {
        super(apiContext.getContext(), name);
        mJobId = jobId;
        mApiContext = apiContext;
        sAllCycles.put(jobId, this);
    }

    /**
     *  If set, a validation (without refreshing) is scheduled this many milliseconds
     *  from scheduling time whenever that comes before the next refresh.
     */
    public void setValidateCadenceMillis(long millis) {
        mValidateCadenceMillis = millis;
    }

    /**
     * Called by RefreshJobService once it is bound. If no cycle owns the job id, the job is
     * finished without a reschedule, so it does not run again.
     */
    public static void notifyJobStarted(final JobParameters params, JobService jobSvc) {
        final RefreshCycle refreshCycle = sAllCycles.get(params.getJobId());
        if (refreshCycle != null) {
            refreshCycle.onActionReady(params, jobSvc);
        } else {
            LogUtil.w("Couldn't find job with id: " + params.getJobId());
            jobSvc.jobFinished(params, false);
        }
    }

    public boolean getIsBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    /**
     * Each cycle schedules under its fixed job id, so this replaces any job already pending for
     * that cycle rather than adding a second one.
     */
    public static void scheduleAll() {
      for(RefreshCycle refreshCycle: sAllCycles.values()) {
        refreshCycle.scheduleNextAction();
      }
    }

    // Gets the latest data from cache; or if currently invalid, refreshes it beforehand.
    public void getObject(final AsyncGetter<T> callback) {
        getObject(callback, 0);
    }

    /**
     * Runs as an atomic action, so the check and any refresh cannot interleave with other actions.
     * A usable cached object goes straight to the callback. Otherwise the object is refreshed with
     * nullAction 1, so a failure that drops the object still schedules another attempt. The wrap
     * call frees the queue when the result arrives.
     */
    public void getObject(final AsyncGetter<T> callback, final int flags) {
        runAtomicAction(new AtomicAction() {
            @Override
            protected void run() {
                T existing = getObject();
                if (existing != null && existing.goodEnoughToUse()) {
                    if (callback != null) {
                      callback.onResult(existing);
                    }
                    onDone();
                } else {
                    refreshObject(wrap(callback), 1, flags, 0);
                }
            }
        });
    }

    @Override
    public void setObject(T object, int flags) {
        setObject(object, flags, 2);
    }

    /**
     * A non-null object always triggers rescheduling. For null, nullAction 2 cancels the pending
     * job and 1 schedules a new one, which runs as soon as possible because there is no object.
     * Any other value, such as 0, leaves the schedule as it is.
     */
    private void setObject(T object, int flags, int nullAction) {
        super.setObject(object, flags);
        if (object != null) {
            scheduleNextAction();
        } else {
            switch (nullAction) {
                case 2:
                    cancelRefresh();
                    break;
                case 1:
                    scheduleNextAction();
                    break;
            }
        }
    }

    public T getCachedObject() {
        return getObject();
    }

    public T getCachedObjectIfValid() {
        // Returns null while a user-requested refresh is still pending, even if an object is
        // cached.
        return mInvalidated ? null : getCachedObject();
    }

    /**
     * A cycle with no object fetches it, unless mOnlyRefreshWhenNotNull is set. A cycle that
     * already has an object does not refresh itself; it only passes the kick on to dependents that
     * are also RefreshCycles, recursing down the dependency graph.
     */
    public void kick(int flags) {
        if (getCachedObject() == null) {
            if (!mOnlyRefreshWhenNotNull) {
                getObject(null, flags);
            }
        } else {
            for (int i = 0; i < mDependents.size(); i++) {
                ObjectHolder depHolder = mDependents.get(i);
                if (depHolder instanceof RefreshCycle) {
                    ((RefreshCycle) depHolder).kick(flags);
                }
            }
        }
    }

    /**
     *  Validates this holder's object as soon as possible.
     */
    public void validateAsync() {
        // Passes null job parameters and service, so the validation steps finish no job.
        onActionReadyDoValidate(null, null);
    }

    public void refreshOnUserAction() {
        mInvalidated = true;
        refreshOnUserActionDelayed(0);
    }

    public void refreshOnUserActionDelayed(long delayMs) {
        // Flags 1 select the user retry scheme, and nullAction 1 schedules another attempt if the
        // object is dropped; delayMs becomes the start delay of the request.
        refreshObjectAtomic(null, 1, 1, delayMs);
    }

    /**
     *  Cancels the request of getting a new object in progress as initiated by this manager. If
     *  none in progress, ignores the call.
     */
    public void cancelCurrentAction() {
        RetriableRequest<T> refresh = mRunningRequest;
        if (refresh != null) {
            // Clearing the field afterwards lets the next refreshObject call start a new request.
            refresh.cancel();
            mRunningRequest = null;
        }
    }

    /**
     *  Adds the specified observer to the list of observers to be notified once
     *  this holder refreshes again.
     */
    public void addObserver(CascadeObserver observer) {
        if (mObservers == null) {
            mObservers = new ArrayList<>();
        }
        mObservers.add(observer);
    }

    /**
     *  Removes the specified observer from the list of observers to be notified once
     *  this holder refreshes again.
     */
    public void removeObserver(CascadeObserver observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
        }
    }

    public void setRefreshAfterFraction(float refreshAfterFraction) {
        mRefreshAfterFraction = refreshAfterFraction;
    }

    public void setSupportsUpdate(boolean supportsUpdate) {
        mSupportsUpdate = supportsUpdate;
    }

    public void setOnlyRefreshWhenNotNull(boolean onlyRefreshWhenNotNull) {
        mOnlyRefreshWhenNotNull = onlyRefreshWhenNotNull;
    }

    /**
     * Five minutes. It is subtracted from the refresh start point, and twice its value (ten
     * minutes) is the width of the job's deadline window.
     */
    protected long getMarginMillis() {
        return 1000 * 60 * 5;
    }

    /**
     * Initial JobScheduler backoff of ten minutes, used when a job finishes and asks to be
     * rescheduled.
     */
    protected long getBackoffMillis() {
        return 1000 * 60 * 10;
    }

    protected int getBackoffPolicy() {
        return JobInfo.BACKOFF_POLICY_EXPONENTIAL;
    }

    /**
     * Subclasses issue the fetch and report through the listener; the fetch is only made while
     * dependencies are met.
     */
    protected abstract void requestObjectInternal(Listener<T> listener);

    /**
     * Only called when mSupportsUpdate is set and the current object prefers an update; the
     * default does nothing.
     */
    protected void updateObjectInternal(Listener<T> listener) {
    }

    /**
     * Reached only from a validation whose dependencies are met and that has a cached object, so
     * cycles that schedule validations override this.
     */
    protected void validateObjectInternal(ValidationCallback<T> callback) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    protected void deleteObjectInternal(T oldOne, Listener listener) {
        // The default deletes nothing and completes at once with a null response.
        listener.onResponse(null);
    }

    protected void onRefreshErrorInternal() {
    }

    protected SemanticError translateErrorInternal(VolleyError error) {
        return SemanticError.fromGenericError(error);
    }

    private void onActionReady(final JobParameters params, final JobService jobSvc) {
        // scheduleNextAction writes this flag; a bundle without it reads false and takes the
        // refresh path.
        if (!params.getExtras().getBoolean("is_validation")) {
            onActionReadyDoRefresh(params, jobSvc);
        } else {
            onActionReadyDoValidate(params, jobSvc);
        }
    }

    // Validates the cached object as an atomic action; the job is finished once the
    // validation outcome is known.
    private void onActionReadyDoValidate(final JobParameters params, final JobService jobSvc) {
        LogUtil.d(
                "RefreshCycle",
                "%s (jobid: %d) is being validated",
                getName(),
                mJobId);

        runAtomicAction(new AtomicAction() {
            @Override
            protected void run() {
                // Nothing to validate. The job is finished without a reschedule, and the queue is
                // freed.
                if (!dependenciesAreMet() || getCachedObject() == null) {
                    LogUtil.d(
                            "RefreshCycle",
                            "%s dependencies are not met, not validating",
                            getName());
                    if (jobSvc != null) {
                        jobSvc.jobFinished(params, false);
                    }
                    onDone();
                } else {
                    // The same id is given to startingRequest and finishedRequest, so every path
                    // out of the validation must close it exactly once.
                    final String needId = "validateObject [" + getName() + "]";
                    mApiContext.getRequestBookkeeper().startingRequest(needId);
                    validateObjectInternal(new ValidationCallback<T>() {
                        @Override
                        public void pleaseRefreshNow() {
                            LogUtil.d("RefreshCycle", "%s wants refresh", getName());
                            // The refresh is queued as a new atomic action behind this one, and
                            // its callback finishes the job. Calling onDone here lets that refresh
                            // run.
                            onActionReadyDoRefresh(params, jobSvc);
                            mApiContext.getRequestBookkeeper().finishedRequest(needId);
                            onDone();
                        }

                        @Override
                        public void everythingIsFine() {
                            LogUtil.d("RefreshCycle", "%s everything was fine", getName());
                            // Replaces the current job with the next refresh or validation before
                            // this job is finished without a reschedule.
                            scheduleNextAction();
                            done(false);
                        }

                        @Override
                        public void updateToThis(T object) {
                            LogUtil.d("RefreshCycle", "%s gave update", getName());
                            // nullAction 2 means a null update cancels the scheduled job; a
                            // non-null update reschedules through setObject.
                            setObject(object, DEFAULT_MODE, 2);
                            done(false);
                        }

                        @Override
                        public void errorPleaseTryAgainLater() {
                            // Finishing with reschedule set lets JobScheduler retry, using the
                            // backoff from getBackoffMillis and getBackoffPolicy.
                            done(true);
                        }

                        private void done(boolean needsReschedule) {
                            if (jobSvc != null) {
                                jobSvc.jobFinished(params, needsReschedule);
                            }
                            mApiContext.getRequestBookkeeper().finishedRequest(needId);
                            onDone();
                        }
                    });
                }
            }
        });
    }

    private void onActionReadyDoRefresh(final JobParameters params, final JobService jobSvc) {
        LogUtil.d("RefreshCycle", "%s (jobid: %d) is being refreshed", getName(), mJobId);
        // A reschedule is requested only when the result is null. That covers a failed request,
        // unmet dependencies and a refresh already running. Flags 0 select the background retry
        // scheme, nullAction 0 keeps the schedule as it is on failure, and the wait time is 0.
        refreshObjectAtomic(new AsyncGetter<T>() {
                @Override
                public void onResult(T result) {
                    if (jobSvc != null) {
                        jobSvc.jobFinished(params, result == null);
                    }
                }
            },
            0,
            0,
            0
        );
    }

    private void refreshObjectAtomic(
            final AsyncGetter<T> callback,
            final int nullAction,
            final int flags,
            final long waitTime
    ) {
        runAtomicAction(new AtomicAction() {
            @Override
            protected void run() {
                // wrap makes delivery of the result also free the atomic queue.
                refreshObject(wrap(callback), nullAction, flags, waitTime);
            }
        });
    }

    private void refreshObject(
            final AsyncGetter<T> callback,
            int nullAction,
            final int flags,
            final long waitTime
    ) {
        // Both early exits deliver null, which through wrap also ends the enclosing atomic action.
        if (!dependenciesAreMet()) {
            LogUtil.d(
                    "RefreshCycle",
                    "%s dependencies not met, not refreshing", getName());
            AsyncGetter.dispatch(callback, null);
            return;
        }

        if (mRunningRequest != null) {
            LogUtil.d(
                    "RefreshCycle",
                    "%s already refreshing, not refreshing", getName());
            AsyncGetter.dispatch(callback, null);
            return;
        }

        String type = "";
        long[] retryScheme;
        // Bit 1 marks a user-initiated refresh. For example, flags 1 pick mUserRetryScheme and
        // give the needId "refreshObject --as user-- [name]".
        if ((flags & 1) != 0) {
            retryScheme = mUserRetryScheme;
            type = "--as user-- ";
        } else {
            retryScheme = mBackgroundRetryScheme;
        }

        final String needId = "refreshObject " + type + "[" + getName() + "]";
        final T current = getObject();
        mApiContext.getRequestBookkeeper().startingRequest(needId);

        final Listener<T> resultListener;
        // Update path: it needs update support, an existing object, and that object's preference
        // for an update.
        if (mSupportsUpdate && current != null && current.preferUpdate()) {
            resultListener =
                    new RefreshListener(flags, callback, nullAction, needId) {
                        @Override
                        public void onGenericError(VolleyError error) {
                            // A 404 on update falls back to a full request with the same needId
                            // and retry scheme and no wait. The bookkeeping entry opened earlier
                            // is still closed only once.
                            if (error.networkResponse != null &&
                                    error.networkResponse.statusCode == 404) {
                                LogUtil.w("Couldn't refresh already deleted object, " +
                                        "trying to re-create it" + getName());
                                startRequestAction(
                                        flags,
                                        callback,
                                        nullAction,
                                        needId,
                                        retryScheme,
                                        0);
                            } else {
                                super.onGenericError(error);
                            }
                        }
                    };

            mRunningRequest = new RetriableRequest<T>(getName(), resultListener, retryScheme) {
                    @Override
                    protected void makeRequest(Listener<T> listener) {
                        // Checked on every attempt, because a retry may run after the dependencies
                        // have changed; the error is built as non-retryable for this case.
                        if (dependenciesAreMet()) {
                            updateObjectInternal(listener);
                        } else {
                            LogUtil.d(
                                "RefreshCycle",
                                "%s dependencies no longer met, aborting", getName());
                            listener.onErrorResponse(new NonRetryableVolleyError(
                                "dependencies invalidated"));
                        }
                    }
                }.start(waitTime);
        } else {
            // Full fetch through requestObjectInternal, used when the update path does not apply.
            startRequestAction(flags, callback, nullAction, needId, retryScheme, waitTime);
        }
    }

    private void startRequestAction(
            final int flags,
            final AsyncGetter<T> callback,
            int nullAction,
            final String needId,
            long[] retryScheme,
            long waitTime
    ) {
        final Listener<T> resultListener =
                new RefreshListener(flags, callback, nullAction, needId);

        // Replaces mRunningRequest, including when called from the 404 fallback inside a running
        // update.
        mRunningRequest = new RetriableRequest<T>(getName(), resultListener, retryScheme) {
            @Override
            protected void makeRequest(Listener<T> listener) {
                if (dependenciesAreMet()) {
                    requestObjectInternal(listener);
                } else {
                    LogUtil.d(
                        "RefreshCycle",
                        "%s dependencies no longer met, aborting",
                        getName());
                    listener.onErrorResponse(new NonRetryableVolleyError(
                        "dependencies invalidated"));
                }
            }
        }.start(waitTime);
    }

    @Override
    protected void onObjectChanged(final T oldOne, T newOne) {
        // A replaced object triggers a delete of the old one only when the new value is a
        // different backend instance. The delete is queued behind the actions already pending, and
        // the queue moves on only when the listener's onCompleted runs.
        if (oldOne != null) {
            if (!sameBackendInstance(oldOne, newOne)) {
                // If we already had an object and it is being changed ...
                runAtomicAction(new AtomicAction() {
                    @Override
                    protected void run() {
                        final String needId = "deleteObject [" + getName() + "]";
                        mApiContext.getRequestBookkeeper().startingRequest(needId);

                        deleteObjectInternal(oldOne, new Listener() {
                                @Override
                                public void onCompleted() {
                                    mApiContext.getRequestBookkeeper().finishedRequest(needId);
                                    onDone();
                                }

                                @Override
                                public void onSuccessfulResponse(Object response) {
                                    LogUtil.d("RefreshCycle", "%s success!", needId);
                                }

                                @Override
                                public void onGenericError(VolleyError error) {
                                    LogUtil.e(needId + " failure!", error);
                                }
                            });
                    }
                });
            }
        }
    }

    @Override
    protected void notifyDependencyUpdated(
            ObjectHolder dependency,
            boolean sameInstanceFromBackend,
            int flags
    ) {
        // Ignored only when all three conditions hold: the dependency kept the same backend
        // instance, this cycle has a value, and the subclass opts in. In every other case
        // getObject is used, which refreshes only if the cached object is missing or no longer
        // usable.
        if (sameInstanceFromBackend &&
                getCachedObject() != null &&
                ignoreSameBackendInstanceUpdatesIfHaveValueFor(dependency)) {
            LogUtil.d(
                    "RefreshCycle",
                    "dependency changed for %s but ignored because same backend instance",
                    getName());
        } else {
            if (mOnlyRefreshWhenNotNull && getObject() == null) {
                LogUtil.d("RefreshCycle", "not refreshing %s, because only wants to refresh when not null", getName());
                return;
            }

            if (dependenciesAreMet()) {
                LogUtil.d(
                        "RefreshCycle",
                        "dependencies are met, refreshing %s",
                        getName());
                getObject(null, flags);
            }
        }
    }

    /**
     * Schedules one job under mJobId. The job is either a refresh at the object's refresh window,
     * or a validation if the validation cadence comes sooner.
     */
    private void scheduleNextAction() {
        if (!dependenciesAreMet()) {
            LogUtil.d(
                    "RefreshCycle",
                    "dependencies are not met, not scheduling refresh (it would be pointless)");
            return;
        }

        T current = getObject();

        if (current == null && mOnlyRefreshWhenNotNull ) {
          LogUtil.d(
            "RefreshCycle",
            "not scheduling refresh, because only wants to be scheduled when not null");
          return;
        }

        // If no object, refresh ASAP; if object, schedule for a later point in time.
        long now = System.currentTimeMillis();
        long startAroundMs = now;
        boolean isValidation = false;
        if (current != null) {
            // The validation cadence replaces the refresh time only if it is earlier, and
            // isValidation records that choice for onActionReady.
            startAroundMs = getRefreshWindowStartPoint(current);
            if (mValidateCadenceMillis != null) {
                long candidate = now + mValidateCadenceMillis;
                if (candidate < startAroundMs) {
                    startAroundMs = candidate;
                    isValidation = true;
                }
            }

            // Refresh sooner rather than later.
            if (startAroundMs < now) {
                // A start point already in the past is clamped to now, so the latency is never
                // negative.
                startAroundMs = now;
            }
        }

        long startAfterMs = startAroundMs - now;
        // For example, with a start three hours away the latency is 10800000 ms and the deadline
        // 11400000 ms. With no object both values are relative to now: latency 0 and deadline
        // 600000 ms.
        long endBeforeMs = startAfterMs + 2 * getMarginMillis();

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("is_validation", isValidation);
        JobInfo job = new JobInfo.Builder(
                mJobId,
                new ComponentName(getContext(), RefreshJobService.class))
                .setMinimumLatency(startAfterMs)
                .setOverrideDeadline(endBeforeMs)
                .setBackoffCriteria(getBackoffMillis(), getBackoffPolicy())
                .setExtras(extras)
                .build();

        JobScheduler js = getContext().getSystemService(JobScheduler.class);
        // JobScheduler replaces any pending job with the same id, so each cycle has at most one
        // scheduled job.
        js.schedule(job);

        LogUtil.d(
                "RefreshCycle",
                 "Scheduled %s for %s between %d and %d from now",
                 isValidation ? "validation" : "refresh",
                 getName(),
                 startAfterMs,
                 endBeforeMs);
    }

    protected long getRefreshWindowStartPoint(T refreshable) {
        // For example, a duration of 24 h and a fraction of 0.5 leave lifeLeft at 12 h. The start
        // point is then expiration minus 12 h minus 5 min, which is about halfway through the
        // object's life.
        long lifeLeft = (long) (refreshable.getDurationMillis()
                * (1f - mRefreshAfterFraction));
        return refreshable.getExpirationMillis() - lifeLeft - getMarginMillis();
    }

    private void cancelRefresh() {
        JobScheduler js = getContext().getSystemService(JobScheduler.class);
        js.cancel(mJobId);
    }

    @Override
    protected boolean dependenciesAreMet() {
        // A blocked cycle counts as having unmet dependencies, so it neither refreshes, validates
        // nor schedules.
        return super.dependenciesAreMet() && !mBlocked;
    }

    // Queues the action; actions run one at a time, each starting after the previous
    // one calls onDone().
    private void runAtomicAction(final AtomicAction action) {
        if (mAtomicActions == null) {
            mAtomicActions = new ArrayList<>();
        }

        LogUtil.d("RefreshCycle", "%s queueing atomic action", getName());
        // An action starts right away only if the queue was empty; otherwise it waits until the
        // earlier actions call onDone.
        mAtomicActions.add(action);
        if (mAtomicActions.size() == 1) {
            runNextPendingAtomicAction();
        }
    }

    private void runNextPendingAtomicAction() {
        if (mAtomicActions.size() == 0) {
            return;
        }

        LogUtil.d("RefreshCycle", "%s running next atomic action", getName());
        // The head is started but not removed; AtomicAction.onDone removes it and starts the next
        // one.
        mAtomicActions.get(0).start();
    }

    private abstract class AtomicAction {
        private boolean mRun;

        public void start() {
            // Guards against starting the same action twice, because the head stays queued while
            // it runs.
            if (mRun) {
                throw new IllegalStateException("Action already run/running");
            }
            mRun = true;
            run();
        }

        protected void onDone() {
            // remove returns false after the first call, so a second onDone does not advance the
            // queue again.
            if (mAtomicActions.remove(this)) {
                LogUtil.d("RefreshCycle", "%s atomic action done", getName());
                runNextPendingAtomicAction();
            }
        }

        protected AsyncGetter<T> wrap(final AsyncGetter<T> other) {
            return new AsyncGetter<T>() {
                @Override
                public void onResult(T result) {
                    // The queue is freed before the caller's callback runs, so any action the
                    // callback queues comes after those already pending.
                    onDone();
                    if (other != null) {
                        other.onResult(result);
                    }
                }
            };
        }

        protected abstract void run();
    }

    /**
     * Finishes a fetch or update request. It clears the running request, stores or drops the
     * object, delivers the result, notifies the one-shot observers, and closes the bookkeeping
     * entry under mNeedId.
     */
    private class RefreshListener extends Listener<T> {

        private final int mFlags;
        private final AsyncGetter<T> mCallback;
        private final int mNullAction;
        private final String mNeedId;

        public RefreshListener(
                final int flags,
                final AsyncGetter<T> callback,
                int nullAction,
                final String needId
        ) {
            mFlags = flags;
            mCallback = callback;
            mNullAction = nullAction;
            mNeedId = needId;
        }

        @Override
        public void onSuccessfulResponse(T response) {
            mInvalidated = false;
            mRunningRequest = null;
            // setObject with a non-null response schedules the next job, and it may queue a delete
            // of a replaced backend instance.
            setObject(response, mFlags);
            AsyncGetter.dispatch(mCallback, response);
            if (mObservers != null) {
                for (int i = 0; i < mObservers.size(); i++) {
                    mObservers.get(i).onObservedSuccess(RefreshCycle.this);
                }
                mObservers.clear();
            }
            mApiContext.getRequestBookkeeper().finishedRequest(mNeedId);
        }

        @Override
        public void onGenericError(VolleyError error) {
            LogUtil.e("Couldn't refresh object " + getName(), error);
            mInvalidated = false;
            mRunningRequest = null;
            // An object that is still usable is kept after a failed refresh. Only an expired one
            // is dropped, and mNullAction then decides the schedule.
            if (getObject() != null && !getObject().goodEnoughToUse()) {
                setObject(null, mFlags, mNullAction);
            }
            AsyncGetter.dispatch(mCallback,  null);
            if (mObservers != null && !mObservers.isEmpty()) {
                for (int i = 0; i < mObservers.size(); i++) {
                    mObservers.get(i).onObservedFailure(
                            RefreshCycle.this,
                            translateErrorInternal(error)
                    );
                }
                mObservers.clear();
            } else {
                // When no observer is waiting, the translated error goes to the state service
                // instead.
                mApiContext.getStateService().onUnhandledGraphError(
                        translateErrorInternal(error));
            }
            onRefreshErrorInternal();
            mApiContext.getRequestBookkeeper().finishedRequest(mNeedId);
        }
    }

    /**
     * Passed to validateObjectInternal; each outcome finishes the validation's bookkeeping and
     * frees the atomic queue.
     */
    public interface ValidationCallback<O> {
        /**
         *  The validation process was unable to run to finish.
         */
        void errorPleaseTryAgainLater();

        /**
         *  The current information is fine, no changes required.
         */
        void everythingIsFine();

        /**
         *  Please ignore the information in the state and refresh the object explicitly
         *  via the usual channels.
         */
        void pleaseRefreshNow();

        /**
         *  Replaces the local object with the given one without doing a full refresh.
         */
        void updateToThis(O newOne);
    }
}
