/*
 * Slide stack for the mail screen that narrows which nested views count as horizontally scrollable
 * and clips the background of the first item.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.view.slide.SlideStackView;

import unnamed.ViewScrollCompat;

public class MailSlideStackView extends SlideStackView
{

	public MailSlideStackView(Context context)
	{
		this(context, null);
	}

	public MailSlideStackView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.style.Theme_Black);
	}

	public MailSlideStackView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canScroll(View v, boolean checkV, int dx)
	{
		// Only views flagged for checking can claim the scroll, and they are asked about direction
		// -dx, opposite to the drag delta.
		return checkV && ViewScrollCompat.canScrollHorizontally(v, -dx);
	}

	@Override
	public void drawItemBackground(Canvas canvas, int position, Rect bounds)
	{
		if(position == 0)
		{
			// Item 0's background starts at the right edge of the last child's rect: with bounds 0
			// to 480 and a child ending at 240, only 240 to 480 is drawn, and nothing is drawn if
			// no width is left.
			Rect rect = getViewRect(getChildAt(getChildCount() - 1));
			bounds.left = rect.right;
			if(!bounds.isEmpty())
			{
				super.drawItemBackground(canvas, position, bounds);
			}
		}
		else
		{
			super.drawItemBackground(canvas, position, bounds);
		}
	}

}
