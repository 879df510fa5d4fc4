package unnamed;

/**
 * Exposes a ScrollSlideAnimator and its VisibilityController to a host.
 */
public interface ViewHost {
	ScrollSlideAnimator getStateHolder();

	ScrollSlideAnimator.VisibilityController getStateInfo();
}
