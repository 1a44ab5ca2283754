/*
 * Holds one persistable value, mirrors it into a private shared-preferences file under the
 * holder's name, and passes changes along a graph of dependent holders. A holder depends on
 * another by adding a soft or hard Condition, which also registers it in the other holder's
 * mDependents. Every change goes through setObject, which runs in a fixed order: optional
 * rejection, mode adjustment, preference removal when clearing, an "updating" pass over
 * dependents, assignment and save, the onObjectChanged hook, and a final "updated" pass unless
 * blocked. During the "updating" pass a dependent clears itself when its condition is hard or the
 * mode carries MODE_DELETE, so clears cascade depth-first before the source's own value changes.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Abstract class to keep track of objects and handle changing, persisting and
 * sending notifications (for objects, like phones, that can be changed). Also
 * handles dependencies: holders that added a condition on this holder are
 * notified before and after its object changes, and holders with a hard
 * condition on it are cleared so that they don't try to do anything incorrect
 * elsewhere.
 */
public abstract class ObjectHolder<T extends IPersistable> {

    private static final String TAG = "ObjectHolder";

    /** Holders that depend on this one and are notified when it changes */
    protected ArrayList<ObjectHolder> mDependents = new ArrayList<>();

    private final String mName;

    /** The held object, set through setObject */
    private T mObject;

    /**
     * Conditions this holder places on other holders; read by dependenciesAreMet,
     * ignoreSameBackendInstanceUpdatesIfHaveValueFor and isHardDependency.
     */
    private ArrayList<Condition> mConditions = new ArrayList<>();

    /**
     * Suppresses only the final "updated" pass of setObject; the "updating" pass, and any
     * cascading clears it triggers, still run.
     */
    private boolean mDependenciesBlocked;

    private final Context mContext;

    public ObjectHolder(Context context, String name) {
        mContext = context;
        mName = name;
        // A successful load sets mObject directly, without calling onObjectChanged or notifying
        // anyone, so a holder can start with a value.
        tryLoadingFromSharedPrefs();
    }

    /** Creates an empty object to be filled from shared prefs */
    protected abstract T newEmptyObject();

    /** A mode with no flags so notifications are sent normally, persistence, etc */
    public static final int DEFAULT_MODE = 0;

    /** Set this in a mode flag if the upcoming update is a delete */
    public static final int MODE_DELETE = 0x02;

    /**
     * This should modify the mode for special cases.
     */
    protected int modifySetMode(T oldObject, T newObject, int mode) {
        // Whatever this returns is the mode every dependent receives in both notification passes.
        return mode;
    }

    public void clearObject() {
        // DEFAULT_MODE lacks MODE_DELETE, so clearing this way clears hard dependents but leaves
        // soft dependents' values in place.
        setObject(null, DEFAULT_MODE);
    }

    /**
     * Actually set the object in a common way so we can then trigger dependency things, persist
     * the object, and then hook some interesting code in onObjectChanged. Only one function to do
     * the update makes life easier.
     *
     * @param newObject The new Object to set
     * @param mode An int with mode flag for various circumstances
     */
    public void setObject(T newObject, int mode) {
        // A rejected update returns before any preference write, hook or notification.
        if (shouldRejectUpdate(newObject, mObject)) {
            LogUtil.d(TAG, "rejecting update for %s", getName());
            return;
        }
        T oldObject = mObject;
        // Computed from the values before mObject changes; with the default comparison, null to
        // null counts as the same instance.
        boolean sameBackendInstance = sameBackendInstance(oldObject, newObject);

        mode = modifySetMode(oldObject, newObject, mode);

        if (newObject == null && oldObject != null) {
            // Must run before the assignment below, because removeFromSharedPrefs acts on the
            // still-old mObject.
            removeFromSharedPrefs();
        }
        // tell everyone we're updating
        for (int i = 0; i < mDependents.size(); i++) {
            LogUtil.d(TAG, "%s notifyUpdating -> %s", getName(),
                    mDependents.get(i).getName());
            // Dependents still see this holder's old value here; a dependent that clears itself
            // recurses into its own setObject, so the whole subtree is cleared before this holder
            // moves on.
            mDependents.get(i).notifyDependencyUpdating(this, sameBackendInstance, mode);
        }
        // now update the member variable
        mObject = newObject;
        if (newObject != null) {
            // Runs after the assignment because saveToSharedPrefs writes whatever mObject holds.
            saveToSharedPrefs();
        }
        // The hook runs even when dependencies are blocked.
        onObjectChanged(oldObject, newObject);

        // tell everyone that we've updated our object
        if (!mDependenciesBlocked) {
            for (int i = 0; i < mDependents.size(); i++) {
                LogUtil.d(TAG, "%s updated -> %s", getName(), mDependents.get(i).getName());
                mDependents.get(i).notifyDependencyUpdated(this, sameBackendInstance, mode);
            }
        }
    }

    public void addSoftCondition(Condition condition) {
        // The dependency is recorded on the other holder, so that holder's setObject will reach
        // this one.
        condition.getHolder().mDependents.add(this);
        mConditions.add(condition);
    }

    public void addHardCondition(Condition condition) {
        condition.getHolder().mDependents.add(this);
        // This marks the passed Condition object itself, so a single Condition later reused as a
        // soft condition stays hard.
        condition.setHard(true);
        mConditions.add(condition);
    }

    public void setDependenciesBlocked(boolean dependenciesBlocked) {
        mDependenciesBlocked = dependenciesBlocked;
    }

    protected Context getContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    protected T getObject() {
        return mObject;
    }

    /** Fill ObjectHolder from shared prefs */
    protected boolean tryLoadingFromSharedPrefs() {
        LogUtil.d(TAG, "loading from shared prefs %s", getName());
        T newObject = newEmptyObject();

        // When loading fails, mObject keeps its current value, which is null during construction.
        boolean loadingWasSuccessful = newObject.fillFromSharedPrefs(mName,
                mContext.getSharedPreferences("twinningprefs", Context.MODE_PRIVATE));

        if (loadingWasSuccessful) {
            LogUtil.d(TAG, "loaded from shared prefs %s:%s", getName(), newObject);
            mObject = newObject;
        }

        return loadingWasSuccessful;
    }

    protected void saveToSharedPrefs() {
        LogUtil.d(TAG, "Saving to shared prefs: %s", getName());
        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                "twinningprefs", Context.MODE_PRIVATE).edit();

        mObject.saveToSharedPrefs(mName, editor);
        // apply() queues the write to disk in the background and returns without waiting.
        editor.apply();
    }

    protected void removeFromSharedPrefs() {
        LogUtil.d(TAG, "Removing from shared prefs: %s", getName());
        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                "twinningprefs", Context.MODE_PRIVATE).edit();

        mObject.removeFromSharedPrefs(mName, editor);
        editor.apply();
    }

    /**
     * check that all conditions on our dependencies are met
     *
     * @return True if the above is true
     */
    protected boolean dependenciesAreMet() {
        // Stops at the first unmet condition; with no conditions the result is true.
        for (int i = 0; i < mConditions.size(); i++) {
            if (!mConditions.get(i).isMet()) {
                LogUtil.d(
                        TAG, "%s: dependency not met for %s", getName(),
                        mConditions.get(i).getHolder().getName());
                return false;
            }
        }
        return true;
    }

    /**
     * True if there is a condition for the dependency and every such condition ignores updates
     * from the same backend instance while this holder has a value
     */
    protected boolean ignoreSameBackendInstanceUpdatesIfHaveValueFor(
            ObjectHolder dependency) {
        // Example: two conditions for the same holder, one that ignores and one that does not,
        // give false; one or more conditions that all ignore give true; no matching condition
        // gives false.
        boolean dependencyFound = false;
        for (int i = 0; i < mConditions.size(); i++) {
            Condition condition = mConditions.get(i);
            if (condition.isFor(dependency)) {
                if (!condition.getIgnoreSameBackendInstancesIfHaveValue()) {
                    return false;
                } else {
                    dependencyFound = true;
                }
            }
        }
        return dependencyFound;
    }

    /** True if there is a hard condition for the dependency */
    protected boolean isHardDependency(ObjectHolder dependency) {
        // A single hard condition for that holder is enough, even if other conditions for it are
        // soft.
        for (int i = 0; i < mConditions.size(); i++) {
            Condition condition = mConditions.get(i);
            if (condition.isFor(dependency) && condition.isHard()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Compare old object and new object for whether they're actually the same backend instance.
     * By default both must be null, or both IHasResourceUrls with the same resource url.
     */
    protected boolean sameBackendInstance(T oldObject, T newObject) {
        // Examples: two IHasResourceUrl objects with equal URLs give true; one null and one
        // non-null give false; non-null objects without IHasResourceUrl give false even when they
        // are equal.
        if (oldObject == null && newObject == null) {
            return true;
        } else if (oldObject instanceof IHasResourceUrl && newObject instanceof IHasResourceUrl) {
            return TextUtils.equals(((IHasResourceUrl)oldObject).getResourceUrl(),
                    ((IHasResourceUrl)newObject).getResourceUrl());
        }
        return false;
    }

    protected boolean shouldRejectUpdate(T newObject, T oldObject) {
        return false;
    }

    /**
     * This is called when the publisher is about to be changed so that the dependent can clear
     * subscription-specific state and can persist this change
     */
    protected void notifyDependencyUpdating(
            ObjectHolder dependency, boolean sameBackendInstance, int mode) {
        // When this early return applies, nothing below runs, so even a hard or deleting update
        // leaves this holder's value in place.
        if (sameBackendInstance && getObject() != null &&
                ignoreSameBackendInstanceUpdatesIfHaveValueFor(dependency)) {
            LogUtil.d(TAG, "dependency changed for %s but ignored because same backend "
                    + "instance", getName());
            return;
        }

        if (isHardDependency(dependency)) {
            LogUtil.d(TAG, "hard dependency changed for %s", getName());
            // The incoming mode is passed on, so a MODE_DELETE from upstream also clears soft
            // dependents further down.
            setObject(null, mode);
        } else if ((mode & MODE_DELETE) != 0) {
            LogUtil.d(TAG, "soft dependency, but graph is deleting so goodbye %s", getName());
            // A soft dependent is cleared only when the mode carries MODE_DELETE; otherwise it
            // keeps its value.
            setObject(null, mode);
        }
    }

    /**
     * This is called after the objects in the dependency chain have changed, and updates to
     * dependent nodes should be sequenced here
     */
    protected void notifyDependencyUpdated(
            ObjectHolder dependency, boolean sameBackendInstance, int mode) {
    }

    protected void onObjectChanged(T oldObject, T newObject) {
        // no default implementation
    }
}
