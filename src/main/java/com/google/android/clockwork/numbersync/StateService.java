/*
 * Runs the twinning lifecycle on the watch. It reacts to boot, SIM, voice service-state, WAP push
 * and alarm intents. It creates, switches and deletes the relationship through the twinning API
 * held in mApiContext. It reports results to one bound UI listener via announceState, and to other
 * parts through CloudSyncSender and a system broadcast. Each asynchronous job is wrapped in
 * startingRequest and finishedRequest, which count it on mHandler and hold a partial wake lock;
 * cloud sync Actions close that wrapper through onActionDone. onCreate builds the request queue,
 * ApiContext, handler and senders that every other method relies on, so it must run first.
 */
package com.google.android.clockwork.numbersync;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.EventLog;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.api.ApiContext;
import com.google.android.clockwork.numbersync.api.CorrelationTagGenerator;
import com.google.android.clockwork.numbersync.api.Relationship;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncReceiver;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncSender;
import com.google.android.clockwork.numbersync.cloudsync.action.Action;
import com.google.android.clockwork.numbersync.cloudsync.action.ChangeHistoryLengthAction;
import com.google.android.clockwork.numbersync.cloudsync.action.ClearDataAction;
import com.google.android.clockwork.numbersync.cloudsync.action.DatabaseAccessTask;
import com.google.android.clockwork.numbersync.cloudsync.action.ProcessNotificationsAction;
import com.google.android.clockwork.numbersync.cloudsync.action.ProcessPendingMessageAction;
import com.google.android.clockwork.numbersync.cloudsync.action.SearchAction;
import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.requests.CellularRequestQueue;
import com.google.android.clockwork.numbersync.requests.HttpUrlConnectionWrapper;
import com.google.android.clockwork.numbersync.requests.Listener;
import com.google.android.clockwork.numbersync.ui.OpenOnPhoneActivity;
import com.google.android.clockwork.numbersync.ui.SetupFlowActivity;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Service that implements the actual business logic of twinning (the UI should do nothing of its own
 * initiative, but rather mirror the state of this object. All changes should be requested through
 * it).
 */
public class StateService extends Service implements Action.ActionContext, IRequestBookkeeper {
  private static final String TAG = "StateService";

  /**
   * Five minutes. Every addPendingSendIntent moves the clear-pending-sends alarm to this far past
   * the current time, so it fires five minutes after the most recently registered send.
   */
  private static final long SEND_MESSAGE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

  /**
   * Minimum gap between subscription checks set off by the voice service state turning 0. A second
   * attach within fifteen minutes of the last recorded check is only logged.
   */
  private static final long NETWORK_ATTACH_DEBOUNCE_MS = TimeUnit.MINUTES.toMillis(15);

  // Actions
  private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
  /**
   * Handled exactly like boot completed in onStartCommand. It is also the filter for the temporary
   * receiver registered while the SIM has not settled.
   */
  private static final String ACTION_SIM_STATE_CHANGED =
      "android.intent.action.SIM_STATE_CHANGED";
  /**
   * Public so that intent builders can use it. getStartActionIntent sets it, and onStartCommand
   * then reads the "action" parcelable extra and runs it.
   */
  public static final String ACTION_START_CLOUD_SYNC = "start_cloud_sync_action";
  /**
   * Action of the alarm set by scheduleOagReminder. When it arrives, onStartCommand calls
   * postOagReminder directly.
   */
  private static final String ACTION_POST_OAG_REMINDER = "post_oag_reminder";
  private static final String ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE";
  private static final String ACTION_WAP_PUSH_RECEIVED =
      "android.provider.Telephony.WAP_PUSH_RECEIVED";
  /**
   * Action of the timeout alarm built by createPendingSendsIntent. When it arrives, both
   * pending-send maps are flushed and the handler re-checks for idleness.
   */
  private static final String ACTION_CLEAR_PENDING_SENDS = "clear_pending_sends";

  // Message codes
  private static final int MSG_VIEWER_CONNECTED = 0;
  private static final int MSG_VIEWER_DISCONNECTED = 1;
  private static final int MSG_REQUEST_BEGIN = 2;
  private static final int MSG_REQUEST_COMPLETE = 3;
  private static final int MSG_ALL_PENDING_WORK_DONE = 4;

  /** State of the twinning relationship as shown to the UI. */
  public enum RelationshipState {
    /** We don't know what the current state is, and are currently refreshing from the server. */
    INITIAL_FETCH,

    /**
     * Announced after a successful twinning-on cascade and after twinning off. It is also the
     * fallback after a failed status update, deletion or cascade, with the error handed to the
     * listener.
     */
    ACTIVATED,

    /**
     * Within this class only onCreate announces it, when no relationship is cached.
     * getRelationshipState also reports it whenever nothing is cached, unless mState is
     * INITIAL_FETCH.
     */
    DEACTIVATED,

    ERROR,

    /** The user has just instructed us to change the relationship's state, we are awaiting. */
    CHANGING,

    /** The user is in the process of deleting the relationship. */
    DELETING,
  }

  /** How long the OAG activation code lasts, in milliseconds. */
  private static final long CODE_DURATION_MS = TimeUnit.MINUTES.toMillis(15);

  /** How long after the first boot with an AT&T SIM the OAG reminder notification is posted. */
  private static final long OAG_REMINDER_DELAY_MS = TimeUnit.DAYS.toMillis(1);

  // Returns an Intent that starts the given action in this service.
  public static Intent getStartActionIntent(Context context, Action action) {
    // The Action travels as a parcelable extra under the key "action". onStartCommand reads it
    // back and passes it to startAction, which opens a request wrapper for it.
    Intent intent = new Intent(context, StateService.class);
    intent.setAction(ACTION_START_CLOUD_SYNC);
    intent.putExtra("action", action);
    return intent;
  }

  /**
   * Returned from every onBind. Through it, in-process clients reach this instance to call
   * setUpdateListener and the request methods.
   */
  private final IBinder mBinder = new LocalBinder();

  /**
   * Changed only on mHandler's thread, by the viewer messages. Together with mOutstandingRequests
   * and the two pending-send maps, it decides whether the service counts as idle.
   */
  private boolean mHasClients;
  /**
   * Raised on MSG_REQUEST_BEGIN and lowered on MSG_REQUEST_COMPLETE. Every startingRequest
   * therefore needs exactly one matching finishedRequest, or the count never returns to zero.
   */
  private int mOutstandingRequests;
  /**
   * The last state given to announceState. getRelationshipState reads it, but reports DEACTIVATED
   * instead when no relationship is cached.
   */
  private RelationshipState mState;
  /**
   * True from the start of onTwinningOn until its cascade reports success or failure. While it is
   * set, refreshFromServerIfPossible returns without refreshing.
   */
  private boolean mPendingActivation;
  private Handler mHandler;
  private ApiContext mApiContext;
  private CloudSyncSender mCloudSyncSender;
  /**
   * Acquired once per startingRequest and released once per finishedRequest. Wake locks are
   * reference counted by default, so it stays held while any wrapped request is still open.
   */
  private PowerManager.WakeLock mNetworkWakeLock;
  private WapPushHandler mWapPushHandler;
  private CorrelationTagGenerator mCorrelationTagGenerator;

  /**
   * getService returns the service object itself, so this binder only works for clients in the
   * same process.
   */
  public class LocalBinder extends Binder {
    public StateService getService() {
      return StateService.this;
    }
  }

  /**
   * The single UI listener, cleared in onUnbind. While it is set, onUnhandledGraphError leaves
   * errors to the UI instead of posting a notification.
   */
  private UpdateListener mListener;

  /**
   * Listener for state changes. error is non-null for certain specific errors, and may lack a
   * message, in which case the UI should usually default to a generic message.
   */
  public interface UpdateListener {
    /**
     * error is null for plain announcements, such as CHANGING, a successful ACTIVATED or the state
     * set in onCreate.
     */
    void onUpdated(SemanticError error);
  }

  /**
   * Exposed to Actions through isSending and setSending; this class never changes it itself.
   */
  private boolean mSending; // Whether a send is currently in progress.
  /**
   * Maps each outgoing number-sync id to the PendingIntent of its send, one map for MMS and one
   * for SMS. addPendingSendIntent fills them; getPendingSendIntent removes one entry;
   * clearPendingSends drains them all.
   */
  private Map<String, PendingIntent> mPendingSendMMSIntent = new ConcurrentHashMap<>();
  private Map<String, PendingIntent> mPendingSendSMSIntent = new ConcurrentHashMap<>();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With no action there is nothing to dispatch. START_NOT_STICKY is returned on every path, so
    // the system does not restart the service with a null intent after killing it.
    if (intent == null || intent.getAction() == null) {
      return START_NOT_STICKY;
    }

    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();

    String action = intent.getAction();
    // Each branch that came through a wakeful receiver completes that receiver's intent after its
    // work, which releases the receiver's wake lock. The two alarm actions come straight from
    // AlarmManager and have nothing to complete.
    if (action.equals(ACTION_BOOT_COMPLETED) || action.equals(ACTION_SIM_STATE_CHANGED)) {
      bootCompletedCheckForSimLoaded();
      OperatorCheckReceiver.completeWakefulIntent(intent);
    } else if (action.equals(ACTION_START_CLOUD_SYNC)) {
      // The Action placed by getStartActionIntent. startAction opens a wrapper that the action
      // closes through onActionDone.
      Action syncAction = intent.getParcelableExtra("action");
      startAction(syncAction);
      CloudSyncReceiver.completeWakefulIntent(intent);
    } else if (action.equals(ACTION_POST_OAG_REMINDER)) {
      postOagReminder();
    } else if (action.equals(ACTION_SERVICE_STATE)) {
      // Only a change into state 0 from a different stored state does any work. For example,
      // stored 1 and incoming 0 triggers the check; stored 0 and incoming 0 does not.
      int oldState = generalPreferences.getServiceState();
      // Default is 1 (out of service) when the extra is missing.
      Bundle extras = intent.getExtras();
      int newState = extras.getInt("voiceRegState", 1);
      if (newState == 0 && oldState != newState) {
        long now = System.currentTimeMillis();
        long last = generalPreferences.getLastNetworkAttachCheck();
        // With the last check at T, an attach at T+10 min is only logged. An attach at T+15 min or
        // later runs checkSubscriptions and stores the new time.
        if (now >= last + NETWORK_ATTACH_DEBOUNCE_MS) {
          // Changed to in service. Check if we've become subscribed.
          mApiContext.getRefreshables().checkSubscriptions();
          generalPreferences.setLastNetworkAttachCheck(now);
        } else {
          LogUtil.d(TAG, "Debouncing network attach, done too recently");
        }
      }
      LogUtil.d(TAG, "Got service state: %s", newState);
      // Stored on every broadcast, including debounced ones, so the next comparison is always
      // against the latest state.
      generalPreferences.setServiceState(newState);
      TrampolineReceiver.completeWakefulIntent(intent); // Done with the WakefulReceiver.
    } else if (action.equals(ACTION_WAP_PUSH_RECEIVED)) {
      // Handled synchronously before the wakeful intent is completed, so the receiver's wake lock
      // covers the handler's synchronous work.
      mWapPushHandler.handle(intent);
      TrampolineReceiver.completeWakefulIntent(intent); // Done with the WakefulReceiver.
    } else if (action.equals(ACTION_CLEAR_PENDING_SENDS)) {
      LogUtil.d(TAG, "Clear pending sends");
      clearPendingSends();
      // After the flush the maps are empty, so the handler re-checks whether anything is left to
      // do.
      mHandler.sendEmptyMessage(MSG_ALL_PENDING_WORK_DONE);
    }

    return START_NOT_STICKY;
  }

  private OperatorCheckReceiver mSimChangeReceiver;

  /**
   * Guarded by the null check, so it can be called both after the SIM settles and from onDestroy
   * without unregistering twice.
   */
  private void unregisterSimChangeReceiver() {
    if (mSimChangeReceiver != null) {
      unregisterReceiver(mSimChangeReceiver);
      mSimChangeReceiver = null;
    }
  }

  // Enables or disables the UI for the current SIM and, once the SIM is settled, starts up or
  // deactivates twinning.
  private void bootCompletedCheckForSimLoaded() {
    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();
    if (generalPreferences.isFirstRefresh()) {
      // Initial boot: report twinning as unavailable.
      mCloudSyncSender.sendTwinningUnavailable();
      generalPreferences.setFirstRefresh(false);
    }

    // Forced to false when the companion is known not to match. Everything below then treats that
    // case like a non-matching SIM, including disabling the components.
    boolean isATTSim = Utils.attSimInserted(this);
    if (Utils.companionKnownToNotBeAtt(this)) {
      // If we know our companion is not AT&T, never try to do anything twinning related.
      isATTSim = false;
    }

    // Show or hide the numbersync components depending on the SIM.
    int newState = isATTSim? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    // The three components are switched before the SIM-settled check, so the UI follows the
    // current SIM reading even while waiting. DONT_KILL_APP keeps this process running across the
    // change.
    getPackageManager().setComponentEnabledSetting(
        new ComponentName(this, ManagementActivity.class), newState,
        PackageManager.DONT_KILL_APP);

    getPackageManager().setComponentEnabledSetting(
        new ComponentName(this, SetupFlowActivity.class), newState,
        PackageManager.DONT_KILL_APP);

    getPackageManager().setComponentEnabledSetting(
        new ComponentName(this, TrampolineReceiver.class), newState,
        PackageManager.DONT_KILL_APP);

    // While the SIM is still changing, a runtime receiver for SIM state changes is registered, at
    // most once because of the null check. Nothing below runs until a later call finds the SIM
    // settled.
    if (!Utils.simInFinalRestingPlace(this)) {
      // Wait for further SIM state changes.
      if (mSimChangeReceiver == null) {
        mSimChangeReceiver = new OperatorCheckReceiver();
        registerReceiver(mSimChangeReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
      }
      return;
    }
    unregisterSimChangeReceiver();
    // If this is not an AT&T sim then gracefully handle this by deactivating any twinning
    if (!isATTSim) {
      LogUtil.d(TAG, "Not an AT&T SIM");
      // Deletes any cached relationship on the server and reports twinning as unavailable rather
      // than deactivated.
      ensureDeactivation(false /* was att sim */);
      return;
    }
    // On the first boot with an AT&T SIM, drop any possible network relationship if no
    // relationship is cached.
    if (generalPreferences.isFirstBootWithATTSim()) {
      if (mApiContext.getRefreshables().getRelationship().getCachedObject() == null) {
        mApiContext.getRefreshables().deletePossibleNetworkRelationship();
      }
      // Cleared whether or not a delete was issued, so this check runs on only one boot.
      generalPreferences.setFirstBootWithATTSim(false);
    }
    LogUtil.d(TAG, "boot completed and AT&T sim loaded, starting up");
    // From here the SIM matches and has settled. Refresh cycles are scheduled, subscriptions are
    // checked, and each periodic action is started through startAction, which opens one wrapper
    // apiece.
    RefreshCycle.scheduleAll();
    mApiContext.getRefreshables().checkSubscriptions();

    int initialSyncStatus = generalPreferences.getInitialSyncStatus();
    if (initialSyncStatus == 2 || initialSyncStatus == 3) {
      // Finish up the initial (interrupted) sync if it was incomplete. Status 3 means a page was
      // outstanding when the process ended, with no cursor kept, so that sync starts over.
      startAction(new SearchAction(initialSyncStatus == 3));
    }

    // Kick off other asynchronous but periodic work.
    startAction(new ProcessPendingMessageAction(true));
    startAction(new ChangeHistoryLengthAction(generalPreferences.getHistoryLengthDays()));
    startAction(new ProcessNotificationsAction(true));

    // Make sure we are only tracking the current SIM: deactivate if the subscriber changed.
    TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
    // Needs READ_PHONE_STATE, and is skipped without it. A null stored id also skips it;
    // createRelationship sets that id and onTwinningDeactivated clears it. Any mismatch with the
    // current subscriber clears the stored id and deactivates.
    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        == PackageManager.PERMISSION_GRANTED) {
      String lastSubscriberId = generalPreferences.getSubscriberId();
      if (lastSubscriberId != null && !lastSubscriberId.equals(telephonyManager.getSubscriberId())) {
        LogUtil.d(TAG, "sim changed, initiating deactivation");
        generalPreferences.setSubscriberId(null);
        ensureDeactivation(true /* was att sim */);
      }
    }

    // Possibly schedule the activation reminder.
    scheduleOagReminder();
  }

  /**
   * Deletes the cached relationship, if there is one, inside a request wrapper closed in the
   * listener's onCompleted. The companion is told deactivated or unavailable at once, without
   * waiting for the delete, and is told even when nothing is cached.
   */
  private void ensureDeactivation(boolean wasAttSim) {
    if (mApiContext.getRefreshables().getRelationship().getCachedObject() != null) {
      startingRequest("requestDeactivationPrevious");
      mApiContext.getTwinningApi().deleteRelationship(
          getRelationship(),
          new Listener() {
            @Override
            public void onCompleted() {
              // Also make sure our cache is up-to-date.
              mApiContext.getRefreshables().clearData(true);
              // A broadcast without a relationship carries no extras, which marks twinning as
              // gone.
              sendTwinningBroadcast(null);
              finishedRequest("requestDeactivationPrevious");
            }

            @Override
            public void onSuccessfulResponse(Object parsedResponse) {
              LogUtil.d(TAG, "Successfully deleted relationship for previous SIM");
            }

            @Override
            public void onGenericError(VolleyError error) {
              LogUtil.e("Error deleting relationship for previous SIM", error);
              // Stops the relationship refreshable's current action, so a failed delete does not
              // leave it waiting.
              mApiContext.getRefreshables().getRelationship().cancelCurrentAction();
            }
          });
    }
    if (wasAttSim) {
      mCloudSyncSender.sendTwinningDeactivated();
    } else {
      mCloudSyncSender.sendTwinningUnavailable();
    }
  }

  @Override
  public void onCreate() {
    mNetworkWakeLock =
        getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "numbersync-network");

    // A Volley queue with a 1 MiB disk cache in the app cache directory. Every HTTP connection is
    // wrapped in HttpUrlConnectionWrapper before Volley reads from it.
    RequestQueue requestQueue =
        new RequestQueue(
            new DiskBasedCache(getCacheDir(), 1024 * 1024),
            new BasicNetwork(new HurlStack() {
              @Override
              protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // Wrap HttpUrlConnection connection to allow overriding POST returnCode
                return new HttpUrlConnectionWrapper(connection);
              }
            }));

    // Volley dispatches nothing until start is called; onDestroy stops the queue again.
    requestQueue.start();
    mApiContext = new ApiContext(this, new CellularRequestQueue(this), requestQueue, this);

    // The helper is static, so it is created once per process and shared by later instances of
    // this service. executeDatabaseTask reads it.
    if (sDatabaseHelper == null) {
      sDatabaseHelper = new NumberSyncDatabaseHelper(getApplicationContext());
    }

    mCloudSyncSender = new CloudSyncSender(this);
    mWapPushHandler = new WapPushHandler(this);
    // Created without a Looper argument, so it uses the looper of the thread running onCreate, the
    // main thread. Changes to the counter and the client flag are therefore serialized there.
    mHandler =
        new Handler() {
          @Override
          public void handleMessage(Message msg) {
            LogUtil.d(TAG, "got message: %d", msg.what);
            switch (msg.what) {
              case MSG_VIEWER_CONNECTED:
                mHasClients = true;
                break;
              case MSG_VIEWER_DISCONNECTED:
                mHasClients = false;
                stopSelfIfNothingLeft();
                break;
              case MSG_REQUEST_BEGIN:
                mOutstandingRequests++;
                break;
              case MSG_REQUEST_COMPLETE:
                mOutstandingRequests--;
                stopSelfIfNothingLeft();
                break;
              case MSG_ALL_PENDING_WORK_DONE:
                stopSelfIfNothingLeft();
                break;
            }
          }

          // Idle means no open wrappers, no bound client and both pending-send maps empty.
          private void stopSelfIfNothingLeft() {
            if (mOutstandingRequests == 0
                && !mHasClients
                && mPendingSendMMSIntent.isEmpty()
                && mPendingSendSMSIntent.isEmpty()) {
              // The service does not actually stop itself; this is only logged.
              LogUtil.d(TAG, "would have stopped self, but have no self control");
            }
          }
        };
    mCorrelationTagGenerator = new CorrelationTagGenerator();
    // Do an initial lookup to see the relationship state until we get something real.
    announceState(
        getRelationship() != null
            ? RelationshipState.ACTIVATED
            : RelationshipState.DEACTIVATED,
        null);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Sent through the handler rather than set directly, so it stays ordered with the request
    // messages.
    mHandler.sendEmptyMessage(MSG_VIEWER_CONNECTED);
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // The listener is dropped first, so announceState and onUnhandledGraphError stop calling a UI
    // that has gone. Returning false means onRebind is not called for later binds.
    mListener = null;
    mHandler.sendEmptyMessage(MSG_VIEWER_DISCONNECTED);
    return false;
  }

  @Override
  public void onDestroy() {
    // The queue stops first so no new responses arrive. Pending sends are then flushed through
    // CloudSyncSender, as when the timeout alarm fires, and the SIM receiver is removed.
    mApiContext.getRequestQueue().stop();
    clearPendingSends();
    unregisterSimChangeReceiver();
    super.onDestroy();
  }

  /**
   * Register the listener to update when the state changes.
   */
  public void setUpdateListener(UpdateListener listener) {
    mListener = listener;
  }

  public RelationshipState getRelationshipState() {
    // During INITIAL_FETCH, or while a relationship is cached, mState is returned as it is.
    // Otherwise DEACTIVATED wins: for example, mState CHANGING with no cached relationship reports
    // DEACTIVATED.
    if (mState == RelationshipState.INITIAL_FETCH || getRelationship() != null) {
      return mState;
    }
    return RelationshipState.DEACTIVATED;
  }

  public Relationship getRelationship() {
    // Reads only the refreshables' cache and never goes to the network, so the result is null
    // until a relationship has been cached.
    return mApiContext.getRefreshables().getCachedRelationship();
  }

  public GeneralPreferences getGeneralPreferences() {
    return mApiContext.getGeneralPreferences();
  }

  /**
   * Check in with the server for the latest relationship state, unless an activation is pending.
   */
  public void refreshFromServerIfPossible() {
    // Skipped while an activation is pending, because onTwinningOn's cascade is already loading
    // fresh state.
    if (mPendingActivation) {
      LogUtil.w("Currently turning on relationship, ignoring request relationship");
      return;
    }
    mApiContext.getRefreshables().getRelationship().validateAsync();
  }

  /**
   * Fetch an activation code from the server by creating a relationship.
   */
  public void fetchActivationCode(final SemanticListener<ActivationCode> callback) {
    // Opens a request wrapper under this tag. Each handled outcome closes it with the same tag:
    // cascade failure here, or success or error in handleActivationCode*.
    startingRequest("fetchAndPostActivationCode");
    // Event log tag for fetching an activation code.
    EventLog.writeEvent(1006000);

    // Make sure the twinning token is unblocked before doing the cascade.
    mApiContext.getRefreshables().getTwinningToken().setBlocked(false);
    // The preactivation cascade must succeed before a relationship is created. On failure, the
    // callback gets the cascade's own error.
    mApiContext.getRefreshables().doPreactivationCascade(new SemanticListener() {
      @Override
      public void onSuccess(Object details) {
        createRelationship(callback, "fetchAndPostActivationCode");
      }

      @Override
      public void onFailure(SemanticError error) {
        callback.onFailure(error);
        finishedRequest("fetchAndPostActivationCode");
      }
    });
  }

  /**
   * Stores the current subscriber id before creating the relationship, so a later boot check can
   * detect a SIM change against it.
   */
  private void createRelationship(final SemanticListener<ActivationCode> callback, final String tag) {
    TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
    mApiContext.getGeneralPreferences().setSubscriberId(telephonyManager.getSubscriberId());
    mApiContext
        .getTwinningApi()
        .createRelationship(
            new Listener<Relationship>() {
              @Override
              public void onSuccessfulResponse(Relationship response) {
                // A newly created relationship always gets a fresh stored code.
                handleActivationCodeSuccess(true, callback, response, tag);
              }

              @Override
              public void onGenericError(VolleyError error) {
                handleActivationCodeError(callback, error, tag);
              }

              // Returning true marks the error code as handled here; any code not listed returns
              // false and is not handled here. The first branch does a second server call whose
              // result goes through the same success and error helpers, so the wrapper still
              // closes once.
              @Override
              protected boolean onAttException(String errorCode) {
                LogUtil.e("AT&T exception getting activation code:" + errorCode);
                if (errorCode.equals("SVC9100") || errorCode.equals("POL9119")) {
                  // Fetch the existing relationship to get its activation code.
                  LogUtil.d(TAG, "pulling code from the get relationship call");
                  mApiContext
                      .getTwinningApi()
                      .requestRelationship(
                          new Listener<Relationship>() {
                            @Override
                            public void onSuccessfulResponse(Relationship response) {
                              // A null relationship from the re-fetch is turned into an error, so
                              // the callback never gets a code built from nothing.
                              if (response != null) {
                                // Reuse the stored code if it still matches and has not expired.
                                handleActivationCodeSuccess(
                                    false, callback, response, tag);
                              } else {
                                handleActivationCodeError(
                                    callback, new VolleyError("Missing relationship"), tag);
                              }
                            }

                            @Override
                            public void onGenericError(VolleyError error) {
                              handleActivationCodeError(callback, error, tag);
                            }
                          });
                } else if (errorCode.equals("SVC9101")) {
                  // Treat as a twinning notification and re-fetch the relationship.
                  onTwinningNotification();
                  // onTwinningNotification opens and closes its own wrapper; this call closes the
                  // one opened by fetchActivationCode.
                  finishedRequest(tag);
                } else {
                  return false;
                }
                return true;
              }
            });
  }

  /**
   * Keeps the stored code only when it exists, has not expired, equals the server's code, and
   * shouldBroadcastNewCode is false. Otherwise it stores a new code that expires fifteen minutes
   * from now.
   */
  private void handleActivationCodeSuccess(final boolean shouldBroadcastNewCode,
      final SemanticListener<ActivationCode> callback, Relationship response, String tag) {
    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();
    ActivationCode code = generalPreferences.getLastActivationCode();

    if (code == null || code.isExpired() || shouldBroadcastNewCode
        || !code.getValue().equals(response.getActivationCode())) {
      // For example, a re-fetched relationship whose code equals an unexpired stored one keeps its
      // original expiry. A newly created relationship always gets the current time plus
      // CODE_DURATION_MS.
      code =
          new ActivationCode(
              response.getActivationCode(), System.currentTimeMillis() + CODE_DURATION_MS);
      generalPreferences.setLastActivationCode(code);
    }

    // Any posted reminder notification is removed once a code reaches the callback.
    cancelOagReminder();
    callback.onSuccess(code);
    finishedRequest(tag);
  }

  /**
   * Turns the Volley error into a SemanticError for the callback, then closes the wrapper under
   * the same tag.
   */
  private void handleActivationCodeError(final SemanticListener<ActivationCode> callback,
      VolleyError error, String tag) {
    LogUtil.e("error getting activation code: " + error);
    callback.onFailure(SemanticError.fromGenericError(error));
    finishedRequest(tag);
  }

  /**
   * Opens no request wrapper. The UI sees CHANGING at once. An error resets it to ACTIVATED with
   * the error, and success is picked up only by the relationship refresh scheduled 45 seconds
   * later.
   */
  public void requestTwinningOn(boolean on) {
    Relationship.Status newStatus = on ? Relationship.Status.ON : Relationship.Status.OFF;
    mApiContext
        .getTwinningApi()
        .updateRelationshipStatus(
            getRelationship().copy(),
            newStatus,
            new Listener<Relationship>() {
              @Override
              public void onSuccessfulResponse(Relationship response) {
                // Nothing to do; the delayed refresh below picks up the new state.
              }

              @Override
              public void onGenericError(VolleyError error) {
                LogUtil.e("error updating twinning status" + error);
                announceState(
                    RelationshipState.ACTIVATED, SemanticError.fromGenericError(error));
                mApiContext.getRefreshables().getRelationship().cancelCurrentAction();
              }
            });

    // Refresh the relationship later, so we eventually see the result.
    mApiContext.getRefreshables().getRelationship().refreshOnUserActionDelayed(
        TimeUnit.SECONDS.toMillis(45));
    // Announced last. An error callback that arrives afterwards replaces CHANGING with ACTIVATED.
    announceState(RelationshipState.CHANGING, null);
  }

  // Request that the user relationship be deleted.
  public void requestDeactivation() {
    // With nothing cached there is nothing to delete, so no request is sent and no state is
    // announced.
    if (getRelationship() == null) {
      LogUtil.e("relationship already deleted");
      return;
    }

    mApiContext
        .getTwinningApi()
        .deleteRelationship(
            getRelationship(),
            new Listener() {
              @Override
              public void onSuccessfulResponse(Object parsedResponse) {
                // Nothing to do; the delayed refresh below picks up the new state.
              }

              @Override
              public void onGenericError(VolleyError error) {
                LogUtil.e("error deleting relationship", error);
                announceState(
                    RelationshipState.ACTIVATED,
                    SemanticError.fromGenericError(error));
                mApiContext.getRefreshables().getRelationship().cancelCurrentAction();
              }
            });

    // Refresh the relationship later, so we eventually see the result.
    mApiContext.getRefreshables().getRelationship().refreshOnUserActionDelayed(
        TimeUnit.SECONDS.toMillis(45));
    // Stays DELETING until the delayed refresh or an error announces something else.
    announceState(RelationshipState.DELETING, null);
  }

  /**
   * On a twinning notification, cancel the current relationship action and refresh it.
   */
  public void onTwinningNotification() {
    // The wrapper covers only these two calls, so it holds the wake lock while the refresh is
    // started rather than until the refresh is done.
    startingRequest("kickRelationshipOnTwinningNotification");
    mApiContext.getRefreshables().getRelationship().cancelCurrentAction();
    mApiContext.getRefreshables().getRelationship().refreshOnUserAction();
    finishedRequest("kickRelationshipOnTwinningNotification");
  }

  @Override
  public void startingRequest(String tag) {
    LogUtil.d(TAG, "startingRequest (%s)", tag);
    // The count is updated later, on the handler's thread, but the wake lock is taken at once on
    // the calling thread.
    mHandler.sendEmptyMessage(MSG_REQUEST_BEGIN);
    mNetworkWakeLock.acquire();
  }

  @Override
  public void finishedRequest(String tag) {
    // Releasing before logging isHeld shows whether other open wrappers still hold the
    // reference-counted lock.
    mNetworkWakeLock.release();

    LogUtil.d(
        TAG, "finishedRequest (%s) | wakelock still held: %b", tag, mNetworkWakeLock.isHeld());

    mHandler.sendEmptyMessage(MSG_REQUEST_COMPLETE);
  }

  /**
   * Tell the current UI listener, if there is one, to update with the latest and greatest state.
   */
  private void announceState(RelationshipState state, SemanticError error) {
    // mState is updated even with no listener, so a later getRelationshipState sees it. The
    // listener is copied to a local first, so a null set by onUnbind cannot land between the check
    // and the call.
    mState = state;
    UpdateListener listener = mListener;
    if (listener != null) {
      listener.onUpdated(error);
    }
  }

  /**
   * Skipped when a relationship is cached or the reminder was already posted.
   */
  private void scheduleOagReminder() {
    if (getRelationship() != null) {
      // If they've already connected, no need for a reminder.
      return;
    }
    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();
    boolean posted = generalPreferences.getOagReminderPosted();
    if (posted) {
      return;
    }
    long now = System.currentTimeMillis();
    // A stored -1 means no time has been fixed yet. The first call sets it to now plus one day,
    // and later boots reuse it. For example, a first call at T stores T+1d; a call at T+2h arms an
    // alarm for T+1d; a call after T+1d posts at once.
    long postTime = generalPreferences.getOagReminderPostTime();
    if (postTime == -1) {
      postTime = now + OAG_REMINDER_DELAY_MS;
      generalPreferences.setOagReminderPostTime(postTime);
    }
    if (postTime > now) {
      AlarmManager alarmMgr = getSystemService(AlarmManager.class);
      Intent postReminderIntent = new Intent(this, StateService.class);
      postReminderIntent.setAction(ACTION_POST_OAG_REMINDER);
      // Request code 0 with no flags yields the same PendingIntent each time, so a repeated set
      // replaces the earlier alarm instead of adding another.
      PendingIntent pendingIntent = PendingIntent.getService(this, 0, postReminderIntent, 0);
      alarmMgr.set(AlarmManager.RTC_WAKEUP, postTime, pendingIntent);
    } else {
      postOagReminder();
    }
  }

  private void postOagReminder() {
    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();
    // Marked as posted before the relationship check, so scheduleOagReminder never tries again
    // even when the reminder is skipped here.
    generalPreferences.setOagReminderPosted(true);
    if (getRelationship() != null) {
      // If they've already connected, no need to display the reminder.
      return;
    }

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    Notification.Builder builder = new Notification.Builder(this);
    Bitmap backgroundBitmap =
        BitmapFactory.decodeResource(getResources(), R.drawable.bg_cellular_connection);

    builder.setLocalOnly(true);
    builder.setPriority(Notification.PRIORITY_DEFAULT);
    builder.setSmallIcon(R.drawable.ic_settings_numbersync_on);
    builder.setContentTitle(getString(R.string.numbersync_label));
    builder.setContentText(getString(R.string.setup_description));

    builder.extend(new Notification.WearableExtender().setBackground(backgroundBitmap));

    // The single action starts OpenOnPhoneActivity.
    builder.addAction(
        R.drawable.action_accept,
        getString(R.string.setup_yes),
        PendingIntent.getActivity(
            this, 0, new Intent(this, OpenOnPhoneActivity.class), 0 /* flags */));

    // The tag and NOTIFICATION_ID identify this notification, so cancelOagReminder can remove it.
    // The error notification shares the id but uses a different tag, so neither replaces the
    // other.
    notificationManager.notify(
        OAG_REMINDER_NOTIFICATION_TAG,
        NOTIFICATION_ID,
        builder.build());
  }

  private void cancelOagReminder() {
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.cancel(
        OAG_REMINDER_NOTIFICATION_TAG,
        NOTIFICATION_ID);
  }

  /**
   * Something has gone awry when talking to the server. Alert the user.
   */
  public void onUnhandledGraphError(SemanticError error) {
    // Only notify for critical errors when no UI listener is registered to handle them.
    if (mListener != null || !error.getIsCritical()) {
      return;
    }
    // The tag and id are fixed, so each new critical error replaces the previous error
    // notification.
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    Notification.Builder builder = new Notification.Builder(this);
    Bitmap backgroundBitmap =
        BitmapFactory.decodeResource(getResources(), R.drawable.bg_cellular_connection);

    builder.setLocalOnly(true);
    builder.setPriority(Notification.PRIORITY_DEFAULT);
    builder.setSmallIcon(R.drawable.ic_sys_nt_error_notifications);
    builder.setContentTitle(getString(R.string.full_app_name));
    builder.setContentText(getString(error.getUserFacingString()));

    builder.extend(new Notification.WearableExtender().setBackground(backgroundBitmap));

    // Adds an action only when the error carries a URL. The action opens the URL on the phone
    // through RemoteIntentUtils and takes its label from the error's string resource.
    if (error.getUrl() != null) {
      builder.addAction(
          R.drawable.ic_full_openonphone,
          getString(error.getUrlLabel()),
          PendingIntent.getActivity(
              this,
              0,
              RemoteIntentUtils.intentToOpenUriOnPhone(Uri.parse(error.getUrl())),
              0 /* flags */));
    }

    notificationManager.notify(
        ERROR_NOTIFICATION_TAG,
        NOTIFICATION_ID,
        builder.build());
  }

  private static final String ERROR_NOTIFICATION_TAG = "twinning:error";
  private static final String OAG_REMINDER_NOTIFICATION_TAG = "twinning:oag";
  private static final int NOTIFICATION_ID = 1;
  /**
   * Static, so it is shared across service instances. onCreate creates it the first time only.
   */
  private static SQLiteOpenHelper sDatabaseHelper;

  @Override
  public CloudSyncSender getCloudSyncSender() {
    return mCloudSyncSender;
  }

  @Override
  public void onActionDone(Action action) {
    // Builds the same tag string as startAction, so the begin and finish log lines of one action
    // pair up.
    finishedRequest("action [" + action.getTag() + "]");
  }

  @Override
  public void executeDatabaseTask(Action action, DatabaseAccessTask task) {
    // Runs the task on the caller's thread with a writable database from the shared helper.
    // getWritableDatabase may create or upgrade the database the first time it is used.
    task.execute(action, sDatabaseHelper.getWritableDatabase());
  }

  @Override
  public boolean isSending() {
    return mSending;
  }

  @Override
  public void setSending(boolean sending) {
    mSending = sending;
  }

  @Override
  public void addPendingSendIntent(String outgoingNumberSyncId, PendingIntent sentIntent,
      boolean sendSMS) {
    // A repeated id replaces the earlier intent in its map. Each addition moves the single timeout
    // alarm, so the deadline counts from the most recent addition.
    if (sendSMS) {
      mPendingSendSMSIntent.put(outgoingNumberSyncId, sentIntent);
    } else {
      mPendingSendMMSIntent.put(outgoingNumberSyncId, sentIntent);
    }
    schedulePendingSendsTimeout();
  }

  private void schedulePendingSendsTimeout() {
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.set(
        AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + SEND_MESSAGE_TIMEOUT_MS,
        createPendingSendsIntent());
  }

  private PendingIntent createPendingSendsIntent() {
    Intent intent = new Intent(this, StateService.class);
    intent.setAction(ACTION_CLEAR_PENDING_SENDS);
    // Request code 0 and a fixed action make every call describe the same alarm, which
    // AlarmManager matches by intent. FLAG_CANCEL_CURRENT cancels the previous PendingIntent
    // before creating a new one.
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  @Override
  public PendingIntent getPendingSendIntent(String outgoingNumberSyncId, boolean sendSMS) {
    PendingIntent pendingIntent;
    if (sendSMS) {
      // Removing means a second lookup for the same id returns null.
      pendingIntent = mPendingSendSMSIntent.remove(outgoingNumberSyncId);
    } else {
      pendingIntent = mPendingSendMMSIntent.remove(outgoingNumberSyncId);
    }
    // The alarm is cancelled only when this lookup found an intent and both maps are now empty.
    // For example, with one SMS and one MMS pending, taking the SMS keeps the alarm, and taking
    // the MMS afterwards cancels it.
    if (pendingIntent != null && mPendingSendMMSIntent.isEmpty()
        && mPendingSendSMSIntent.isEmpty()) {
      AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
      alarmMgr.cancel(createPendingSendsIntent());
    }
    return pendingIntent;
  }

  private void clearPendingSends() {
    clearPendingSends(mPendingSendSMSIntent);
    clearPendingSends(mPendingSendMMSIntent);
  }

  private void clearPendingSends(Map<String, PendingIntent> pendingIntentMap) {
    // Each remaining intent is reported through CloudSyncSender, then the map is emptied in one
    // step.
    for (Iterator<String> it = pendingIntentMap.keySet().iterator(); it.hasNext(); ) {
      String outgoingNumberSyncId = it.next();
      mCloudSyncSender.sendSendMessageSuccessButNoNmsId(
          pendingIntentMap.get(outgoingNumberSyncId));
    }
    pendingIntentMap.clear();
  }

  @Override
  public CorrelationTagGenerator getCorrelationTagGenerator() {
    return mCorrelationTagGenerator;
  }

  @Override
  public void startAction(Action action) {
    // The wrapper is opened before execute, so it is already open whenever the action reports
    // onActionDone. The context is set first so the action can call back into this service.
    startingRequest("action [" + action.getTag() + "]");
    action.setActionContext(this);
    action.execute();
  }

  @Override
  public ApiContext getApiContext() {
    return mApiContext;
  }

  public void onTwinningOn(final Relationship relationship) {
    // Blocks refreshFromServerIfPossible and opens a wrapper until the twinning-on cascade
    // reports. Both outcomes clear the flag and close the wrapper.
    mPendingActivation = true;
    startingRequest("turningTwinningOn");
    announceState(RelationshipState.CHANGING, null);

    mApiContext.getRefreshables().observeTwinningOnCascade(new SemanticListener() {
      @Override
      public void onSuccess(Object object) {
        LogUtil.d(TAG, "everything loaded and we are now activated and on");
        mPendingActivation = false;

        sendTwinningBroadcast(relationship);
        mCloudSyncSender.sendTwinningOn(relationship.getOtherDeviceNumberE164());
        announceState(RelationshipState.ACTIVATED, null);
        finishedRequest("turningTwinningOn");
      }
      @Override
      public void onFailure(SemanticError error) {
        LogUtil.e("failed during twinning on cascade");
        mPendingActivation = false;

        // On failure, a copy with status set to OFF is broadcast and the companion is told
        // twinning is off. ACTIVATED is still announced, together with the error.
        Relationship failedRelationship = relationship.copy();
        failedRelationship.setStatus(Relationship.Status.OFF);

        sendTwinningBroadcast(failedRelationship);
        announceState(RelationshipState.ACTIVATED, error);
        mCloudSyncSender.sendTwinningOff();
        finishedRequest("turningTwinningOn");
      }
    });
  }

  public void onTwinningOff(final Relationship relationship) {
    // Completes synchronously, with no wrapper or wake lock.
    sendTwinningBroadcast(relationship);
    announceState(RelationshipState.ACTIVATED, null);
    mCloudSyncSender.sendTwinningOff();
  }

  public void onTwinningDeactivated() {
    GeneralPreferences generalPreferences = mApiContext.getGeneralPreferences();
    // Resets the stored sync status to 0 and clears the subscriber id, so a later boot skips the
    // resume search and the SIM-change check.
    generalPreferences.setInitialSyncStatus(0);
    generalPreferences.setSubscriberId(null);
    sendTwinningBroadcast(null);
    mCloudSyncSender.sendTwinningDeactivated();
    startAction(new ClearDataAction());
    // Also, block the twinning token.
    mApiContext.getRefreshables().getTwinningToken().setBlocked(true);
    mApiContext.getRefreshables().getTwinningToken()
        .setObject(null, 3);

    // Also, forget the mailbox cursor.
    mApiContext.getRefreshables().getMailboxCursor().setObject(null);
  }

  private void sendTwinningBroadcast(Relationship relationship) {
    Intent intent = new Intent("com.google.android.clockwork.TWINNING_STATE_CHANGED");
    // A null relationship sends the action with no extras. Otherwise the carrier and twinning
    // flags are fixed values, and the voicemail number is added only while the status is ON.
    if (relationship != null) {
      intent.putExtra("operator", "AT&T");
      intent.putExtra("call_twinning", 1);
      intent.putExtra("text_message_twinning", 1);
      intent.putExtra("text_message_bridging", 0);
      if (relationship.getStatus() == Relationship.Status.ON) {
        intent.putExtra("voicemail_number", relationship.getVoicemailNumberE164());
      }
    }
    sendBroadcast(intent);
  }
}
