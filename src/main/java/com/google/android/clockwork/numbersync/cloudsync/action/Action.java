/*
 * Base class for parcelable units of sync work. Each action keeps its inputs in a Bundle and runs
 * through an ActionContext, which supplies the database task runner, the sender, the preferences
 * and the app context. An action either reports completion through onDone or passes control to a
 * successor through handOffTo. Only the Bundle and the attempt count cross a Parcel; the tag
 * always comes from the subclass constructor. scheduleRetry re-runs failed work by setting a
 * wake-up alarm that broadcasts the given intent to CloudSyncReceiver after a delay that doubles
 * each time. cancelRetry removes such an alarm.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.ApiContext;
import com.google.android.clockwork.numbersync.api.CorrelationTagGenerator;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncReceiver;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncSender;

import java.util.concurrent.TimeUnit;

/**
 * An action that could be executed independently, or as a part of a sequence of actions.
 * {@link Parcelable} interface is implemented to allow this object to be transfered through
 * Intents.
 *
 * Abstraction of an action that can be executed. Instances of subclasses of {@link Action}
 * are supposed to be disposable i.e. created and passed to {@link ActionContext#startAction}.
 *
 */
public abstract class Action implements Parcelable {
  /** Use exponential backoff, starting with 30 seconds. */
  private static final long INITIAL_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

  /** Maximum retry delay, used once 6 attempts have been made. */
  private static final long MAX_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(30);

  /**
   * Keeps the state of current execution path. Usually a subclass of {@link Action} will put the
   * state in {@link Bundle} without leaking the impl details on what parameters are needed to
   * restore that it. The restore should be done in {@link Creator#createFromParcel}.
   */
  protected Bundle mActionParameters;

  /** Provides environment for executing actions. */
  protected ActionContext mActionContext;

  /** Indicates how many times a particular action has been attempted. */
  private int mAttemptCount;

  /** Action tag. */
  private String mTag;

  /**
   * Every action starts with an empty parameter bundle and zero attempts; subclasses put their
   * inputs into the bundle.
   */
  protected Action(String tag) {
    mActionParameters = new Bundle();
    mTag = tag;
  }

  /** Restore an {@link Action} with persisted {@link Intent}. */
  protected Action(String tag, Intent intent) {
    // Only the attempt count is read back from the intent, defaulting to 0, so the parameter
    // bundle starts empty.
    this(tag);
    mAttemptCount = intent.getIntExtra("attempt_count", 0);
  }

  /** Restore an {@link Action} with persisted {@link Parcel}. */
  protected Action(String tag, Parcel in) {
    // Reads must follow the order in writeToParcel, the bundle first and then the attempt count;
    // the tag is not parceled, so each subclass supplies it again.
    mActionParameters = in.readBundle();
    mAttemptCount = in.readInt();
    mTag = tag;
  }

  public String getTag() {
    return mTag;
  }

  /** Helper to start the next action in the sequence. */
  protected void handOffTo(Action nextAction) {
    // The successor is started before this action reports itself done to the context.
    mActionContext.startAction(nextAction);
    onDone();
  }

  public void onDone() {
    mActionContext.onActionDone(this);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(mActionParameters);
    dest.writeInt(mAttemptCount);
  }

  /** Sets the {@link ActionContext} which provides the environment this action runs in. */
  public void setActionContext(ActionContext actionContext) {
    // This must be set before execute, handOffTo, onDone or scheduleRetry, because all of them
    // dereference the context.
    mActionContext = actionContext;
  }

  /**
   * The intent carries the attempt count after this call's increment, so the action it restores
   * waits twice as long before its own retry, and createPendingIntent redirects it to
   * CloudSyncReceiver.
   */
  protected void scheduleRetry(Intent intent) {
    intent.putExtra("attempt_count", mAttemptCount + 1);

    PendingIntent pendingIntent = createPendingIntent(intent);

    final long delayMs;
    if (mAttemptCount < 6) {
      // The delay doubles with each attempt: attempt 0 gives 30 s, attempt 1 gives 60 s and
      // attempt 5 gives 960 s (16 min); from attempt 6 on it stays at 30 min, which also keeps the
      // shift small.
      delayMs = INITIAL_RETRY_DELAY_MS * (1L << mAttemptCount);
    } else {
      delayMs = MAX_RETRY_DELAY_MS;
    }

    Context context = mActionContext.getApplicationContext();
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP fires at a wall-clock time and wakes the device if it is asleep.
    alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);

    LogUtil.d(mTag, "Retrying action in %d ms, %d attempts",
        delayMs, mAttemptCount);

    // The count goes up only after the alarm is set, so the next call on this same instance uses
    // the next doubling.
    mAttemptCount++;
  }

  protected void cancelRetry(String retryAction) {
    // In case this is a retry, the associated retry alarm has to be cancelled.
    Context context = mActionContext.getApplicationContext();
    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The lookup intent uses retryAction as its action and is built through the same helper, so it
    // targets a retry that was scheduled with an intent carrying that action.
    alarmMgr.cancel(createPendingIntent(new Intent(retryAction)));
  }

  private PendingIntent createPendingIntent(Intent intent) {
    Context context = mActionContext.getApplicationContext();

    // Every retry goes to the same receiver with request code 0, so pending intents differ only by
    // intent contents; FLAG_CANCEL_CURRENT drops any matching earlier one so the new extras, such
    // as the attempt count, take effect.
    intent.setClass(context, CloudSyncReceiver.class);
    // Mark the intent as a self security intent.
    CloudSyncIntents.addSelfSecurityIntent(intent, context);
    return PendingIntent.getBroadcast(
        context, 0 /* requestCode */, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  public abstract void execute();

  public interface ActionContext {

    /**
     * Callback from parent {@link Action} context when one of it's child action is done. This can
     * be used to save current state of execution.
     */
    void onActionDone(Action action);

    /** Start the next action. */
    void startAction(Action action);

    /** Execute db query. */
    void executeDatabaseTask(Action action, DatabaseAccessTask task);

    ApiContext getApiContext();

    CloudSyncSender getCloudSyncSender();

    Context getApplicationContext();

    void addPendingSendIntent(
        String outgoingNumberSyncId, PendingIntent sentIntent, boolean sendSMS);

    PendingIntent getPendingSendIntent(String outgoingNumberSyncId, boolean sendSMS);

    boolean isSending();

    void setSending(boolean sending);

    CorrelationTagGenerator getCorrelationTagGenerator();
  }
}
