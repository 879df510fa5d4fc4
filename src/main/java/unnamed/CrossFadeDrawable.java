/*
 * Wraps two RoundDrawables as the two layers of a TransitionDrawable. Corner radius, margin and
 * matrix are forwarded to both layers, so both are drawn with the same shape while the transition
 * fades between them.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import ru.pelraro.fragments.view.RoundDrawable;

/**
 * Fades from one round picture to another; shape and matrix changes reach both layers.
 */
public class CrossFadeDrawable extends TransitionDrawable {

    private final RoundDrawable mFirst;
    private final RoundDrawable mSecond;

    public CrossFadeDrawable(RoundDrawable first, RoundDrawable second) {
        // Layer order matters: TransitionDrawable shows index 0 before the transition and index 1
        // after it, which is why mSecond is the target.
        super(new Drawable[]{first, second});
        mFirst = first;
        mSecond = second;
    }

    public RoundDrawable getFirstDrawable() {
        return mFirst;
    }

    public RoundDrawable getSecondDrawable() {
        return mSecond;
    }

    /**
     * The picture the fade ends on.
     */
    public RoundDrawable getTargetDrawable() {
        return mSecond;
    }

    public void setCornerRadius(float cornerRadius) {
        mFirst.setCornerRadius(cornerRadius);
        mSecond.setCornerRadius(cornerRadius);
        // Each setter changes both layers first and only then invalidates this wrapper once, so
        // the new shape is redrawn in one pass.
        invalidateSelf();
    }

    public void setMargin(int margin) {
        mFirst.setMargin(margin);
        mSecond.setMargin(margin);
        invalidateSelf();
    }

    public void setMatrix(Matrix matrix) {
        mFirst.setMatrix(matrix);
        mSecond.setMatrix(matrix);
        invalidateSelf();
    }
}
