/*
 * A LinearLayout that reports each size change to one optional listener, after LinearLayout has
 * handled the change itself.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EditableHeaderLayout extends LinearLayout {

    public EditableHeaderLayout(Context ctx) {
        this(ctx, null);
    }

    public EditableHeaderLayout(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public EditableHeaderLayout(Context ctx, AttributeSet attrs, int defaultStyle) {
        super(ctx, attrs, defaultStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The super call runs first, so the listener sees the new size already applied to this
        // view.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Only one listener is kept. The setter replaces it, and null stops notifications.
     */
    private OnSizeChangedListener mOnSizeChangedListener;

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        mOnSizeChangedListener = onSizeChangedListener;
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

}
