/*
 * Measures its height once per height spec, using the typeface chosen by a styled flag, and then
 * restores the highlighted typeface. It then measures again with that height as an exact spec.
 * Both measure calls go to the caching parent, so once that cache is filled they return the stored
 * sizes and the exact height spec has no effect.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import unnamed.QuickActionResources;

//This class is united copy-paste from MailItemTextView and MeasuredHighlightedTextView
public class MeasuredMailItemTextView extends MeasuredHighlightedTextView
{
    private int lastMeasuredHeight = -1;
    private boolean styleEnabled;
    private int measuredContentHeight;

    public MeasuredMailItemTextView(Context context)
    {
        this(context, null);
    }

    public MeasuredMailItemTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MeasuredMailItemTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadAttributes(Context context, AttributeSet attrs)
    {
        super.loadAttributes(context, attrs);
        // The first attribute of the styleable array is read, defaulting to true when unset, and
        // the array is recycled afterwards.
        TypedArray ta = context.obtainStyledAttributes(attrs, QuickActionResources.Styleable.MAIL_ITEM_TEXT_VIEW);
        if(ta != null)
        {
            styleEnabled = ta.getBoolean(0, true);
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The key is the height spec alone, so a change only in the width spec skips the typeface
        // swap and reuses the stored height.
        if(lastMeasuredHeight != heightMeasureSpec)
        {
            applyTypeface(styleEnabled);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            lastMeasuredHeight = heightMeasureSpec;
            measuredContentHeight = getMeasuredHeight();

            applyTypeface(isHighlighted());
        }
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredContentHeight, View.MeasureSpec.EXACTLY));
    }
}
