/*
 * Binds RadioItem rows into a WearableListView with at most one row marked selected, and scales
 * each row's radio circle as it moves toward or away from the list center. Subclasses supply rows
 * through getItemAt and map items back to positions through getRadioItemIndex. setSelectedItem
 * stores the chosen position and asks the list to rebind the old and new rows, and
 * onBindViewHolder then draws the selected row's inner circle and hides it on all others.
 * ViewHolderItem caches each row's views and owns two reusable scale animators that
 * onCenterProximity drives.
 */
package com.google.android.clockwork.numbersync.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.wearable.view.WearableListView;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

/**
 * Adapter used to display data in a {@link WearableListView} where an item can be selected but
 * only one item can be selected at once. Typically, you can implement a subclass that calls
 * {@link #setSelectedItem} whenever an item is clicked.
 */
public abstract class RadioAdapter extends WearableListView.Adapter {

    /**
     * Row data source; a null summary hides the summary line, and the two custom drawables are
     * read only when hasCustomSelectedDrawable returns true.
     */
    public interface RadioItem {
        CharSequence getText();
        CharSequence getSummary();
        boolean hasCustomSelectedDrawable();
        Drawable getCustomSelectedDrawableActivated();
        Drawable getCustomSelectedDrawableDeactivated();
    }

    /**
     * The {@link WearableListView.ViewHolder} used to hold the views for each item in the list.
     * Established for performance as it caches the static views. This UI includes text view display
     * plus summary view and a RadioButton.
     */
    public class ViewHolderItem extends WearableListView.ViewHolder {
        // View holding the current activation status indicator.
        private View mRadioCircle;
        // The default radio inner circle, normally white.
        private View mRadioCircleInnerDefault;
        // The radio inner circle, of custom drawable.
        private ImageView mRadioCircleInnerCustom;
        // View holding the displayed text for this item.
        private TextView mTextView;
        // View holding the summary text for this item.
        private TextView mSummaryView;
        // Used to animate the radio circle when growing.
        private final PropertyValuesHolder mScaleXUpValues;
        private final PropertyValuesHolder mScaleYUpValues;
        private final ObjectAnimator mScaleUpAnimator;
        // Used to animate the radio circle when shrinking.
        private final PropertyValuesHolder mScaleXDownValues;
        private final PropertyValuesHolder mScaleYDownValues;
        private final ObjectAnimator mScaleDownAnimator;
        // RadioItem
        private RadioItem mRadioItem;

        public ViewHolderItem(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.item_text);
            mSummaryView = (TextView) itemView.findViewById(R.id.item_summary);
            mRadioCircle = itemView.findViewById(R.id.radio_circle);
            mRadioCircleInnerDefault = itemView.findViewById(R.id.radio_circle_inner);
            mRadioCircleInnerCustom = (ImageView) itemView.findViewById(R.id.radio_circle_inner_custom);
            // The 1f to 1f values only build the holders; onCenterProximity overwrites them with
            // the circle's current scale and its target just before each start, so an animation
            // resumes from wherever a cancelled one stopped.
            mScaleXUpValues = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1f);
            mScaleYUpValues = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1f);
            mScaleUpAnimator =
                    ObjectAnimator.ofPropertyValuesHolder(
                            mRadioCircle, mScaleXUpValues, mScaleYUpValues).setDuration(150);
            mScaleXDownValues = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1f);
            mScaleYDownValues = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1f);
            mScaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    mRadioCircle, mScaleXDownValues, mScaleYDownValues).setDuration(150);
        }

        public void setRadioItem(RadioItem item) {
            mRadioItem = item;
        }

        public RadioItem getRadioItem() {
            return mRadioItem;
        }

        public void setText(CharSequence text) {
            mTextView.setText(text);
        }

        public void hideSummaryView() {
            mSummaryView.setVisibility(View.GONE);
        }

        public void showSummaryView() {
            mSummaryView.setVisibility(View.VISIBLE);
        }

        public void setSummaryViewTextAndShow(CharSequence text) {
            mSummaryView.setText(text);
            showSummaryView();
        }

        public void showDefaultInnerCircle() {
            mRadioCircleInnerDefault.setVisibility(View.VISIBLE);
            mRadioCircleInnerCustom.setVisibility(View.GONE);
            // Clearing the custom image drops the previous row's drawable when this holder is
            // reused for a row that has none.
            mRadioCircleInnerCustom.setImageDrawable(null);
        }

        public void showCustomInnerCircle(StateListDrawable d) {
            mRadioCircleInnerDefault.setVisibility(View.GONE);
            mRadioCircleInnerCustom.setVisibility(View.VISIBLE);
            mRadioCircleInnerCustom.setImageDrawable(d);
        }

        public void hideInnerCircle() {
          mRadioCircleInnerDefault.setVisibility(View.GONE);
          mRadioCircleInnerCustom.setVisibility(View.GONE);
          mRadioCircleInnerCustom.setImageDrawable(null);
        }

        @Override
        protected void onCenterProximity(boolean isCentralItem, boolean animate) {
            super.onCenterProximity(isCentralItem, animate);

            TitledRadioSettingsActivity.activateOrDeactivateTree(itemView, isCentralItem);

            if (animate) {
                // Use ObjectAnimator since it is inefficient to call requestLayout() for every
                // frame in the animation.
                if (isCentralItem) {
                    // The opposite animator is cancelled first so a row that reverses direction
                    // mid-animation starts from its current scale, and an animator already running
                    // in the same direction is left alone rather than restarted. For example, a
                    // row leaving the center at scale 1.0 shrinks toward 0.722 over 150 ms; if it
                    // comes back when it has reached about 0.86, it grows from 0.86 to 1.0.
                    mScaleDownAnimator.cancel();
                    if (!mScaleUpAnimator.isRunning()) {
                        mScaleXUpValues.setFloatValues(mRadioCircle.getScaleX(), TARGET_SCALE);
                        mScaleYUpValues.setFloatValues(mRadioCircle.getScaleY(), TARGET_SCALE);
                        mScaleUpAnimator.start();
                    }
                } else {
                    mScaleUpAnimator.cancel();
                    if (!mScaleDownAnimator.isRunning()) {
                        mScaleXDownValues.setFloatValues(mRadioCircle.getScaleX(), MIN_SCALE);
                        mScaleYDownValues.setFloatValues(mRadioCircle.getScaleY(), MIN_SCALE);
                        mScaleDownAnimator.start();
                    }
                }
            } else {
                // Cancel any currently running animations that might have set up incorrect values.
                mScaleUpAnimator.cancel();
                // Both animators are stopped before the direct set, so a pending animation frame
                // cannot overwrite the new scale.
                mScaleDownAnimator.cancel();
                // Just directly set the scale values when not animating.
                mRadioCircle.setScaleX(isCentralItem ? TARGET_SCALE : MIN_SCALE);
                mRadioCircle.setScaleY(isCentralItem ? TARGET_SCALE : MIN_SCALE);
            }
        }
    }

    // The scale factor applied to the radio circle when the item is away from the center.
    private static final float MIN_SCALE = 0.722f;
    // The scale factor applied to the radio circle when the item is in the center.
    private static final float TARGET_SCALE = 1.0f;

    // The currently selected position.
    private int mSelectedPosition = -1;

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Return the ViewHolder for this item.
        View viewItem = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.wearable_radio_list_view_item_with_summary, null);
        return new ViewHolderItem(viewItem);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int position) {
        ViewHolderItem holder = (ViewHolderItem) viewHolder;
        RadioItem item = getItemAt(position);

        // Only the row at mSelectedPosition shows an inner circle; every other bound row has both
        // inner views hidden, so a holder recycled from the selected position loses its marker.
        if (position == mSelectedPosition) {
            TitledRadioSettingsActivity.selectOrDeselectTree(holder.itemView, true);
            if (item.hasCustomSelectedDrawable()) {
                // State order matters because a StateListDrawable uses the first matching state
                // set: the activated image is listed first, and the WILD_CARD entry, which matches
                // any state, catches everything else.
                StateListDrawable d = new StateListDrawable();
                d.addState(new int[] { android.R.attr.state_activated },
                        item.getCustomSelectedDrawableActivated());
                d.addState(StateSet.WILD_CARD, item.getCustomSelectedDrawableDeactivated());
                holder.showCustomInnerCircle(d);
            } else {
                holder.showDefaultInnerCircle();
            }
        } else {
            TitledRadioSettingsActivity.selectOrDeselectTree(holder.itemView, false);
            holder.hideInnerCircle();
        }
        holder.setText(item.getText());
        // A null summary hides the line and any non-null summary shows it, so a recycled holder
        // never keeps a stale summary.
        if (item.getSummary() != null) {
            holder.setSummaryViewTextAndShow(item.getSummary());
        } else {
            holder.hideSummaryView();
        }

        // getRadioItem later returns this item, so the holder can be mapped back to its data
        // without its position.
        holder.setRadioItem(item);
    }

    /**
     * A null item, or one getRadioItemIndex cannot find (-1), clears the selection. The old row is
     * rebound so it drops its marker, then the new row is rebound if there is one; moving the
     * selection from position 2 to 5 rebinds rows 2 and 5 only.
     */
    public void setSelectedItem(RadioItem item) {
        final int oldSelection = mSelectedPosition;
        if (item == null) {
            mSelectedPosition = -1;
        } else {
            mSelectedPosition = getRadioItemIndex(item);
        }
        notifyItemChanged(oldSelection);
        if (mSelectedPosition != -1) {
            notifyItemChanged(mSelectedPosition);
        }
    }

    /**
     * Must return the item for any position below getItemCount; onBindViewHolder calls it for
     * every bound row.
     */
    public abstract RadioItem getItemAt(int position);

    /**
     * Must return the position getItemAt gives for this item, or -1 when it is absent, which
     * setSelectedItem treats as no selection.
     */
    public abstract int getRadioItemIndex(RadioItem item);
}
