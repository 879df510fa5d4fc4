/*
 * Rotates a decoded bitmap while drawing it. The constructor turns the EXIF orientation into
 * degrees, the intrinsic size swaps width and height for quarter turns, and draw rotates the
 * canvas about the bounds' center.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;

/**
 * Bitmap drawable that draws its bitmap turned upright as its EXIF orientation says; the bitmap's
 * pixels stay as decoded.
 */
public class OrientedBitmapDrawable extends BitmapDrawable {

    private final int mExifOrientation;
    private final int mDegrees;

    public OrientedBitmapDrawable(Resources resources, Bitmap bitmap, int exifOrientation) {
        super(resources, bitmap);
        mExifOrientation = exifOrientation;
        // Computed once; an orientation that maps to 0 degrees draws exactly as a plain
        // BitmapDrawable.
        mDegrees = ImageResizeUtils.exifOrientationToDegrees(exifOrientation);
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    private boolean isSideways() {
        return mDegrees == 90 || mDegrees == 270;
    }

    @Override
    public int getIntrinsicWidth() {
        return isSideways() ? super.getIntrinsicHeight() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return isSideways() ? super.getIntrinsicWidth() : super.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDegrees == 0 || getBitmap() == null) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        // The canvas state is saved and restored around the rotation, so later drawing on the same
        // canvas is not turned.
        int saveCount = canvas.save();
        canvas.rotate(mDegrees, bounds.exactCenterX(), bounds.exactCenterY());
        if (isSideways()) {
            // the bitmap is laid out in the bounds turned by a quarter, then turned back upright
            int halfDiff = (bounds.width() - bounds.height()) / 2;
            Rect original = new Rect(bounds);
            // For bounds 0,0,200,100, halfDiff is 50 and the bounds become 50,-50,150,150. That is
            // a 100 by 200 box with the same center, which the 90 degree turn makes fill 200 by
            // 100.
            setBounds(bounds.left + halfDiff, bounds.top - halfDiff, bounds.right - halfDiff, bounds.bottom + halfDiff);
            super.draw(canvas);
            // The original bounds are put back, so callers never see the temporary ones.
            setBounds(original);
        } else {
            super.draw(canvas);
        }
        canvas.restoreToCount(saveCount);
    }
}
