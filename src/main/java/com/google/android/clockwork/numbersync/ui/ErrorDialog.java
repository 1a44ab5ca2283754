/*
 * Shows a single SemanticError, taken from the "error" parcelable extra, with one button chosen
 * from it: open the error's URL on the phone, retry, or OK. Retry and OK both close the dialog,
 * but only a retriable error closes it with RESULT_OK, so the caller can tell a retry request from
 * a dismissal. Ambient mode hides the button and, on low-bit screens, turns off anti-aliasing.
 * mButtonShown and mIsLowBitAmbient let onExitAmbient undo exactly those changes.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.SemanticError;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

/**
 * Dialog to show a {@link SemanticError} with a button matching the error.
 *
 * If the error is retriable then the result is RESULT_OK.
 */
public class ErrorDialog extends WearableActivity implements View.OnClickListener {

    private boolean mIsLowBitAmbient;

    /**
     * The current error being shown.
     */
    private SemanticError mError;

    /**
     * Same as {@link ActivationActivity#mFullText}.
     */
    private TextView mFullText;

    /**
     * The dynamic button.
     */
    private TextView mButton;

    /**
     * The button container. It is necessary to hide the button view on ambient so we use this
     * parent of the button to do so.
     */
    private View mButtonContainer;

    /**
     * Whether the button is displayed. Used to recover when exiting ambient.
     */
    private boolean mButtonShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.errordialog);
        setAmbientEnabled();

        mFullText = (TextView) findViewById(R.id.full_text);
        mButtonContainer = findViewById(R.id.button_container);
        mButton = (TextView) findViewById(R.id.button);
        mButton.setOnClickListener(this);

        // The extra is read once, in onCreate, so the dialog shows the same error for its whole
        // life.
        showError((SemanticError) getIntent().getParcelableExtra("error"));
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        mIsLowBitAmbient = ambientDetails.getBoolean(
                "com.google.android.wearable.compat.extra.LOWBIT_AMBIENT");

        // Pause any updates / animations
        mButtonContainer.setVisibility(View.INVISIBLE);
        if (mIsLowBitAmbient) {
            mFullText.getPaint().setAntiAlias(false);
        }
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        if (mIsLowBitAmbient) {
            mFullText.getPaint().setAntiAlias(true);
        }
        if (mButtonShown) {
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The URL case takes priority and returns without finish, so the dialog stays open behind
        // the phone request.
        if (mError != null && mError.getUrl() != null) {
            Intent intent = RemoteIntentUtils.intentToOpenUriOnPhone(Uri.parse(mError.getUrl()));
            // Clear the flags set by intentToOpenUriOnPhone.
            intent.setFlags(/* flags */ 0);
            startActivityForResult(intent, /* requestCode */ 0);
            return;
        }

        if (mError.getRetriable()) {
            // Returning the launching intent gives its extras, including the error, back to the
            // caller; a non-retriable error finishes with no result set.
            setResult(RESULT_OK, getIntent());
        }
        finish();
    }

    private void showError(SemanticError error) {
        mError = error;
        mFullText.setText(error.getUserFacingString());

        // Same order as ActivationActivity.showError, and onClick above checks in the same order.
        if (error.getUrl() != null) {
            showButton(error.getUrlLabel(), R.drawable.action_open_on_phone);
        } else if (error.getRetriable()) {
            showButton(R.string.activation_retry, R.drawable.action_retry);
        } else {
            showButton(R.string.action_ok, R.drawable.ic_done_white_24dp);
        }
    }

    private void showButton(int buttonText, int buttonIcon) {
        mButton.setText(buttonText);
        mButton.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, 0, 0, 0);
        mButtonShown = true;
        // In ambient the container stays hidden until onExitAmbient sees mButtonShown.
        if (!isAmbient()) {
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }
}
