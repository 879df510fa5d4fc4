/*
 * Subclasses BitmapDrawable to report the screen size as its intrinsic size and to replace drawing
 * with a centre crop. draw computes a uniform scale and offset into a reused Matrix, then paints
 * through a clip of the bounds with a filtering Paint.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws its bitmap scaled to cover the bounds, centred and cropped, keeping its proportions.
 */
public class CenteredBitmapDrawable extends BitmapDrawable {

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private CenteredBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /**
     * A drawable sized like the screen that covers it with the bitmap.
     */
    public static CenteredBitmapDrawable createScreenFitted(Context context, Bitmap bitmap) {
        return new CenteredBitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public int getIntrinsicWidth() {
        // The system display metrics give the full screen width in pixels, whatever the bitmap's
        // size.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getIntrinsicHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        Rect bounds = getBounds();
        // A zero bitmap side would divide by zero below, and empty bounds leave nothing to draw.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || bounds.isEmpty()) {
            return;
        }
        // The larger of the two ratios makes both sides cover the bounds. E.g. bounds 1080x1920
        // and bitmap 540x540 give ratios 2 and about 3.56, so the scale is 3.56 and the bitmap
        // becomes about 1920x1920.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        // Centres the scaled bitmap. In the example the x offset is (1080 - 1920) / 2 = -420 and y
        // is 0, so 420 px are cut from each side.
        mMatrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        int saveCount = canvas.save();
        // The clip crops the overflow; save and restoreToCount keep that clip from affecting later
        // drawing on the canvas.
        canvas.clipRect(bounds);
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
        canvas.restoreToCount(saveCount);
    }
}
