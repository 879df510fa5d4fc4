/*
 * Sizes the month pager to its content. Unless the parent fixes the height, each attached page is
 * measured at the pager's width, and the tallest one sets an exact height for the normal ViewPager
 * pass.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The month pager shown in the date dialog. Its height is that of its tallest page, so a month
 * grid keeps its natural height inside a dialog.
 */
public class DatePickerViewPager extends ViewPager {

    public DatePickerViewPager(Context context) {
        super(context);
    }

    public DatePickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The bound is large but still fits the size bits of a MeasureSpec. Pages of 300
                // and 340 px give an exact 340; no pages give 0.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
