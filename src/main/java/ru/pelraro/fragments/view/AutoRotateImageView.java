/*
 * Image view that turns an EXIF orientation code into a rotation in degrees and applies a rotation
 * matrix each time its frame is set. The matrix comes from ImageResizeUtils, built from the
 * drawable's intrinsic size, the new frame size and the stored angle.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.uikit.view.RecyclingImageView;

public class AutoRotateImageView extends RecyclingImageView {

    private int exifOrientation;

    public AutoRotateImageView(Context context) {
        super(context);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExifOrientation(int orientation) {
        // Stores degrees, not the raw code, so getExifOrientation returns degrees.
        exifOrientation = ImageResizeUtils.exifOrientationToDegrees(orientation);
    }

    public int getExifOrientation() {
        return exifOrientation;
    }

    /**
     * Back to no image and no rotation.
     */
    public void reset() {
        exifOrientation = 0;
        setImageDrawable(null);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Built from the incoming bounds before super.setFrame, because the view's own width and
        // height still hold the old size at this point.
        setImageMatrix(computeImageMatrix(l, t, r, b));
        return super.setFrame(l, t, r, b);
    }

    private Matrix computeImageMatrix(int left, int top, int right, int bottom) {

        // A missing drawable counts as size 0.
        int picWidth = getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
        int picHeight = getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        int exifOrientation = getExifOrientation();

        return ImageResizeUtils.createRotationMatrix(picWidth, picHeight, viewWidth, viewHeight, exifOrientation);
    }

}
