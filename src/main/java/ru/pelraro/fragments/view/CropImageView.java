/*
 * In MATRIX scale mode, scales the drawable so that it covers a view box, optionally enlarged by a
 * factor, and centres it. The matrix is rebuilt on every frame change and whenever a drawable is
 * set after measuring. Both paths reset one static Matrix shared by all instances and then pass it
 * to setImageMatrix. The factor comes from a styled attribute whose default is
 * BaseSettingsActivity.getImageScale.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.QuickActionResources;

@LogConfig(logTag = "CropImageView", logLevel = Level.D)
public class CropImageView extends RecyclingImageView {

    /**
     * Shared by every instance; each update resets and refills it, so its contents hold only until
     * any instance next calls updateMatrix.
     */
    private static Matrix sharedMatrix = new Matrix();
    private boolean useCustomScale = false;
    private float customScale = 1.0f;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        // A style resource is passed here as the defStyle argument.
        this(context, attrs, R.style.Mail_Theme);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read only in MATRIX mode; in other modes useCustomScale stays false and
        // customScale stays 1.
        if (isMatrixScale()) {
            readAttributes(attrs);
        }
    }

    protected boolean isMatrixScale() {
        return getScaleType() == ImageView.ScaleType.MATRIX;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = null;
        try {
            styledAttrs = getContext().getTheme()
                    .obtainStyledAttributes(attrs, QuickActionResources.Styleable.CropImageView, 0, 0);
            // Index 0 holds the custom-scale flag and index 1 holds the factor.
            useCustomScale = styledAttrs.getBoolean(0, false);
            customScale = styledAttrs.getFloat(1, BaseSettingsActivity.getImageScale(getContext()));
        } finally {
            if (styledAttrs != null) {
                styledAttrs.recycle();
            }
        }
    }

    public void setUseCustomScale(boolean useCustomScale) {
        this.useCustomScale = useCustomScale;
        // The layout this requests runs setFrame, which rebuilds the matrix with the new flag.
        requestLayout();
    }

    protected static Matrix getSharedMatrix() {
        return sharedMatrix;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the first measure, sizes are zero and this step is skipped; setFrame builds the
        // matrix once bounds exist.
        if (isMatrixScale() && getDrawable() != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            updateMatrix(getDrawable(), getMeasuredWidth(), getMeasuredHeight());
            setImageMatrix(sharedMatrix);
        }
    }

    protected void updateMatrix(Drawable drawable, int width, int height) {
        // A null drawable gives zero sizes, so computeFitMatrix leaves the freshly reset identity
        // matrix.
        int drawableWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int drawableHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        sharedMatrix.reset();
        computeFitMatrix(width, height, drawableWidth, drawableHeight, useCustomScale ? customScale : 1);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (isMatrixScale()) {
            // The matrix is built from the new bounds before super.setFrame applies them.
            updateMatrix(getDrawable(), r - l, b - t);
            setImageMatrix(sharedMatrix);
        }
        return super.setFrame(l, t, r, b);
    }

    /**
     * Helper method to compute matrix that fits image to the view.
     */
    public static void computeFitMatrix(int viewWidth, int viewHeight, int drawableWidth, int drawableHeight, float scaleByFactor) {
        // Cover fit: the larger of the two axis ratios is used, so the image fills the scaled box
        // and overflows on the other axis. Example: view 200x100, drawable 100x100, factor 1 gives
        // ratios 2 and 1, so scale 2 makes 200x200, moved by (0, -50).
        final float viewWidthScaled = viewWidth * scaleByFactor;
        final float viewHeightScaled = viewHeight * scaleByFactor;

        // If any size is zero or negative, the matrix is left untouched.
        if(viewWidthScaled > 0 && drawableWidth > 0 && viewHeightScaled > 0 && drawableHeight > 0) {
            RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
            float scale;
            if (viewWidthScaled / drawableWidth >= viewHeightScaled / drawableHeight) {
                // Need to fit drawables width
                scale = viewWidthScaled / drawableWidth;
            } else {
                // Need to fit drawable height
                scale = viewHeightScaled / drawableHeight;
            }

            sharedMatrix.postScale(scale, scale);
            // mapRect turns src into the scaled bounds. Centring then uses the unscaled view size,
            // so with factor 1.5 the same example scales by 3 and moves by (-50, -100).
            sharedMatrix.mapRect(src);
            sharedMatrix.postTranslate(
                    (viewWidth - src.width()) / 2,
                    (viewHeight - src.height()) / 2);
        }
    }
}
