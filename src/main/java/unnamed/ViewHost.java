package unnamed;

/**
 * Exposes the scroll slide animator and visibility controller of a view.
 */
public interface ViewHost {
	VisibilityController.ScrollSlideAnimator getStateHolder();

	VisibilityController getStateInfo();
}
