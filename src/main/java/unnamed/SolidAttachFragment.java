/*
 * TranslationSlideAnimator whose allComplete always returns false and whose isSecondaryEnabled
 * always returns true.
 */
package unnamed;

import android.view.View;

public class SolidAttachFragment extends TranslationSlideAnimator {

    protected SolidAttachFragment(View root, View animatingView, int width) {
        super(root, animatingView, width);
    }

    @Override
    protected boolean allComplete() {
        return false;
    }

    @Override
    protected boolean isSecondaryEnabled() {
        return true;
    }
}
