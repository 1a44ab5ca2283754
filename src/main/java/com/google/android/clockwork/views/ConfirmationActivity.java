/*
 * Base activity of a confirmation screen: a title, a subtitle, and a cancel and a confirm button
 * whose taps reach onCancel and onConfirm. The subclass supplies the texts and what each answer
 * does.
 */
package com.google.android.clockwork.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

public abstract class ConfirmationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_activity);
        ((TextView) findViewById(R.id.title)).setText(getConfirmationTitle());
        ((TextView) findViewById(R.id.subtitle)).setText(getConfirmationSubtitle());
    }

    public abstract String getConfirmationTitle();

    protected abstract String getConfirmationSubtitle();

    /** Called when the confirm button is tapped. */
    public abstract void onConfirm(View view);

    /** Called when the cancel button is tapped. */
    public abstract void onCancel(View view);
}
