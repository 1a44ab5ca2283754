/*
 * A settings screen for the number twinning relationship. Once permissions are granted it binds to
 * StateService, builds a list of actions from the service's relationship state, and turns clicks
 * into service requests or child dialogs. The service reports progress through an update listener,
 * which either redraws the list or opens an error dialog. mCurrentAction holds the id of the
 * running action, 0 meaning none, and blocks clicks until an update or result clears it. Child
 * activities report back through onActivityResult under request codes 0 (deactivate), 1 (history
 * length) and 2 (error dialog).
 */
package com.google.android.clockwork.numbersync;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.api.Relationship;
import com.google.android.clockwork.numbersync.cloudsync.action.ChangeHistoryLengthAction;
import com.google.android.clockwork.numbersync.ui.ErrorDialog;
import com.google.android.clockwork.numbersync.ui.HistoryLengthSettingsActivity;
import com.google.android.clockwork.numbersync.ui.SetupConfirmationDialog;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

/**
 * {@code ManagementActivity} handles all twinning management, including activation, deactivation,
 * and toggling twinning on and off.
 */
public class ManagementActivity extends TitledSettingsActivity {
  /**
   * Opened on the paired phone, not on the watch, by the help action.
   */
  public static final Uri HELP_URI =
      Uri.parse("https://m.att.com/shopmobile/wireless/features/numbersync-wearables.html");

  private TextView mNoCellNetwork;
  private View mContainer;
  private StateService mStateService;
  private StateService.RelationshipState mState;
  private Relationship mRelationship;
  /**
   * True only between onServiceConnected and unbinding or disconnection; onStop checks it before
   * unbinding.
   */
  private boolean mBound;
  private SettingsSummaryAdapter mAdapter;
  /**
   * The history length in days shown in the history row; it is loaded from preferences on connect
   * and replaced by the value the history settings activity returns.
   */
  private int mHistoryDuration;
  /**
   * Uses the same ids as doAction; 0 means no action is running.
   */
  private int mCurrentAction;

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      StateService.LocalBinder localBinder = (StateService.LocalBinder) binder;
      mStateService = localBinder.getService();
      // The listener is registered before the refresh, so any update the refresh reports reaches
      // this activity.
      mStateService.setUpdateListener(mUpdateListener);
      mHistoryDuration = mStateService.getGeneralPreferences().getHistoryLengthDays();
      mStateService.refreshFromServerIfPossible();
      mBound = true;
      int serviceState = mStateService.getGeneralPreferences().getServiceState();
      // Any nonzero stored service state shows the no cell network message in place of the
      // actions; 0 builds the action list.
      if (serviceState != 0) {
        mContainer.setVisibility(View.VISIBLE);
        mWheel.setVisibility(View.GONE);
        mNoCellNetwork.setVisibility(View.VISIBLE);
      } else {
        renderActions();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mBound = false;
      // Clearing the reference makes renderActions fall back to the initial fetch state.
      mStateService = null;
    }
  };

  private StateService.UpdateListener mUpdateListener = new StateService.UpdateListener() {
    @Override
    public void onUpdated(SemanticError error) {
      if (error != null) {
        // The dialog gets the failed action id and can hand an action back under request code 2 to
        // be rerun.
        Intent intent = new Intent(ManagementActivity.this, ErrorDialog.class);
        intent.putExtra("action", mCurrentAction);
        intent.putExtra("error", error);
        startActivityForResult(intent, 2);
      } else {
        // Success ends any running action and redraws from the service's current state.
        mCurrentAction = 0;
        renderActions();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter rows are drawn in the customized foreground color.
    mAdapter = new SettingsSummaryAdapter(this,
        ColorCustomizationUtil.getForegroundColor(this));
    initializeLayout(R.layout.cellular_settings, mAdapter);
    mHeader.setText(R.string.twinning_activity_title);
    mNoCellNetwork = (TextView) findViewById(R.id.no_cell_network);
    mContainer = findViewById(R.id.container);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Cleared on every start so an action left running before a stop cannot block clicks.
    mCurrentAction = 0;
    // onRequestPermissionsResult ignores the request code and checks every permission again
    // itself.
    checkPermissions(0);
  }

  /**
   * Checks and requests missing permissions, then binds.
   */
  private void checkPermissions(int requestCode) {
    String[] permissions = PermissionsUtil.getMissingPermissions(this);
    if (permissions.length > 0) {
      requestPermissions(permissions, requestCode);
    } else {
      bind();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    renderActions();
    if (mStateService != null) {
      mStateService.setUpdateListener(mUpdateListener);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Checks again instead of reading grantResults, so any permission still missing fails; the
    // toast names only the first one, and the activity closes.
    String[] missingPermissions = PermissionsUtil.getMissingPermissions(this);
    if (missingPermissions.length == 0) {
      bind();
    } else {
      Toast.makeText(this,
          PermissionsUtil.getErrorResourceId(missingPermissions[0]),
          Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Binds to {@code StateService}.
   */
  private void bind() {
    // The container stays hidden until the service connects and renderActions makes it visible.
    mContainer.setVisibility(View.GONE);
    Intent intent = new Intent(this, StateService.class);
    // The service is started as well as bound, so it keeps running after onStop unbinds.
    startService(intent);
    // Bound as soon as the binding is made, so onStop releases it even before the connection
    // arrives.
    mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
  }

  /**
   * Unbinds from {@code StateService}.
   */
  @Override
  protected void onStop() {
    // Unbinds only when bound, since unbinding a connection that is not registered throws.
    if (mBound) {
      unbindService(mConnection);
      mBound = false;
    }
    super.onStop();
  }

  /**
   * Runs the action of the clicked item, unless an action is already in progress.
   */
  @Override
  public void onClick(WearableListView.ViewHolder viewHolder) {
    // Clicks are ignored while an action id is set.
    if (mCurrentAction > 0) {
      return;
    }
    int position = viewHolder.getPosition();
    doAction(mAdapter.getActionId(position));
  }

  /**
   * Maps adapter action ids to behaviour: 1 opens setup confirmation, 2 toggles twinning through
   * the service, 3 opens the deactivation dialog (request code 0), 4 opens help on the phone, 5
   * opens history length settings (request code 1); any other id, such as the fetch row's 0, does
   * nothing.
   */
  private void doAction(int id) {
    switch (id) {
      case 1:
        startActivity(new Intent(this, SetupConfirmationDialog.class));
        break;
      case 2:
        mCurrentAction = 2;
        mAdapter.setActionInProgress(2, true);
        // Asks for the opposite of the current status: ON asks to turn off, anything else asks to
        // turn on. mRelationship must be set, which renderActions does for the activated, changing
        // and deleting states.
        mStateService.requestTwinningOn(mRelationship.getStatus() != Relationship.Status.ON);
        break;
      case 3:
        startActivityForResult(new Intent(this, DeactivateDialog.class), 0);
        break;
      case 4: {
        Intent openOnHost = RemoteIntentUtils.intentToOpenUriOnPhone(HELP_URI);
        // Clears every flag on the intent that intentToOpenUriOnPhone built before starting it.
        openOnHost.setFlags(0);
        startActivity(openOnHost);
        break;
      }
      case 5:
        startActivityForResult(new Intent(this, HistoryLengthSettingsActivity.class), 1);
        break;
      default:
        break;
    }
  }

  /**
   * Receives a result from child activities. RESULT_OK implies an action should be taken.
   * RESULT_CANCELED implies no action should be taken.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs for every result code, before any rerun below, so a rerun action keeps its id and
    // blocks clicks; a result other than RESULT_OK only clears it.
    mCurrentAction = 0;
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 0:
          mStateService.requestDeactivation();
          break;
        case 1:
          if (data != null) {
            // Keeps the current duration if the extra is missing, then asks the service to apply
            // it and redraws the history row with the new number.
            mHistoryDuration = data.getIntExtra("duration", mHistoryDuration);
            mStateService.startAction(new ChangeHistoryLengthAction(mHistoryDuration));
            renderActions();
          }
          break;
        case 2:
          if (data != null) {
            int errorDialogAction = data.getIntExtra("action", 0);
            // A positive action id from the error dialog reruns that action; for example, 2
            // retries the toggle.
            if (errorDialogAction > 0) {
              doAction(errorDialogAction);
            }
          }
          break;
      }
    }
  }

  /**
   * Renders respective actions. An action can be activation, deactivation, or toggling twinning on
   * and off.
   */
  private void renderActions() {
    // Starts from the initial fetch state with no relationship, which is what shows while the
    // service is unbound, as in onResume before the connection completes.
    mState = StateService.RelationshipState.INITIAL_FETCH;
    mRelationship = null;
    if (mStateService != null) {
      mState = mStateService.getRelationshipState();
      mRelationship = mStateService.getRelationship();
      mContainer.setVisibility(View.VISIBLE);
    }
    // The list is rebuilt from scratch on every call, with the help row appended last.
    mAdapter.clearActions();
    switch (mState) {
      case INITIAL_FETCH:
        // The fetch row has id 0, which doAction ignores, and is shown as in progress.
        mAdapter.addAction(getString(R.string.twinning_fetching_status_action),
            R.drawable.ic_transparent_20dp, 0);
        mAdapter.setActionInProgress(0, true);
        break;
      case ACTIVATED:
        setRelationshipUI();
        break;
      case DEACTIVATED:
        // A deactivated relationship leaves for setup and returns early, so the help row is never
        // added or redrawn.
        startActivity(new Intent(this, SetupConfirmationDialog.class));
        finish();
        return;
      case CHANGING:
        setRelationshipUI();
        // CHANGING and DELETING keep the normal rows but mark the toggle or deactivate row busy
        // and set mCurrentAction, so clicks stay blocked until the next update.
        mAdapter.setActionInProgress(2, true);
        mCurrentAction = 2;
        break;
      case DELETING:
        setRelationshipUI();
        mAdapter.setActionInProgress(3, true);
        mCurrentAction = 3;
        break;
    }
    mAdapter.addAction(getString(R.string.twinning_help),
        R.drawable.ic_cc_open_on_phone,
        4);
    mAdapter.notifyDataSetChanged();
  }

  private void setRelationshipUI() {
    // Expects mRelationship to be non-null; when twinning is on, the toggle subtitle adds the
    // other device's E.164 number, and when off it shows only the disabled label.
    if (mRelationship.getStatus() == Relationship.Status.ON) {
      mAdapter.addAction(getString(R.string.toggle_twinning_action),
          R.drawable.ic_settings_numbersync_on,
          2,
          getString(R.string.generic_enabled) +
          " " + mRelationship.getOtherDeviceNumberE164());
    } else {
      mAdapter.addAction(getString(R.string.toggle_twinning_action),
          R.drawable.ic_settings_numbersync_off,
          2,
          getString(R.string.generic_disabled));
    }
    mAdapter.addAction(getString(R.string.deactivate_twinning_action),
        R.drawable.ic_transparent_20dp, 3);
    // The history length row appears only while twinning is on, with mHistoryDuration formatted
    // into its subtitle.
    if (mRelationship.getStatus() == Relationship.Status.ON) {
      mAdapter.addAction(getString(R.string.twinning_history_nb_days_action),
          R.drawable.ic_transparent_20dp, 5,
          getString(R.string.message_sync_days_action, mHistoryDuration));
    }
  }
}
