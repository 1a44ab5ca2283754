/*
 * Runs the watch-side activation flow as a small state machine kept in mState. onStart binds to
 * StateService. Once connected, the activity registers itself for updates and, while still in
 * FETCHING_CODE, asks the service for a code, whose result arrives through mListener. A retrieved
 * code moves the screen to AWAITING_TWINNING with a countdown to the code's expiry. Service
 * updates then switch it to SETTING_UP, and once the relationship is ACTIVATED, to DONE or to an
 * error screen. Ambient mode hides the spinner, countdown and button, and onExitAmbient restores
 * them from mState and mButtonShown.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.ProgressSpinner;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.ActivationCode;
import com.google.android.clockwork.numbersync.SemanticError;
import com.google.android.clockwork.numbersync.SemanticListener;
import com.google.android.clockwork.numbersync.StateService;
import com.google.android.clockwork.numbersync.api.Relationship;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import java.util.concurrent.TimeUnit;

/**
 * The application's main activity - responsible for the actual activation flow.
 *
 * Shows up to four different screens:
 *   - While fetching an activation code, "Fetching activation code" and a loading spinner
 *   - While waiting for the phone to set up twinning, "Activating NumberSync" and another spinner
 *   - If there is an error, the error message and a dynamic button matching the error state
 *   - If activation is successful, "NumberSync is on" and a 'Done' button
 */
public class ActivationActivity extends WearableActivity
        implements StateService.UpdateListener, View.OnClickListener {

    /**
     * Values of mState. They decide which screen onExitAmbient restores and what a button click
     * does when no error decides it.
     */
    private static final int FETCHING_CODE = 0;
    private static final int AWAITING_TWINNING = 1;
    private static final int SETTING_UP = 2;
    private static final int DONE = 3;

    /** The current state of this Activity. */
    private int mState;

    private StateService mStateService;
    /**
     * Set only in onServiceConnected and cleared on disconnection or in onStop; it guards the call
     * to unbindService.
     */
    private boolean mBound;
    private CountDownTimer mCountDownTimer;

    /** The activation code from the NumberSync backend. */
    private ActivationCode mCode;

    /** The current error being shown, or null for no error. */
    private SemanticError mError;
    /**
     * Kept from the ambient extras so that onExitAmbient turns anti-aliasing back on only when
     * onEnterAmbient turned it off.
     */
    private boolean mIsLowBitAmbient;

    /** The activation code. */
    private TextView mActivationCodeView;

    /**
     * Used to display various text elements, such as "Fetching activation code",
     * "Setting up twinning".
     */
    private TextView mText;

    /** Same as {@link #mText}, but with no margins or other styling, for full-screen output. */
    private TextView mFullText;

    /** The count down text. */
    private TextView mCountDownText;

    /** The loading spinner. */
    private ProgressSpinner mLoadingSpinner;

    /** The dynamic button. */
    private TextView mButton;

    /**
     * The button container. It is necessary to hide the button view on ambient so we use this
     * parent of the button to do so.
     */
    private View mButtonContainer;

    /** Whether the button is displayed. Used to recover when exiting ambient. */
    private boolean mButtonShown;

    /**
     * Partial wake lock taken with a 30 second timeout when the user retries a fetch, and released
     * when a code or an error arrives or the activity stops.
     */
    private PowerManager.WakeLock mWakeLock;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
            StateService.LocalBinder binder = (StateService.LocalBinder) service;
            mStateService = binder.getService();
            mStateService.setUpdateListener(ActivationActivity.this);

            // bind() always resets mState to FETCHING_CODE, so in practice every connection after
            // onStart requests a new code.
            if (mState == FETCHING_CODE) {
                mStateService.fetchActivationCode(mListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };


    private SemanticListener<ActivationCode> mListener =
            new SemanticListener<ActivationCode>() {
        @Override
        public void onSuccess(ActivationCode response) {
            onCodeRetrieved(response);
        }

        @Override
        public void onFailure(SemanticError error) {
            showError(error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation);
        setAmbientEnabled();

        mText = (TextView) findViewById(R.id.text);
        mFullText = (TextView) findViewById(R.id.full_text);
        mActivationCodeView = (TextView) findViewById(R.id.activation_code);
        mCountDownText = (TextView) findViewById(R.id.count_down);
        mLoadingSpinner = (ProgressSpinner) findViewById(R.id.loading_spinner);
        mButtonContainer = findViewById(R.id.button_container);
        mButton = (TextView) findViewById(R.id.button);
        mButton.setOnClickListener(this);
        PowerManager powerManager = getSystemService(PowerManager.class);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "numbersync-act");
    }

    @Override
    protected void onStart() {
        super.onStart();
        bind();
    }

    @Override
    protected void onStop() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        releaseLock();
        super.onStop();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        mIsLowBitAmbient = ambientDetails.getBoolean(
                "com.google.android.wearable.compat.extra.LOWBIT_AMBIENT");

        // Pause any updates / animations
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mCountDownText.getVisibility() == View.VISIBLE) {
            mCountDownText.setVisibility(View.INVISIBLE);
        }
        mButtonContainer.setVisibility(View.INVISIBLE);
        if (mIsLowBitAmbient) {
            mActivationCodeView.getPaint().setAntiAlias(false);
            mText.getPaint().setAntiAlias(false);
        }
        mLoadingSpinner.hide();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

        // startTimer measures from the current time, so the countdown resumes at the true time
        // left rather than from the start.
        if (mState == AWAITING_TWINNING) {
            startTimer();
        }

        switch (mState) {
            case FETCHING_CODE:
            case SETTING_UP:
                mLoadingSpinner.showWithAnimation();
                break;

            case AWAITING_TWINNING:
                mCountDownText.setVisibility(View.VISIBLE);
                break;

            case DONE:
                // The "done" text is always visible
                break;
        }

        if (mIsLowBitAmbient) {
            mActivationCodeView.getPaint().setAntiAlias(true);
            mText.getPaint().setAntiAlias(true);
        }

        if (mButtonShown) {
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        if (mState == AWAITING_TWINNING) {
            // The countdown is stopped in ambient, so expiry is checked on each ambient update
            // instead. Example: a code expiring at time T closes the activity once the clock
            // passes T minus 60000 ms.
            long dismissTime = mCode.getExpirationMillis() - TimeUnit.MINUTES.toMillis(1);
            if (System.currentTimeMillis() > dismissTime) {
                // Close once the code is less than a minute from expiring
                finish();
            }
        }
    }

    @Override
    public void onUpdated(SemanticError error) {
        // Only ACTIVATED and CHANGING change the screen; any other relationship state leaves it as
        // it is.
        switch (mStateService.getRelationshipState()) {
            case ACTIVATED:
                if (error != null) {
                    showError(error);
                } else if (mStateService.getRelationship().getStatus() == Relationship.Status.ON) {
                    mState = DONE;
                    onDone();
                } else {
                    showError(SemanticError.GENERIC_RETRIABLE);
                }
                break;
            case CHANGING:
                mState = SETTING_UP;
                // Cancelling stops the countdown's onFinish from closing the activity while setup
                // is in progress.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                }
                showLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // The checks follow the button that showError chose: a URL opens it on the phone, a
        // non-retriable error closes the activity, and a retriable error falls through to the
        // state switch.
        if (mError != null) {
            if (mError.getUrl() != null) {
                Intent intent = RemoteIntentUtils.intentToOpenUriOnPhone(Uri.parse(mError.getUrl()));
                // Clear the flags set by intentToOpenUriOnPhone.
                intent.setFlags(0);
                startActivityForResult(intent, 0);
                return;
            } else if (!mError.getRetriable()) {
                finish();
                return;
            }
        }

        switch (mState) {
            // FETCHING_CODE and SETTING_UP retry and only DONE closes the activity; in
            // AWAITING_TWINNING a click does nothing.
            case FETCHING_CODE:
                // Retry
                acquireLock();
                mStateService.fetchActivationCode(mListener);
                showLoading();
                break;

            case SETTING_UP:
                // Retry: a relationship that is on had its setup fail, so the setup runs again;
                // any other status is asked to turn on, which starts the setup once it has.
                if (mStateService.getRelationship().getStatus() == Relationship.Status.ON) {
                    mStateService.onTwinningOn(mStateService.getRelationship());
                } else {
                    mStateService.requestTwinningOn(true);
                }
                break;

            case DONE:
                // Done
                finish();
                break;
        }
    }

    private void bind() {
        // Because the state is reset here, each return to the foreground starts over with a new
        // code fetch once binding completes.
        mState = FETCHING_CODE;

        Intent serviceIntent = new Intent(this, StateService.class);
        // Starting the service as well as binding to it keeps StateService running after onStop
        // unbinds.
        startService(serviceIntent);
        // Bound as soon as the binding is made, so onStop releases it even before the connection
        // arrives.
        mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        showLoading();
    }

    private void acquireLock() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire(TimeUnit.SECONDS.toMillis(30));
        }
    }

    private void releaseLock() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void showLoading() {
        if (!isAmbient()) {
            mLoadingSpinner.showWithAnimation();
        }
        // Any state other than FETCHING_CODE, in practice SETTING_UP, shows the setting-up text.
        mText.setText(mState == FETCHING_CODE
                ? R.string.activation_fetching
                : R.string.activation_setting_up);
        mText.setVisibility(View.VISIBLE);
        mActivationCodeView.setVisibility(View.GONE);
        mCountDownText.setVisibility(View.GONE);
        mButtonContainer.setVisibility(View.GONE);
        mFullText.setVisibility(View.GONE);
        // Clearing mError means the next click follows mState and not the button of an earlier
        // error.
        mError = null;
        mButtonShown = false;
    }

    private void onCodeRetrieved(ActivationCode code) {
        releaseLock();
        mCode = code;
        mState = AWAITING_TWINNING;

        mText.setText(R.string.numbersync_label);
        mActivationCodeView.setText(code.getValue());

        // Switch views to show the activation code and countdown.
        mActivationCodeView.setVisibility(View.VISIBLE);
        mCountDownText.setVisibility(View.VISIBLE);
        // Minutes 15 and seconds 0 are shown until the timer's first tick replaces them with the
        // time left.
        mCountDownText.setText(getString(R.string.activation_count_down, 15, 0));
        mLoadingSpinner.hide();
        startTimer();
        mButtonContainer.setVisibility(View.GONE);
        mButtonShown = false;
    }

    private void onDone() {
        showFullText(R.string.activation_numbersync_on);
        showButton(R.string.activation_done, R.drawable.ic_done_white_24dp);
    }

    private void startTimer() {
        long now = System.currentTimeMillis();
        // A code that has already expired gives a zero or negative duration, so the timer finishes
        // at once.
        long duration = mCode.getExpirationMillis() - now;
        mCountDownTimer = new CountDownTimer(duration, TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                setCountDownText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // When the code runs out, the service is asked to refresh its state and the
                // activation screen closes.
                mStateService.refreshFromServerIfPossible();
                ActivationActivity.this.finish();
            }
        };
        mCountDownTimer.start();
    }

    private void showError(SemanticError error) {
        mError = error;
        releaseLock();
        showFullText(error.getUserFacingString());

        // The button is chosen in priority order: URL first, then retriable, then OK. onClick
        // checks in the same order.
        if (error.getUrl() != null) {
            showButton(error.getUrlLabel(), R.drawable.action_open_on_phone);
        } else if (error.getRetriable()) {
            showButton(R.string.activation_retry, R.drawable.action_retry);
        } else {
            showButton(R.string.action_ok, R.drawable.ic_done_white_24dp);
        }
    }

    private void showFullText(int textId) {
        mLoadingSpinner.hide();
        mText.setVisibility(View.GONE);
        mFullText.setVisibility(View.VISIBLE);
        mFullText.setText(textId);
    }

    private void showButton(int buttonText, int buttonIcon) {
        mButton.setText(buttonText);
        mButton.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, 0, 0, 0);
        mButtonShown = true;
        // In ambient the container stays hidden; mButtonShown lets onExitAmbient show it later.
        if (!isAmbient()) {
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setCountDownText(long millisUntilFinished) {
        // Example: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                - TimeUnit.MINUTES.toSeconds(minutes);
        mCountDownText.setText(getString(R.string.activation_count_down, minutes, seconds));
    }
}
