/*
 * Lists each value in GeneralPreferences.HISTORY_LENGTH_CHOICES as a radio item whose action id is
 * that number of days, marks the stored history length as selected, and returns the choice to the
 * caller. The activity never writes the preference itself. A new choice comes back as the
 * "duration" extra with RESULT_OK, and tapping the item that is already selected returns
 * RESULT_CANCELED.
 */
package com.google.android.clockwork.numbersync.ui;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.GeneralPreferences;

/**
 * Activity for selecting the history synchronization length.
 */
public class HistoryLengthSettingsActivity extends TitledRadioSettingsActivity {
    private GeneralPreferences mPreferences;
    private SettingsRadioAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = new GeneralPreferences(this);
        mAdapter = new SettingsRadioAdapter<>();

        // Example: a choice of 7 becomes an item whose label is the message_sync_days_action
        // string formatted with 7, and whose action id is 7.
        for (int historyLength : GeneralPreferences.HISTORY_LENGTH_CHOICES) {
            mAdapter.addItem(
                    getString(R.string.message_sync_days_action, historyLength), historyLength);
        }

        // The selection is found by matching the stored day count against the action ids added
        // above.
        setSelectedRadioItem(mAdapter.getItemByActionId(mPreferences.getHistoryLengthDays()));
        initializeLayout();
    }

    @Override
    protected SettingsRadioAdapter getRadioAdapter() {
        return mAdapter;
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.twinning_history_nb_days_action);
    }

    @Override
    protected void onRadioItemSelected(SettingsRadioAdapter.SettingsRadioItem item) {
        Intent intent = new Intent();
        intent.putExtra("duration", item.getActionId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSelectedRadioItemTapped(SettingsRadioAdapter.SettingsRadioItem item) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
