/*
 * Chains two steps. On creation it opens the fixed twinning web page on the paired phone. When
 * that request returns, whatever its result, it starts ActivationActivity. The two request codes
 * tell the results apart. The result of ActivationActivity, or of any other request, closes this
 * activity, so it stays open only while activation is running.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

/**
 * Show "Open on phone" screen for twinning.
 */
public class OpenOnPhoneActivity extends WearableActivity {

    private static final Uri ATT_TWINNING_URI = Uri.parse(
            "https://m.att.com/shopmobile/wireless/features/numbersync-wearable-passthru.html");

    private static final int OPEN_ON_PHONE_REQUEST_CODE = 0;
    private static final int ACTIVATION_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_on_phone_action);

        Intent intent = RemoteIntentUtils.intentToOpenUriOnPhone(ATT_TWINNING_URI);
        // Clear the flags set by intentToOpenUriOnPhone.
        intent.setFlags(/* flags */ 0);
        // startActivityForResult is used so that the later onActivityResult call can trigger the
        // activation step.
        startActivityForResult(intent, OPEN_ON_PHONE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case OPEN_ON_PHONE_REQUEST_CODE:
                // The result from the phone is ignored; continue with activation.
                startActivityForResult(
                        new Intent(this, ActivationActivity.class),
                        ACTIVATION_REQUEST_CODE);
                break;

            default:
                // Reached when ActivationActivity returns, whatever its result code.
                finish();
        }
    }
}
