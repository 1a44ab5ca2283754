/*
 * A text view that, while dynamic resizing is enabled, shrinks its font until the text fits its
 * width on one line, down to half of the size it was created with. Disabling it restores that
 * size.
 */
package com.google.android.clockwork.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DynamicEditTextView extends TextView {
    private final float mMaxTextSize;
    private boolean mDynamicResizing;

    public DynamicEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public void setDynamicResizingEnabled(boolean enabled) {
        mDynamicResizing = enabled;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getPaddingLeft() - getPaddingRight();
        if (mDynamicResizing && width > 0) {
            getPaint().setTextSize(mMaxTextSize);
            float textWidth = getPaint().measureText(getText().toString());
            float size = textWidth > width ? mMaxTextSize * width / textWidth : mMaxTextSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMaxTextSize / 2));
        }
    }
}
