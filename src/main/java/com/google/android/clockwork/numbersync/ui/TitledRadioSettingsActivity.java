/*
 * Base activity for a settings screen that shows a header above a scrollable wheel of radio items
 * and keeps at most one item selected. A subclass supplies the adapter and header text and calls
 * initializeLayout, which inflates the views, wires the scroll, layout and click listeners, and
 * applies round or square margins. Taps arrive in onClick and go through setSelectedRadioItem.
 * That method keeps mSelectedItemIndex in step with the adapter, fires the subclass callbacks and
 * posts a scroll through mHandler, which exists only after onCreate. Scroll and layout callbacks
 * slide the header up together with the first item.
 */
package com.google.android.clockwork.numbersync.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WearableListView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.views.ViewUtils;

/**
 * <p/>
 * Implements a simple UI structure designed to showcase some radio choices in a settings context.
 * Methods are provided for subclasses to override in order to tailor the activity and populate
 * data.
 * <p/>
 * To populate the list of radio items, override the {@link #getRadioAdapter()} method. This
 * method should return the {@link SettingsRadioAdapter} implementation which should be used to
 * back the list of radio items. The UI is built by calling {@link #initializeLayout()}.
 * <p/>
 * Tapping an item in the list selects it; at most one item is selected at a time. Tapping the
 * already selected item again does not deselect it, it is reported through
 * {@link #onSelectedRadioItemTapped(SettingsRadioAdapter.SettingsRadioItem)} instead.
 */
public abstract class TitledRadioSettingsActivity<T> extends Activity
        implements View.OnLayoutChangeListener, WearableListView.ClickListener {
    /**
     * The header which is shown at the top of the wearable list view, usually used for describing
     * the divided area of the UI.
     */
    protected TextView mHeader;

    /** The wearable list view which contains the settings items. */
    protected WearableListView mWheel;

    /** The initial desired height of the header view. */
    private int mInitialHeaderHeight;

    /**
     * The height in pixels of the chin. Needed only for circular devices to determine an offset
     * from the bottom.
     */
    private static int sChinOffset;

    /** The currently selected item index. */
    private int mSelectedItemIndex = -1;

    /**
     * Posts wheel scrolls so they run after the current event. It is created in onCreate, and
     * while it is null, scroll requests are skipped.
     */
    private Handler mHandler;

    /**
     * Taps on the empty area above the first item do nothing; only item taps change the selection.
     */
    @Override
    public void onTopEmptyRegionClick() {
        // no-op
    }

    /**
     * Determines the translation value which should be applied as a y-axis delta to the header
     * view.  The header is moved up together with the first item, but never by more than its own
     * initial height and never below its original position.
     */
    private void adjustHeaderTranslation() {
        // Stays 0 when the wheel has no children, which yields a translation of 0.
        int delta = 0;

        if (mWheel.getChildCount() > 0) {
            int listCenter = mWheel.getCentralViewTop();
            View view = mWheel.getChildAt(0);
            // delta is how far the first visible child sits above the top of the central view, so
            // it grows as the list scrolls up.
            delta = listCenter - view.getTop();
        }

        // Clamps -delta into the range from -mInitialHeaderHeight to 0. With an initial height of
        // 40, a central top of 100 and a first child top of 70, delta is 30 and the translation is
        // -30. A child top of 20 gives -80, which clamps to -40. A child top of 120 gives +20,
        // which clamps to 0.
        float translation = Math.min(Math.max(-mInitialHeaderHeight, -delta), 0);

        View itemView = mWheel.getChildAt(0);
        int position = mWheel.getChildAdapterPosition(itemView);

        // Only translate while the first item is at the top, or when the header is moved up.
        if (position == 0 || translation < 0) {
            // When a later item is on top and the clamp yields 0, the header keeps its last
            // translation, so it stays hidden instead of dropping back into view.
            mHeader.setTranslationY(translation);
        }
    }

    /**
     * A click listener for the {@link #mWheel} that defines behavior for tapping the radio items.
     * <p/>
     * When an item is tapped it is delegated to the selection method.
     *
     * @param viewHolder The current view holder that's being clicked.
     */
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast requires the adapter's view holders to be RadioAdapter.ViewHolderItem. A user
        // tap both notifies the subclass and scrolls the item to the center.
        RadioAdapter.ViewHolderItem viewHolderItem = (RadioAdapter.ViewHolderItem) viewHolder;
        RadioAdapter.RadioItem radioItem = viewHolderItem.getRadioItem();

        setSelectedRadioItem((SettingsRadioAdapter.SettingsRadioItem<T>) radioItem, true, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created only once, even if onCreate runs again on the same instance;
        // scrollToPosition depends on it.
        if (mHandler == null) {
            mHandler = new Handler();
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // A header layout records its height, while any wheel layout re-applies the header
        // translation using that height.
        if (view == mHeader) {
            mInitialHeaderHeight = bottom - top;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();

            // Adds the top margin so the header can slide fully out of view; a 48 pixel header
            // with a 16 pixel top margin gives 64. The cast needs the header's layout params to be
            // margin params.
            mInitialHeaderHeight += params.topMargin;
        } else if (view == mWheel) {
            adjustHeaderTranslation();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        switch (keyCode) {
            // KEYCODE_NAVIGATE_OUT finishes the activity and is reported as handled; every other
            // key goes to the default handling.
            case KeyEvent.KEYCODE_NAVIGATE_OUT:
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    private void setSelectedRadioItem(SettingsRadioAdapter.SettingsRadioItem<T> item,
            boolean callListeners, boolean scrollTo) {
        final SettingsRadioAdapter adapter = getRadioAdapter();
        // The selection counts as changed when the item's adapter index differs from
        // mSelectedItemIndex, which is -1 while nothing is selected.
        boolean didSelectionChange = adapter.getRadioItemIndex(item) != mSelectedItemIndex;

        if (didSelectionChange) {
            adapter.setSelectedItem(item);
            // The previous item is looked up by its stored index before mSelectedItemIndex is
            // overwritten, so this order matters.
            if (mSelectedItemIndex != -1) {
                onRadioItemUnselected(
                        (SettingsRadioAdapter.SettingsRadioItem<T>) adapter.getItemAt(mSelectedItemIndex));
            }

            mSelectedItemIndex = adapter.getRadioItemIndex(item);
        }

        // A changed selection reports onRadioItemSelected. Tapping the item that is already
        // selected reports onSelectedRadioItemTapped instead, and nothing is deselected.
        if (callListeners) {
            if (didSelectionChange) {
                onRadioItemSelected(item);
            } else {
                onSelectedRadioItemTapped(item);
            }
        }

        if (scrollTo) {
            // With no selection, the wheel goes back to the first item.
            if (mSelectedItemIndex == -1) {
                scrollToPosition(0);
            } else {
                scrollToPosition(mSelectedItemIndex);
            }
        }
    }

    private void scrollToPosition(final int position) {
        if (mHandler != null) {
            // Posting defers the scroll until the current click or layout pass has finished. Any
            // exception from the scroll is printed and not rethrown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWheel.scrollToPosition(position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Programmatic selection updates the adapter and scrolls, but calls none of the subclass
     * callbacks, so restoring a saved choice is not reported as a new change.
     */
    public void setSelectedRadioItem(RadioAdapter.RadioItem radioItem) {
        setSelectedRadioItem((SettingsRadioAdapter.SettingsRadioItem<T>) radioItem, false, true);
    }

    /**
     * Abstract method to be implemented by subclasses which defines behavior for when a SettingsRadioItem is selected.
     * <p/>
     * This is expected to be the primary mechanism for performing actual system changes, etc.
     *
     * @param radioItem The item selected as a single-state item.
     */
    protected abstract void onRadioItemSelected(SettingsRadioAdapter.SettingsRadioItem<T> radioItem);

    /**
     * Abstract method to be implemented by subclasses which defines behavior for when the same
     * SettingsRadioItem that has already been selected is re-tapped.
     *
     * @param radioItem The item that has already been selected.
     */
    protected abstract void onSelectedRadioItemTapped(SettingsRadioAdapter.SettingsRadioItem<T> radioItem);

    /**
     * Concrete method that can be implemented by subclasses in order to define behavior for when
     * a SettingsRadioItem is unselected.  This call should <b>not</b> be used for
     * actual system changes, etc.  Instead, this call can be used for UI changes.
     *
     * @param radioItem The newly unselected SettingsRadioItem.
     */
    protected void onRadioItemUnselected(SettingsRadioAdapter.SettingsRadioItem<T> radioItem) {
        // no-op
    }

    /**
     * @return A String which is to be used as the header.  The string will be injected as the
     * value of the topmost UI element and will be used for describing the settings group.
     */
    protected abstract String getHeaderText();

    /**
     * @return The RadioAdapter which will be populated with SettingsRadioItems as the backing
     * data for the wheel.
     */
    protected abstract SettingsRadioAdapter getRadioAdapter();

    /**
     * Default method that will programmatically configure the UI using the
     * {@code wearable_radio_list_view} layout.
     */
    protected void initializeLayout() {
        initializeLayout(R.layout.wearable_radio_list_view);
    }

    /**
     * Method which will programmatically configure the UI.  This method does what the main
     * {@link #initializeLayout()} method does with a caller-provided layout.
     *
     * @param layoutRes The layout to inflate; it must contain the {@code wheel} and
     *                  {@code header} views.
     */
    protected void initializeLayout(int layoutRes) {
        // The adapter is fetched once and captured for the one-time layout listener below.
        // setSelectedRadioItem calls getRadioAdapter again, so both paths expect the same adapter
        // instance.
        final SettingsRadioAdapter adapter = getRadioAdapter();

        // Views can be found only after the content view is set, and the layout must hold the
        // wheel and header ids.
        setContentView(layoutRes);

        mWheel = (WearableListView) findViewById(R.id.wheel);
        mHeader = (TextView) findViewById(R.id.header);

        // Ensure that we get the appropriate callbacks for when the view changes.
        mHeader.addOnLayoutChangeListener(this);

        // Inject header text.
        mHeader.setText(getHeaderText());

        // Inject adapter values.
        mWheel.setAdapter(adapter);
        mWheel.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onAbsoluteScrollChange(int scroll) {
            }

            @Override
            public void onCentralPositionChanged(int centralPosition) {
            }

            @Override
            public void onScroll(int scroll) {
                // Every scroll step moves the header along with the first item.
                adjustHeaderTranslation();
            }

            @Override
            public void onScrollStateChanged(int scrollState) {
            }
        });

        // Attach click handlers to the wheel.
        mWheel.setClickListener(this);
        // Wheel layout changes also re-apply the header translation, which covers layouts that
        // happen without a scroll.
        mWheel.addOnLayoutChangeListener(this);

        // Change animations should not use the default duration.
        mWheel.getItemAnimator().setChangeDuration(120);

        // Margins and paddings are applied after the listeners are wired and before the first
        // layout pass.
        positionOnCircular(this, mHeader, mWheel);

        mWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Re-apply the current selection once the wheel has been laid out.
                if (mSelectedItemIndex != -1) {
                    // Resetting the index to -1 makes the stored selection look new. The adapter
                    // is therefore updated and the wheel scrolls to the item once views exist, and
                    // no onRadioItemUnselected call is made for that same item. Nothing happens if
                    // no item was chosen before the first layout.
                    int selectedIndex = mSelectedItemIndex;
                    mSelectedItemIndex = -1;
                    setSelectedRadioItem(adapter.getItemAt(selectedIndex));
                }
                // Removing itself makes this listener run only for the first global layout.
                mWheel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Conditionally sets offsets/padding/margin on the necessary views, depending on whether the
     * device screen is circular.
     *
     * @param context The context which is needed for resources, etc.
     * @param header The title header, relative to which the wheel is offset. Must be a view within
     *               a parent FrameLayout.
     * @param wheel The selectable wheel list which needs to offset its items from the header.
     */
    private static void positionOnCircular(Context context, View header, final ViewGroup wheel) {
        // Round screens get a centered header and wheel padding that lifts the last items above
        // the chin; square screens get a left-aligned header and fixed paddings.
        if (ViewUtils.isCircular(context)) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) header.getLayoutParams();

            params.topMargin = (int) context.getResources()
                    .getDimension(R.dimen.header_padding_top_round);
            params.leftMargin = (int) context.getResources()
                    .getDimension(R.dimen.list_margin_left_round);
            params.rightMargin = (int) context.getResources()
                    .getDimension(R.dimen.list_margin_left_round);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            header.setLayoutParams(params);

            // Text gravity changes only when the header is a TextView; other views get only the
            // margins and layout gravity.
            if (header instanceof TextView) {
                ((TextView) header).setGravity(Gravity.CENTER);
            }

            final int leftPadding =
                    (int) context.getResources().getDimension(R.dimen.list_margin_left_round);
            final int rightPadding =
                    (int) context.getResources().getDimension(R.dimen.list_margin_right_round);
            final int topPadding =
                    (int) context.getResources().getDimension(R.dimen.list_margin_top_bottom_round);
            final int bottomPadding =
                    (int) context.getResources().getDimension(R.dimen.list_margin_top_bottom_round);

            // Start with nominal padding to shift the items above the chin.
            wheel.setPadding(leftPadding, topPadding, rightPadding, sChinOffset + bottomPadding);

            // With clipping off, items still draw inside the padding as they scroll toward the
            // edges.
            wheel.setClipToPadding(false);

            // Once we get window insets, accommodate any chin offset.
            wheel.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    // sChinOffset is static, so the inset seen here also sets the starting bottom
                    // padding of later instances before their own insets arrive. For example, a 30
                    // pixel bottom inset plus 10 pixels of padding gives 40.
                    sChinOffset = windowInsets.getSystemWindowInsetBottom();
                    wheel.setPadding(leftPadding, topPadding, rightPadding,
                            sChinOffset + bottomPadding);
                    // The listener removes itself after the first insets and consumes them, so
                    // later inset changes do not re-pad the wheel.
                    view.setOnApplyWindowInsetsListener(null);
                    return windowInsets.consumeSystemWindowInsets();
                }
            });
        } else {
            // Square.  Align the header to the left and use the square margins and paddings.

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) header.getLayoutParams();

            params.topMargin = (int) context.getResources()
                    .getDimension(R.dimen.header_padding_top_square);
            params.leftMargin = (int) context.getResources()
                    .getDimension(R.dimen.list_margin_left_square);
            params.rightMargin = (int) context.getResources()
                    .getDimension(R.dimen.list_margin_right_square);
            params.gravity = Gravity.LEFT;

            header.setLayoutParams(params);

            Resources resources = context.getResources();

            // getDimensionPixelOffset truncates the same way as the (int) casts used for the
            // margins.
            wheel.setPadding(
                    resources.getDimensionPixelOffset(R.dimen.list_margin_left_square),
                    resources.getDimensionPixelOffset(R.dimen.list_margin_top_bottom_square),
                    resources.getDimensionPixelOffset(R.dimen.list_margin_right_square),
                    resources.getDimensionPixelOffset(R.dimen.list_margin_top_bottom_square));
            wheel.setClipToPadding(false);
        }
    }


    /**
     * Sets the selected state on the view and then on every descendant, depth first, so that
     * nested children follow their item.
     */
    static void selectOrDeselectTree(View v, boolean selected) {
        v.setSelected(selected);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                selectOrDeselectTree(vg.getChildAt(i), selected);
            }
        }
    }

    /**
     * Uses the same recursion as selectOrDeselectTree, but for the activated state.
     */
    static void activateOrDeactivateTree(View v, boolean activated) {
        v.setActivated(activated);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                activateOrDeactivateTree(vg.getChildAt(i), activated);
            }
        }
    }
}
