/*
 * A TextView that measures once and then replays that result. Once a full pass has left all four
 * sizes positive, each later onMeasure sets the cached measured size and pins the width and height
 * to the cached values, ignoring the new measure specs.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SingleMeasureTextView extends TextView {

    private int mLastWidth = 0;
    private int mLastHeight = 0;
    /**
     * Zero means not cached yet. All four values must be positive before the cache is used.
     */
    private int mLastMeasuredWidth = 0;
    private int mLastMeasuredHeight = 0;

    public SingleMeasureTextView(Context context) {
        super(context);
    }

    public SingleMeasureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleMeasureTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(hasCachedMeasure()) {
            setMeasuredDimension(mLastMeasuredWidth, mLastMeasuredHeight);
            // TextView's setWidth and setHeight fix both the minimum and maximum to these pixel
            // sizes.
            setWidth(mLastWidth);
            setHeight(mLastHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Remember the sizes so that later passes reuse them
            mLastWidth = getWidth();
            // getWidth and getHeight reflect the last layout, not this measure. They stay 0 until
            // the view has been laid out, so the cache only takes effect on a measure that follows
            // a layout.
            mLastHeight = getHeight();
            mLastMeasuredWidth = getMeasuredWidth();
            mLastMeasuredHeight = getMeasuredHeight();
        }
    }

    private boolean hasCachedMeasure() {
        // A single zero among the four values forces a full measure.
        return mLastMeasuredHeight > 0 && mLastMeasuredWidth > 0 && mLastHeight > 0 && mLastWidth > 0;
    }
}
