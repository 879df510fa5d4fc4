package unnamed;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jetbrains.annotations.NotNull;

/**
 * Slides a view vertically. It only supports translation up to the height of {@link #slideView}.
 */
public class TranslationSlideAnimator extends ScrollSlideAnimator {
    private final View slideView;

    protected TranslationSlideAnimator(View anchorView, View slideView, int animationDuration) {
        super(anchorView, animationDuration);
        this.slideView = slideView;
        addPrimaryAnimator(new SlideAnimatorFactory());
    }

    /**
     * @return true if running on API level 16 or newer.
     */
    public static boolean isAnimatorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Below API 16 a SolidAttachFragment is returned instead of this class.
     */
    public static ScrollSlideAnimator create(View anchorView, View slideView, int animationDuration) {
        return isAnimatorSupported()
                ? new TranslationSlideAnimator(anchorView, slideView, animationDuration)
                : new SolidAttachFragment(anchorView, slideView, animationDuration);
    }

    @Override
    protected boolean isLaidOut() {
        // Also waits for the slide view to have height, because the hidden position is derived
        // from it.
        return super.isLaidOut() && slideView.getHeight() != 0;
    }

    @Override
    public int getTravelSize() {
        return slideView.getMeasuredHeight();
    }

    @Override
    protected boolean allComplete() {
        // always ready to start animating
        return true;
    }

    @Override
    protected boolean isSecondaryEnabled() {
        // always animating
        return true;
    }

    /**
     * Slides the {@link #slideView} between y = 0 and y = -height.
     */
    class SlideAnimatorFactory implements AnimatorFactory {
        private SlideAnimatorFactory() {}

        @NotNull @Override
        public Animator createShowAnimator(int duration) {
            return createYAnimator(slideView, shownY(), distance(), duration);
        }

        @NotNull @Override
        public Animator createHideAnimator(int duration) {
            return createYAnimator(slideView, hiddenY(), distance(), duration);
        }

        private float shownY() {
            return 0;
        }


        private float hiddenY() {
            return -slideView.getHeight();
        }

        private float distance() {
            // Example: height 120 gives 0 - (-120) = 120.
            return shownY() - hiddenY();
        }
    }

    /**
     * Listens to {@link android.support.v7.widget.RecyclerView} scrolling and passes the vertical deltas on to
     * decide when to animate.
     */
    public static class SlideScrollListener extends RecyclerView.OnScrollListener {
        private final ScrollDirectionTracker scrollTracker;

        /**
         * Constructs a new slide scroll listener.
         * @param controller the controller for animations.
         */
        public SlideScrollListener(Context context, VisibilityController controller) {
            this.scrollTracker = new ScrollDirectionTracker(context, controller);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only vertical deltas are forwarded; dx is ignored.
            super.onScrolled(recyclerView, dx, dy);
            scrollTracker.onScrolled(dy);
        }
    }

}
