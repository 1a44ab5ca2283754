/*
 * Backs a WearableListView with settings actions. Each row is keyed by an integer action id and
 * shows a name, an icon, an optional summary line and an optional progress spinner. Callers add
 * rows with addAction and map a clicked position back to its id with getActionId.
 * setActionInProgress finds a row by id, sets its spinner flag and redraws the list. Binding lets
 * the SettingsAdapter base fill in name and icon, then sets the spinner and summary from the row's
 * Item.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.views.DynamicEditTextView;

/**
 * An adapter for settings menu items with an optional summary line.
 */
public final class SettingsSummaryAdapter extends SettingsAdapter<SettingsSummaryAdapter.Item> {
    @SuppressWarnings("unused")
    private static final String TAG = SettingsSummaryAdapter.class.getSimpleName();

    public SettingsSummaryAdapter(Context context, int colorPrimary) {
        super(context, R.layout.settings_item_with_summary, colorPrimary);
    }


    public int getActionId(int position) {
        Setting<Item> setting = get(position);
        return setting.data.actionId;
    }

    public void addAction(CharSequence name, int iconId, int actionId) {
        addAction(name, iconId, actionId, null);
    }

    public void addAction(CharSequence name, int iconId, int actionId, CharSequence summary) {
        addAction(name, iconId, actionId, summary, false);
    }
    /**
     * Rows are appended in call order, so display order follows the addAction calls; duplicate
     * action ids are not rejected.
     */
    public void addAction(CharSequence name, int iconId, int actionId, CharSequence summary,
            boolean dynamicSizing) {
        Item item = new Item(actionId);
        item.summary = summary;
        item.dynamicSizing = dynamicSizing;
        addSetting(name, iconId, item);
    }

    /**
     * Remove all actions from the list and clear it.
     */
    public void clearActions() {
        // Unlike setActionInProgress, this does not call notifyDataSetChanged, so the caller must
        // refresh the list afterwards.
        mSettings.clear();
    }

    /**
     * An unknown action id changes nothing, but the list is still redrawn.
     */
    public void setActionInProgress(int actionId, boolean showProgress) {
        Setting<Item> setting = getSettingItem(actionId);
        if (setting != null) {
            setting.inProgress = showProgress;
        }

        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first row with the id, so with duplicate ids only the
     * earliest row is affected.
     */
    private Setting<Item> getSettingItem(int actionId) {
        for (Setting<Item> setting : mSettings) {
            if (setting.data.actionId == actionId) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Stops a spinner left running on a recycled row; onBindViewHolder sets it again from the
     * row's inProgress flag.
     */
    @Override
    public void onViewRecycled(WearableListView.ViewHolder holder) {
        if (holder instanceof SettingsItemHolder) {
            ((SettingsItemHolder) holder).iconView.showIndeterminateProgress(false);
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SummaryViewHolder(
                new SettingsItem(parent.getContext()),
                getForegroundColor());
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        SummaryViewHolder summaryView = (SummaryViewHolder) holder;
        Item data = get(position).data;
        summaryView.iconView.showIndeterminateProgress(get(position).inProgress);
        // Resizing is reset first because views are recycled: a row without a summary must not
        // keep the previous row's setting. Text is set before resizing is re-enabled for rows that
        // asked for it.
        summaryView.summary.setDynamicResizingEnabled(false);
        if (TextUtils.isEmpty(data.summary)) {
            summaryView.summary.setVisibility(View.GONE);
        } else {
            summaryView.summary.setVisibility(View.VISIBLE);
            summaryView.summary.setText(data.summary);
            summaryView.summary.setDynamicResizingEnabled(data.dynamicSizing);
        }
    }

    private static final class SummaryViewHolder extends SettingsItemHolder {
        public final DynamicEditTextView summary;

        public SummaryViewHolder(View itemView, int colorPrimary) {
            super(itemView, colorPrimary);
            summary = (DynamicEditTextView) itemView.findViewById(R.id.summary);
            summary.setTextColor(colorPrimary);
        }
    }

    /**
     * Per-row data; actionId is fixed at construction, while addAction fills summary and
     * dynamicSizing afterwards.
     */
    static final class Item {
        final int actionId;
        CharSequence summary;
        boolean dynamicSizing;

        public Item(int actionId) {
            this.actionId = actionId;
        }
    }
}
