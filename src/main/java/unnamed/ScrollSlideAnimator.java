package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A tool to use when there should be some kind of visibility animation linked to list scrolling.
 */
public abstract class ScrollSlideAnimator {
    private final View anchorView;
    private final int animationDuration;
    private AnimatorSet animatorSet;
    private Set<AnimatorFactory> primaryAnimators = new HashSet<>();
    private Set<AnimatorFactory> secondaryAnimators = new HashSet<>();
    private boolean primaryShown = true;
    private boolean secondaryShown = true;
    /**
     * The last requested state is recorded even when not laid out, so startWhenLaidOut can apply
     * it once layout happens.
     */
    private boolean previousPrimaryShown = primaryShown;
    private boolean previousSecondaryShown = secondaryShown;

    /**
     * Constructs an animator.
     * @param anchorView the view animators should be attached to.
     * @param animationDuration the number of milliseconds for the animations.
     */
    protected ScrollSlideAnimator(View anchorView, int animationDuration) {
        this.anchorView = anchorView;
        this.animationDuration = animationDuration;
    }

    /**
     * Cancels any ongoing animation.
     */
    protected void cancelRunning() {
        // Null until the first animation is built, since animateTo is the only place that assigns
        // it.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * @return true if primary animations should be started.
     */
    protected abstract boolean allComplete();

    /**
     * @return true if secondary animations should be started.
     */
    protected abstract boolean isSecondaryEnabled();

    /**
     * @return the full travel distance of whatever the primary view is.
     */
    public abstract int getTravelSize();

    /**
     * Once the root view is about to draw, the last requested visibility is applied without animation.
     */
    public void startWhenLaidOut() {
        // The listener goes on the root view's observer so it fires on the first pre-draw of the
        // whole hierarchy, after the anchor has a size.
        final View rootView = anchorView.getRootView();
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the listener runs once; returning true lets the frame draw.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                // The immediate flag forces zero-duration animators even when the state is
                // unchanged, snapping views to the requested place.
                animateTo(previousPrimaryShown, previousSecondaryShown, true);
                return true;
            }
        });
    }

    /**
     * Adds an animation factory for the primary views.
     */
    public final void addPrimaryAnimator(AnimatorFactory animatorFactory) {
        primaryAnimators.add(animatorFactory);
    }

    /**
     * Adds an animation factory for the secondary views.
     */
    public final void addSecondaryAnimator(AnimatorFactory animatorFactory) {
        secondaryAnimators.add(animatorFactory);
    }

    /**
     * Remove all animators that use this factory.
     */
    public final void removeAnimator(AnimatorFactory animatorFactory) {
        primaryAnimators.remove(animatorFactory);
        secondaryAnimators.remove(animatorFactory);
    }

    /**
     * Starts animations for the primary and secondary views.
     * @param showPrimary if the primary views should be shown and vice versa.
     * @param showSecondary if secondary views should be shown and vice versa.
     */
    public void setVisible(boolean showPrimary, boolean showSecondary) {
        animateTo(showPrimary, showSecondary, false);
    }

    /**
     * Animates the primary and secondary views to the indicated visibility.
     *
     * @param showPrimary whether to show the primary view.
     * @param showSecondary whether to show the secondary view.
     * @param immediate whether to apply the visibility with zero duration, even if it is unchanged.
     */
    private void animateTo(boolean showPrimary, boolean showSecondary, boolean immediate) {
        // Unchanged requests are ignored unless immediate, so repeated scroll events do not
        // restart running animations.
        final boolean requestingNewState = primaryShown != showPrimary || secondaryShown != showSecondary;
        // Before layout the height is zero and nothing is animated, but the request is still
        // remembered below.
        if (isLaidOut() && (requestingNewState || immediate)) {
            primaryShown = showPrimary;
            secondaryShown = showSecondary;
            // The running set is cancelled before a new one replaces it, so two sets never drive
            // the same view.
            cancelRunning();
            animatorSet = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            int duration = immediate ? 0 : animationDuration;
            // When allComplete is false, primary views keep their position while the flag still
            // flips.
            if (allComplete()) {
                for (AnimatorFactory animatorFactory : primaryAnimators) {
                    Animator animator = primaryShown
                            ? animatorFactory.createShowAnimator(duration)
                            : animatorFactory.createHideAnimator(duration);
                    animators.add(animator);
                }
            }
            if (isSecondaryEnabled()) {
                for (AnimatorFactory animatorFactory : secondaryAnimators) {
                    Animator animator = secondaryShown
                            ? animatorFactory.createShowAnimator(duration)
                            : animatorFactory.createHideAnimator(duration);
                    animators.add(animator);
                }
            }
            // Starting an empty set is skipped when no factory applies.
            if (animators.size() > 0) {
                animatorSet.playTogether(animators.toArray(new Animator[animators.size()]));
                animatorSet.start();
            }
        }
        previousPrimaryShown = showPrimary;
        previousSecondaryShown = showSecondary;
    }

    /**
     * @return true if the primary view is shown.
     */
    public boolean isPrimaryShown() {
        return primaryShown;
    }

    /**
     * @return true if the secondary view is shown.
     */
    public boolean isSecondaryShown() {
        return secondaryShown;
    }

    /**
     * Create a y animation that moves at the specified travelSize speed, but for a limited duration.
     *
     * @param view the view to animate.
     * @param endY the final y translation for the view.
     * @param travelSize the total number of units that should correspond to animation duration.
     * @param fullDuration the total number of millis over which the entire travelSize should be traversed.
     * @return the animator.
     */
    public static ObjectAnimator createYAnimator(View view, float endY, float travelSize, float fullDuration) {
        final float startY = view.getY();
        final float distance = Math.abs(endY - startY);
        // Duration scales with the remaining distance at a fixed speed. Example: travelSize 200,
        // fullDuration 300, view 50 units from endY gives 50 / (200 / 300) = 75 ms. A travelSize
        // of zero divides by zero in float and the int cast yields Integer.MAX_VALUE.
        final int duration = (int) (distance / (travelSize / fullDuration));
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", startY, endY);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * A factory for creating animators.
     */
    public interface AnimatorFactory {
        @NotNull Animator createShowAnimator(int duration);
        @NotNull Animator createHideAnimator(int duration);
    }

    protected boolean isLaidOut() {
        // A zero height is taken as not laid out yet.
        return anchorView.getHeight() != 0;
    }

    /**
     * Something that reports whether it is complete.
     */
    public interface Completable {
        boolean isComplete();
    }

    /**
     * Interface for delegating visibility changes. Scrolling only hides the views while
     * {@link #allComplete()} returns true.
     */
    public interface VisibilityController {
        void setVisible(boolean barVisible);
        void addListener(Completable listener);
        void removeListener(Completable listener);
        boolean allComplete();
    }

    /**
     * Delegate for groups that use listeners.
     */
    public static abstract class ListenerGroup implements VisibilityController {
        private Set<Completable> listeners = new HashSet<>();

        @Override
        public void addListener(Completable listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Completable listener) {
            listeners.remove(listener);
        }

        protected Set<Completable> getListeners() {
            return listeners;
        }

        @Override
        public boolean allComplete() {
            // With no listeners this returns true.
            for (Completable listener : getListeners()) {
                if (!listener.isComplete()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Tracks scroll direction and indicates when the visible state need to change. The scroll must exceed
     * the {@link android.view.ViewConfiguration#getScaledTouchSlop()} in a direction or reverse direction
     * before visibility changes.
     */
    public static class ScrollDirectionTracker {
        private final int touchSlop;
        private int accumulatedDelta = 0;
        private final VisibilityController controller;

        public ScrollDirectionTracker(Context context, VisibilityController controller) {
            this.controller = controller;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * While any listener is incomplete the views are forced visible and the accumulated delta
         * is left as is.
         */
        public void onScrolled(int dy) {
            if (!controller.allComplete()) {
                controller.setVisible(true);
            } else {
                // A change of sign restarts the sum from the new delta, so the slop must be
                // exceeded anew in the new direction.
                if (reversesDirection(dy)) {
                    accumulatedDelta = dy;
                } else {
                    accumulatedDelta += dy;
                }
                // Positive dy beyond the slop hides, negative beyond it shows; values within the
                // slop change nothing.
                if (accumulatedDelta > touchSlop) {
                    controller.setVisible(false);
                } else if (accumulatedDelta < -touchSlop) {
                    controller.setVisible(true);
                }
            }
        }

        private boolean reversesDirection(int dy) {
            // A zero accumulated delta or zero dy never counts as a reversal.
            return (accumulatedDelta > 0 && dy < 0) || (accumulatedDelta < 0 && dy > 0);
        }
    }
}
