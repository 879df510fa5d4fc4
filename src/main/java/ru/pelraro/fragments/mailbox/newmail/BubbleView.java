/*
 * Lays out a recipient bubble as a RelativeLayout that paints a styled background drawable over
 * its children. It adds an invalid drawable state and plays a scale animation when the selection
 * changes. The constructor reads the background and an optional baseline child index from
 * attributes, then loads both animations. setInvalid feeds onCreateDrawableState, which pushes the
 * merged state into the background. Once the first layout pass has run, getBaseline can align the
 * bubble on one child's baseline.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import tormail.mail.ru.R;

import unnamed.QuickActionResources;

public class BubbleView extends RelativeLayout {

	/**
	 * Null if the attribute gives no drawable, which onCreateDrawableState allows for.
	 */
	private Drawable background;
	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;

	private boolean invalid;
	/**
	 * Index of the child whose baseline the bubble reports; -1 when the attribute is absent.
	 */
	private int baselineChildIndex = -1;
	/**
	 * Set by the first onLayout and never cleared; getBaseline reads child positions only after
	 * it.
	 */
	private boolean laidOut = false;

	public BubbleView(Context context) {
		this(context, null);
	}

	public BubbleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadStyledAttributes(attrs);
		loadAnimations(context);
	}

	private void loadStyledAttributes(AttributeSet attrs) {
		// Index 0 of each attribute array holds the value read. Both arrays are recycled in the
		// finally block even if a read throws.
		TypedArray backgroundAttribute = getContext().obtainStyledAttributes(attrs, QuickActionResources.Styleable.bubbleViewAttrs, 0, 0);
		TypedArray baselineProps = getContext().obtainStyledAttributes(attrs,
				QuickActionResources.Styleable.baselineAttrs);
		try {
			background = backgroundAttribute.getDrawable(0);
			baselineChildIndex = baselineProps.getInteger(0, -1);
		} finally {
			backgroundAttribute.recycle();
			baselineProps.recycle();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Bounds are reset on every draw so the drawable tracks the current size. It is drawn
		// after super.draw, so it sits on top of the children.
		background.setBounds(0, 0, getWidth(), getHeight());
		background.draw(canvas);
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		if (this.invalid != invalid) {
			this.invalid = invalid;
			refreshDrawableState();
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] states = super.onCreateDrawableState(extraSpace + 1); // Reserve space for invalid state drawable
		if (invalid) {
			// Merging needs the extra slot reserved above; without it the array would have no room
			// for the invalid attribute.
			mergeDrawableStates(states, new int[]{R.attr.invalid});
		}
		if (background != null) {
			background.setState(states);
		}
		return states;
	}

	public void updateAnimation() {
		applyAnimation();
	}

	protected void applyAnimation() {
		setAnimation(getCurrentAnimation());
	}

	public Animation getCurrentAnimation() {
		return !isSelected() ? scaleInAnimation : scaleOutAnimation;
	}

	@Override
	public void setSelected(boolean selected) {
		// The animation is chosen before super.setSelected, so getCurrentAnimation still sees the
		// old state. Going from unselected to selected picks scaleInAnimation, and the reverse
		// picks scaleOutAnimation.
		if (isSelected() != selected) {
			updateAnimation();
		}
		super.setSelected(selected);
	}

	private void loadAnimations(Context context) {
		scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
		scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		laidOut = true;
	}

	@Override
	public int getBaseline() {
		int baseline;
		// Only an index above zero uses a child; 0 and -1 fall back to the RelativeLayout
		// baseline. Example: child top 10, child baseline 20 and top margin 4 give 34.
		if (baselineChildIndex > 0 && laidOut) {
			View childAt = getChildAt(baselineChildIndex);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) childAt.getLayoutParams();
			int childTop = childAt.getTop();
			int childBaseline = childAt.getBaseline();
			baseline = childTop + childBaseline + lp.topMargin;
		} else {
			baseline = super.getBaseline();
		}
		return baseline;
	}
}
