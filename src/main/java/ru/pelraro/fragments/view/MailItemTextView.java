/*
 * Text view for a mail row whose height does not follow its highlighted state, which
 * setUnreadStyle sets. Height is measured with the typeface picked by a styled flag. The
 * highlighted typeface is then restored, and the view is measured again with that stored height as
 * an exact spec.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.uikit.view.HighlightedTextView;

import unnamed.QuickActionResources;

public class MailItemTextView extends HighlightedTextView
{
	private int lastMeasuredHeight = -1;
	private boolean styleEnabled;
	private int measuredContentHeight;

	public MailItemTextView(Context context)
	{
		this(context, null);
	}

	public MailItemTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MailItemTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setUnreadStyle(boolean value)
	{
		setHighlighted(value);
	}

	@Override
	public void loadAttributes(Context context, AttributeSet attrs)
	{
		super.loadAttributes(context, attrs);
		// The first attribute of the styleable array is read, defaulting to true when unset; the
		// array is recycled as the framework requires.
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
		// Only the height spec is compared, so a new width spec alone reuses the stored height
		// while width is still measured with the current typeface.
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
