/*
 * Backs RadioAdapter with an in-memory ArrayList of SettingsRadioItem rows, each holding text, an
 * optional summary, an integer action id and optional typed data. The addItem overloads append
 * rows, so a row's list position is its insertion order. Rows can be looked up by position, by
 * identity through indexOf, or by action id.
 */
package com.google.android.clockwork.numbersync.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Adapter used to display list of {@link SettingsRadioItem}s in a {@link WearableListView} where an
 * item can be selected but only one item can be selected at once. Typically, you can implement
 * a subclass that calls {@link #setSelectedItem} whenever an item is clicked.
 */
public class SettingsRadioAdapter<T> extends RadioAdapter {
    /**
     * Represents an item to be displayed in a settings titled radio list. Each item includes a text
     * to display plus an identifier for the action associated with the item.
     */
    public static class SettingsRadioItem<S> implements RadioItem {
        // Text to be displayed.
        private CharSequence mText;
        // Summary text to be displayed.
        private CharSequence mSummary;
        // Identifier for the action associated with this item.
        private int mActionId;
        // Optional item data.
        public S mData;

        public SettingsRadioItem(CharSequence text, CharSequence summary, int actionId, S data) {
            mText = text;
            mSummary = summary;
            mActionId = actionId;
            mData = data;
        }

        public CharSequence getText() {
            return mText;
        }

        public CharSequence getSummary() {
            return mSummary;
        }

        /**
         * Always false here, so RadioAdapter draws the default inner circle for a selected
         * SettingsRadioItem and never reads the two null drawables below.
         */
        public boolean hasCustomSelectedDrawable() {
            return false;
        }
        public Drawable getCustomSelectedDrawableActivated() {
            return null;
        }
        public Drawable getCustomSelectedDrawableDeactivated() {
            return null;
        }

        public int getActionId() {
            return mActionId;
        }
    }

    // List of items in this adapter instance.
    protected ArrayList<SettingsRadioItem<T>> mItems = new ArrayList<SettingsRadioItem<T>>();

    public void addItem(CharSequence text, int actionId) {
        // The shorter overloads fill the missing summary and data with null; a null summary later
        // hides the summary line.
        addItem(text, null, actionId);
    }

    public void addItem(CharSequence text, CharSequence summary, int actionId) {
        addItem(text, summary, actionId, null);
    }

    public void addItem(CharSequence text, CharSequence summary, int actionId, T data) {
        mItems.add(new SettingsRadioItem<T>(text, summary, actionId, data));
    }

    @Override
    public RadioItem getItemAt(int position) {
        // Positions come straight from the list, so a position outside 0 to getItemCount() - 1
        // makes ArrayList.get throw IndexOutOfBoundsException.
        return mItems.get(position);
    }

    /**
     * Linear scan returning the first item whose action id matches, or null when none does;
     * duplicate action ids are allowed, but only the earliest one can be reached here.
     */
    public RadioItem getItemByActionId(int actionId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof SettingsRadioItem) {
                SettingsRadioItem<T> item = mItems.get(i);
                if (item.getActionId() == actionId) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public int getRadioItemIndex(RadioItem item) {
        // SettingsRadioItem does not override equals, so indexOf matches by identity: only the
        // exact instance stored by addItem is found, and any other object gives -1.
        return mItems.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
