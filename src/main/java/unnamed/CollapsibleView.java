/*
 * Animates a view's height between zero and its measured content height to expand or collapse it.
 * Expand and collapse each start an animation only when none is running; the animating flag is set
 * when one starts and cleared by the shared listener when it ends. Each height animation measures
 * the content height once, at construction, against the parent's inner width. When any animation
 * ends, the layout height captured at construction is put back on the view.
 */
package unnamed;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class CollapsibleView {
	private final View view;
	private final int expandedHeight;
	private final long duration;
	private final Interpolator interpolator;

	private boolean animating;

	public static View getView(CollapsibleView collapsibleView) {
		return collapsibleView.view;
	}

	public static int getExpandedHeight(CollapsibleView collapsibleView) {
		return collapsibleView.expandedHeight;
	}

	public CollapsibleView(View view) {
		this.view = view;
		// Captured once from the layout params, so it can be a fixed size or a layout constant; it
		// is restored after every animation so the view returns to its original sizing rule.
		expandedHeight = view.getLayoutParams().height;
		duration = 150;
		interpolator = new AccelerateDecelerateInterpolator();
	}

	/**
	 * Returns false and does nothing while an animation is in progress; otherwise starts one and
	 * returns true.
	 */
	public boolean expand() {
		if (!animating) {
			startAnimation(new ExpandAnimation(view));
			return true;
		}
		return false;
	}

	public boolean collapse() {
		if (!animating) {
			startAnimation(new CollapseAnimation(view));
			return true;
		}
		return false;
	}

	private void startAnimation(Animation animation) {
		animating = true;
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		animation.setAnimationListener(new HeightRestoreListener());
		view.startAnimation(animation);
	}

	static class ExpandAnimation extends HeightAnimation {


		public ExpandAnimation(View view) {
			super(view);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			View view = getView();
			view.setVisibility(View.VISIBLE);
			// A measured height of zero leaves the layout height untouched, but the view is still
			// made visible.
			if (getHeight() > 0) {
				// With a measured height of 200 px and interpolatedTime 0.5, the view is set to
				// 100 px.
				view.getLayoutParams().height = (int) (getHeight() * interpolatedTime);
				view.requestLayout();
			}
		}
	}

	static class CollapseAnimation extends HeightAnimation {

		public CollapseAnimation(View view) {
			super(view);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			View view = getView();
			// With a measured height of 200 px and interpolatedTime 0.25, the view is set to 150
			// px.
			view.getLayoutParams().height = (int) (getHeight() * (1 - interpolatedTime));
			view.requestLayout();
			// Hidden only at the final frame, so the view keeps drawing while it shrinks and takes
			// no space afterwards.
			if (interpolatedTime >= 1) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public class HeightRestoreListener implements Animation.AnimationListener {

		private HeightRestoreListener() {
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Cleared first so expand or collapse can be called again from this point on.
			animating = false;
			// The height reset is posted so it runs after this animation callback returns, not
			// inside it.
			CollapsibleView.getView(CollapsibleView.this).post(new Runnable() {
				@Override
				public void run() {
					getView(CollapsibleView.this).getLayoutParams().height = getExpandedHeight(CollapsibleView.this);
					getView(CollapsibleView.this).requestLayout();
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	static class HeightAnimation extends Animation {
		private final View view;
		private final int height;

		public HeightAnimation(View view) {
			this.view = view;
			this.height = measureContentHeight(view);
		}

		private int measureContentHeight(View list) {
			// The width is capped at the parent's inner width; the height cap is the largest size
			// a MeasureSpec can hold, so the content reports its full natural height.
			list.measure(View.MeasureSpec.makeMeasureSpec(getAvailableWidth(list), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST));
			return list.getMeasuredHeight();
		}

		private int getAvailableWidth(View list) {
			// width available inside the parent's padding
			View parent = (View) list.getParent();
			// The parent must be a View that has been laid out; for example a 480 px parent with
			// 16 px padding on each side gives 448.
			return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

		public int getHeight() {
			return height;
		}

		public View getView() {
			return view;
		}
	}
}
