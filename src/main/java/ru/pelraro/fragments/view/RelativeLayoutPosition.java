/*
 * Layout holding a toolbar area that can be shifted sideways and a mail view panel that dims when
 * the panel is closed. Child views are looked up once after inflation, and the horizontal offset
 * is applied again after every layout so it survives relayouts. Touches over the mail content
 * below the toolbar are consumed here. When the panel is closed, those touches are also kept from
 * the children. Closing and opening play one shared alpha animator forward or back, and its
 * callbacks refresh the panel's background colour.
 */
package ru.pelraro.fragments.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import tormail.mail.ru.R;

import unnamed.AlphaMatrixProperty;

public class RelativeLayoutPosition extends RelativeLayout implements Animator.AnimatorListener
{

	private ObjectAnimator alphaAnimator;

	private int horizontalOffset;

	private View toolbarLayout;
	private View toolbar;
	private View fragmentContainer;
	private View mailViewAndMenu;

	private boolean panelOpen = true;

	private int checkedColor;
	private boolean useSelectionTint;
	private boolean isAnimating;

	public RelativeLayoutPosition(Context context)
	{
		this(context, null);
	}

	public RelativeLayoutPosition(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RelativeLayoutPosition(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Children exist only once inflation has finished, so they are looked up here.
		// toolbarLayout and toolbar are then used unchecked by the layout, offset and touch code.
		findViews();
	}

	private void findViews()
	{
		toolbarLayout = findViewById(R.id.toolbar_layout);
		toolbar = findViewById(R.id.toolbar);
		fragmentContainer = findViewById(R.id.mail_view_fragment_container);
		mailViewAndMenu = findViewById(R.id.mail_view_and_floating_menu);

		checkedColor = getResources().getColor(R.color.state_checked_secondary);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// RelativeLayout has just placed the toolbar area at its rule position, so the stored
		// offset is added again on each pass.
		toolbarLayout.offsetLeftAndRight(horizontalOffset);
	}

	public void setHorizontalOffset(int offset)
	{
		this.horizontalOffset = offset;
		// Moves the area by the difference from its current left, so the left edge lands on the
		// offset: a left of 30 and an offset of 100 move it by 70.
		toolbarLayout.offsetLeftAndRight(horizontalOffset - toolbarLayout.getLeft());
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// With the panel closed, touches over the content never reach the children.
		if((!panelOpen && isPointInContent(event.getX(), event.getY())) || super.onInterceptTouchEvent(event))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(isPointInContent(event.getX(), event.getY()) || super.onTouchEvent(event))
		{
			return true;
		}
		return false;
	}

	private boolean isPointInContent(float x, float y)
	{
		if(fragmentContainer != null)
		{
			Rect rect = new Rect();
			if(fragmentContainer.getGlobalVisibleRect(rect))
			{
				// Moved into this layout's own coordinates, the ones the touch event gives.
				Point offset = new Point();
				getGlobalVisibleRect(new Rect(), offset);
				rect.offset(-offset.x, -offset.y);
				// The top is pushed down by the toolbar's measured height, so a rect top of 150
				// and a 56 px toolbar leave 206.
				rect.set(rect.left, toolbar.getMeasuredHeight() + rect.top, rect.right, rect.bottom);

				if(rect.contains((int) x, (int) y))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void setPanelOpen(boolean value)
	{
		if(panelOpen != value)
		{
			panelOpen = value;

			if(mailViewAndMenu != null)
			{
				ObjectAnimator animator = getAlphaAnimator();
				animator.setTarget(mailViewAndMenu);
				animator.addListener(this);
				if(value)
				{
					// Closing runs alpha from 1.0 down to 0.4 over 100 ms, and opening plays the
					// same animation backwards.
					animator.reverse();
				}
				else
				{
					animator.start();
				}
				updateBackgroundColor();
			}
		}
	}

	private ObjectAnimator getAlphaAnimator()
	{
		if(alphaAnimator == null)
		{
			// The animator is created without a target; setPanelOpen sets the panel as its target
			// before each run.
			alphaAnimator = ObjectAnimator.ofFloat(null, new AlphaMatrixProperty(), 1.0f, 0.4f);
			alphaAnimator.setDuration(100);
		}
		return alphaAnimator;
	}

	public void setUseSelectionTint(boolean useTint)
	{
		this.useSelectionTint = useTint;
		updateBackgroundColor();
	}

	private void updateBackgroundColor()
	{
		if(mailViewAndMenu != null)
		{
			int color;
			if(useSelectionTint)
			{
				// With tint on, the fixed value -1 is used while animating or closed, and
				// transparent only when the panel is open and still. With tint off, the checked
				// colour is always used.
				if(isAnimating || !panelOpen)
				{
					color = -1;
				}
				else
				{
					color = Color.TRANSPARENT;
				}
			}
			else
			{
				color = checkedColor;
			}
			mailViewAndMenu.setBackgroundColor(color);
		}
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		setAnimating(true);
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		setAnimating(false);
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
		setAnimating(false);
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
		setAnimating(true);
	}

	private void setAnimating(boolean animating)
	{
		// Every animation callback comes through here, so the background colour follows the
		// animation state as it changes.
		isAnimating = animating;
		updateBackgroundColor();
	}
}
