/*
 * An image view that, in MATRIX scale type, builds its own image matrix each time its frame is
 * set, taking a rotation and a reported image size into account. computeImageMatrix rotates the
 * drawable about its centre. It then either centres the image unscaled in the thumbnail width, or
 * scales it to cover the view and centres it. The minimum and maximum thumbnail widths come from
 * dimension resources, and the image size comes from setImageSize.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.uikit.view.RecyclingImageView;

import tormail.mail.ru.R;

public class ScalingImageView extends RecyclingImageView {

    /**
     * Both widths are in pixels, read once in the constructor.
     */
    private int mMaxWidth;
    private int mMinWidth;
    private Point mImageSize;
    private int mRotationDegrees;
    /**
     * Shared by every instance and reset on each call, so the returned matrix holds its values
     * only until the next computeImageMatrix call.
     */
    private static Matrix sTransformMatrix = new Matrix();

    public ScalingImageView(Context context) {
        this(context, null);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
        mMinWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width);
    }

    public void setRotationDegrees(int rotationDegrees) {
        mRotationDegrees = rotationDegrees;
    }

    public int getRotationDegrees() {
        return mRotationDegrees;
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The matrix is set before super.setFrame so it is in place for the new frame. Other scale
        // types keep the plain ImageView behaviour.
        if (getScaleType() == ImageView.ScaleType.MATRIX) {
            setImageMatrix(computeImageMatrix(left, top, right, bottom));
        }
        return super.setFrame(left, top, right, bottom);
    }

    private Matrix computeImageMatrix(int left, int top, int right, int bottom) {
        // A negative intrinsic size (no intrinsic size) is clamped to 0. Either size being 0
        // returns the identity matrix below.
        final int dheight = getDrawable() == null ? 0 : Math.max(0, getDrawable().getIntrinsicHeight());
        final int dwidth = getDrawable() == null ? 0 : Math.max(0, getDrawable().getIntrinsicWidth());

        final int vheight = bottom - top;
        final int vwidth = right - left;
        final Matrix matrix = sTransformMatrix;
        matrix.reset();

        if (dheight == 0 || dwidth == 0) {
            return matrix;
        }

        RectF drawableRect = new RectF(0, 0, dwidth, dheight);
        int rotation = getRotationDegrees();
        int scaledHeight, scaledWidth;

        if (rotation != 0) {
            // Example: a 400x300 drawable rotated 90 degrees about (200, 150) maps to a 300x400
            // rect, so scaledWidth is 300 and scaledHeight is 400.
            matrix.postRotate(rotation, dwidth / 2f, dheight / 2f);
            matrix.mapRect(drawableRect);
            scaledHeight = (int) drawableRect.height();
            scaledWidth = (int) drawableRect.width();
        } else {
            scaledHeight = dheight;
            scaledWidth = dwidth;
        }

        if (hasImageSize()) {
            // A narrow image is not scaled. It is centred in the minimum thumbnail width and
            // vertically in the view.
            if (mImageSize.x <= mMinWidth) {
                matrix.postTranslate((mMinWidth - scaledWidth) / 2f, (vheight - scaledHeight) / 2f);
                return matrix;
            } else if (mImageSize.y < vheight) {
                if (scaledWidth < mMaxWidth && scaledWidth == vwidth) {
                    matrix.postTranslate(0, (vheight - scaledHeight) / 2f);
                    return matrix;
                } else if (scaledWidth >= mMaxWidth) {
                    matrix.postTranslate((mMaxWidth - scaledWidth) / 2f, (vheight - scaledHeight) / 2f);
                    return matrix;
                }
            }
        }

        final float scale;
        // Scales to cover the view. Example: view 200x100, drawable 400x100 gives scale max(0.5,
        // 1) = 1 and translation (-100, 0), cropping 100 px on each side.
        scale = Math.max((float) vwidth / (float) scaledWidth, (float) vheight / (float) scaledHeight);
        matrix.postScale(scale, scale);

        matrix.mapRect(drawableRect);
        matrix.postTranslate((vwidth - drawableRect.width()) / 2f, (vheight - drawableRect.height()) / 2f);

        return matrix;
    }

    private boolean hasImageSize() {
        // A size counts only when both dimensions are positive.
        return (mImageSize != null && mImageSize.x > 0 && mImageSize.y > 0);
    }

    public void setImageSize(Point imageSize) {
        this.mImageSize = imageSize;
    }
}
