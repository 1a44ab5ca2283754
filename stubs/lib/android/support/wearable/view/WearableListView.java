/*
 * Stand-in for the wearable support library's WearableListView, which no registry serves (the real
 * one is a RecyclerView, which no jar brings either). It shows one row per adapter item, top to
 * bottom, rebuilt when the adapter reports a change. One row is the central one: the first, or the
 * one last scrolled to. Rows hear whether they are central, scroll listeners hear when the central
 * row moves, and the click listener hears taps on rows and on the empty region above them.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends LinearLayout {
    private Adapter mAdapter;
    private ClickListener mClickListener;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final ItemAnimator mItemAnimator = new ItemAnimator();
    private int mCentralPosition;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        recycleRows();
        mAdapter = adapter;
        adapter.mListView = this;
        rebuildRows();
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    /** The top of the central row, or of the list's content when it has no rows. */
    public int getCentralViewTop() {
        return mHolders.isEmpty()
                ? getPaddingTop() : mHolders.get(mCentralPosition).itemView.getTop();
    }

    /** The adapter position of a row's view, or -1 for a view that is not a row. */
    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder.mPosition;
            }
        }
        return -1;
    }

    /** Makes the row at the position the central one. */
    public void scrollToPosition(int position) {
        if (position < 0 || position >= mHolders.size() || position == mCentralPosition) {
            return;
        }
        mCentralPosition = position;
        updateCenterProximity();
        for (OnScrollListener listener : mScrollListeners) {
            listener.onCentralPositionChanged(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mClickListener != null
                && (mHolders.isEmpty() || event.getY() < mHolders.get(0).itemView.getTop())) {
            mClickListener.onTopEmptyRegionClick();
        }
        return true;
    }

    private void recycleRows() {
        for (ViewHolder holder : mHolders) {
            mAdapter.onViewRecycled(holder);
        }
        mHolders.clear();
        removeAllViews();
    }

    private void rebuildRows() {
        recycleRows();
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            final ViewHolder holder =
                    mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(position));
            holder.mPosition = position;
            mAdapter.onBindViewHolder(holder, position);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onClick(holder);
                    }
                }
            });
            mHolders.add(holder);
            addView(holder.itemView);
        }
        mCentralPosition = Math.max(0, Math.min(mCentralPosition, mHolders.size() - 1));
        updateCenterProximity();
    }

    private void rebindRow(int position) {
        if (position >= 0 && position < mHolders.size()) {
            mAdapter.onBindViewHolder(mHolders.get(position), position);
        }
    }

    private void updateCenterProximity() {
        for (ViewHolder holder : mHolders) {
            holder.onCenterProximity(holder.mPosition == mCentralPosition, false);
        }
    }

    /** Receives taps on rows and on the empty region above the first row. */
    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    /** Rows of this list change without animation, so the duration has nothing to time. */
    public static class ItemAnimator {
        public void setChangeDuration(long changeDuration) {
        }
    }

    /** Creates and binds the rows of the list. */
    public abstract static class Adapter {
        private WearableListView mListView;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Called when a row's view is dropped from the list. */
        public void onViewRecycled(ViewHolder holder) {
        }

        public void notifyDataSetChanged() {
            if (mListView != null) {
                mListView.rebuildRows();
            }
        }

        /** Rebinds the row at the position; a position outside the list, such as -1, is ignored. */
        public void notifyItemChanged(int position) {
            if (mListView != null) {
                mListView.rebindRow(position);
            }
        }
    }

    /** The view of one row and its position. */
    public static class ViewHolder {
        public final View itemView;
        private int mPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getPosition() {
            return mPosition;
        }

        /** Tells the row whether it is the central one. */
        protected void onCenterProximity(boolean isCentralItem, boolean animate) {
        }
    }
}
