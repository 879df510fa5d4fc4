/*
 * Crops a bitmap to a centred window of the requested size along one axis, and returns null or
 * bitmaps that already fit unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public class CenterCropTransformation implements BitmapTransformation {
    /**
     * Центрирует битмап по переданным размерам и обрезает лишнее
     */
    @Override
    public Bitmap transform(@Nullable Bitmap source, int destWidth, int destHeight) {
        Bitmap bitmap = source;

        if (bitmap != null) {
            // Width is checked first, so when both sides are too large only the width is cropped.
            // For example, 300x200 into 100x100 gives x = 100 and a 100x200 result.
            if (bitmap.getWidth() > destWidth) {
                int x = (bitmap.getWidth() - destWidth) / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, 0, destWidth, bitmap.getHeight());
            } else if (bitmap.getHeight() > destHeight) {
                int y = (bitmap.getHeight() - destHeight) / 2;
                bitmap = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), destHeight);
            }
        }

        return bitmap;
    }
}
