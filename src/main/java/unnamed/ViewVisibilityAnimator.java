/*
 * Slides a view vertically in and out by its own height. show animates translationY to 0 and ends
 * VISIBLE, and hide animates to minus the measured height and ends GONE, both over 250 ms. Each
 * direction cancels the other's pending animator first. The shared listener clears both animator
 * fields when an animation ends or is cancelled.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ViewVisibilityAnimator {

    private View view;

    private ViewPropertyAnimator hideAnimator;
    private ViewPropertyAnimator showAnimator;

    public ViewVisibilityAnimator(View view) {
        this.view = view;
    }

    /**
     * A view still sliding out is VISIBLE yet reports false, because hideAnimator stays set until
     * the hide ends.
     */
    public boolean isShown() {
        return view.getVisibility() == View.VISIBLE && hideAnimator == null;
    }

    public void show(boolean animate) {
        if (animate) {
            // A view not yet laid out has height 0, so it is measured unconstrained and placed one
            // measured height above its slot, so the slide starts hidden.
            if (view.getHeight() == 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                view.setTranslationY(-view.getMeasuredHeight());
            }

            if (hideAnimator != null) {
                hideAnimator.cancel();
            }

            // Start and end visibility are both VISIBLE, so the view appears as soon as the slide
            // begins.
            showAnimator = view.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(250)
                    .setListener(new VisibilityAnimatorListener(view, View.VISIBLE, View.VISIBLE));
            showAnimator.start();
        } else {
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            view.setTranslationY(0);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean animate) {
        if (animate) {
            if (showAnimator != null) {
                showAnimator.cancel();
            }

            // For a view not yet laid out, the measurement supplies the distance, and the slide
            // starts from its resting position.
            if (view.getHeight() == 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                view.setTranslationY(0);
            }
            hideAnimator = view.animate().translationY(-view.getMeasuredHeight()).setInterpolator(new AccelerateInterpolator(1.2f)).setDuration(250)
                    .setListener(new VisibilityAnimatorListener(view, View.VISIBLE, View.GONE));
            hideAnimator.start();
        } else {
            if (showAnimator != null) {
                showAnimator.cancel();
            }
            // Leaves the view at the offset where an animated hide would end.
            view.setTranslationY(-view.getMeasuredHeight());
            view.setVisibility(View.GONE);
        }
    }

    class VisibilityAnimatorListener implements Animator.AnimatorListener {

        private View view;
        private final int startVisibility;
        private final int endVisibility;

        public VisibilityAnimatorListener(View view, int startVisibility, int endVisibility) {
            this.view = view;
            this.startVisibility = startVisibility;
            this.endVisibility = endVisibility;
        }

        /**
         * The view is made visible as a slide begins, including a hide, so it can be seen moving
         * out.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            view.setVisibility(startVisibility);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setVisibility(endVisibility);
            ViewVisibilityAnimator.this.hideAnimator = null;
            ViewVisibilityAnimator.this.showAnimator = null;
        }

        /**
         * Visibility is left as it was; only the animator fields are cleared.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            ViewVisibilityAnimator.this.hideAnimator = null;
            ViewVisibilityAnimator.this.showAnimator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

}
