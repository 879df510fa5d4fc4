/*
 * Mail list row for a thread that adds a message counter beside the subject. registerChild keeps
 * the child with the counter id. The leading row's measurement and layout pass the subject and
 * counter together to the base helpers. After the base layout pass, onLayout places the counter
 * again, flush against the right padding, with its top taken from its own top margin.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tormail.mail.ru.R;

public class ThreadItemView extends MailsItemView {

    private View counterView;

    public ThreadItemView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
    }

    public ThreadItemView(final Context context) {
        this(context, null);
    }

    public ThreadItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void registerChild(View child) {
        if (child.getId() == R.id.counter) {
            // The counter is not passed to the superclass, so only this class tracks it.
            counterView = child;
        } else {
            super.registerChild(child);
        }
    }

    @Override
    protected void measureLeadingViews(final int allowedWidth) {
        // The subject and counter share the leading row width.
        measureViewsWidth(allowedWidth, 0, getSubjectView(), counterView);
    }

    @Override
    protected int layoutLeadingViews(final int left, final int top) {
        return layoutViewsVertically(left, top, 0, getSubjectView(), counterView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This runs after the base layout, so the counter's final position overrides wherever the
        // shared row placed it.
        layoutCounter();
    }

    protected void layoutCounter() {
        final int counterRight = getMeasuredWidth() - getPaddingRight();
        // Example: with a width of 480, right padding of 16 and a counter 40 wide, the counter
        // spans 424 to 464.
        final int counterLeft = counterRight - counterView.getMeasuredWidth();
        // The top is measured from the view's top edge using only the margin, without adding top
        // padding.
        final int counterTop = ((ViewGroup.MarginLayoutParams) counterView.getLayoutParams()).topMargin;
        final int counterBottom = counterTop + counterView.getMeasuredHeight();
        counterView.layout(counterLeft, counterTop, counterRight, counterBottom);
    }

    /**
     * Subclasses use this to measure and lay out the counter alongside their own views.
     */
    public View getCounterView() {
        return counterView;
    }
}
