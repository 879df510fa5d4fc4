/*
 * Shows an attachment image rotated by a given angle and fitted into the view through its parent's
 * transform matrix. The rotation is applied first and a center-fit scale second, both for the
 * full-screen matrix and on resize. On resize, the region visible before is refitted into the new
 * size. On first sizing, the whole rotated image is fitted.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class AttachImageView extends ImageTransformerView {

    private int mRotate;

    public AttachImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AttachImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachImageView(Context context) {
        super(context);
    }

    public void setDrawable(BitmapDrawable drawable, final int rotate) {
        // rotate is in degrees, as Matrix.postRotate takes it.
        mRotate = rotate;
        super.setDrawable(drawable);
    }

    @Override
    protected Matrix getFullScreenMatrix() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        Matrix initialTransformMatrix = createInitialTransformMatrix();
        RectF drawableBounds = getTransformedDrawableBounds(initialTransformMatrix);

        Matrix transformMatrix = new Matrix();
        // Example: a 1000x500 image rotated 90 maps to a 500x1000 rect. Fitting it with CENTER
        // into a 400x400 view scales by 0.4 to 200x400, centered horizontally.
        transformMatrix.setRectToRect(drawableBounds, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);

        initialTransformMatrix.postConcat(transformMatrix);
        return initialTransformMatrix;
    }

    private Matrix createInitialTransformMatrix() {
        Matrix initialTransformMatrix = new Matrix();
        // Rotates about the origin, so rotated bounds can lie at negative coordinates. The
        // rect-to-rect step that follows moves them back into the view.
        initialTransformMatrix.postRotate(mRotate);
        return initialTransformMatrix;
    }

    private RectF getDrawableBounds() {
        Drawable drawable = getDrawable();
        // With no drawable the bounds are empty.
        float contentWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        float contentHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        return new RectF(0, 0, contentWidth, contentHeight);
    }

    private RectF getTransformedDrawableBounds(Matrix transformMatrix) {
        RectF drawableBounds = getDrawableBounds();
        transformMatrix.mapRect(drawableBounds);
        return drawableBounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        RectF oldViewBounds = new RectF(0, 0, oldw, oldh);
        RectF newViewBounds = new RectF(0, 0, w, h);
        // A zero old dimension means the view is being sized for the first time, so there is no
        // earlier visible region to keep.
        RectF imageBounds = (oldw == 0 || oldh == 0)
                ? getTransformedDrawableBounds(createInitialTransformMatrix())
                : getVisibleImageRect(oldViewBounds, getDrawableBounds());

        Matrix transformMatrix = new Matrix();
        transformMatrix.setRectToRect(imageBounds, newViewBounds, Matrix.ScaleToFit.CENTER);

        Matrix initialMatrix = createInitialTransformMatrix();
        initialMatrix.postConcat(transformMatrix);

        setTransformMatrix(initialMatrix);
    }

    /**
     * Maps the old view rect back into image coordinates through the inverse matrix and clips it
     * to the image. It then re-rotates the result into the same space as the initial matrix. If
     * the rects do not overlap, intersect leaves the rect unclipped.
     */
    private RectF getVisibleImageRect(RectF viewBounds, RectF imageBounds) {
        RectF visibleImageRect = new RectF(viewBounds);
        RectF imageBoundsRect = new RectF(imageBounds);
        imageBoundsRect.offsetTo(0, 0);

        Matrix matrix = getInverseTransformMatrix();
        matrix.mapRect(visibleImageRect);
        visibleImageRect.intersect(imageBoundsRect);

        Matrix initialMatrix = createInitialTransformMatrix();
        initialMatrix.mapRect(visibleImageRect);

        return visibleImageRect;
    }

    private Matrix getInverseTransformMatrix() {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, invert returns false and the new matrix stays
        // identity.
        getTransformMatrix().invert(inverse);
        return inverse;
    }

}
