/*
 * A single-method hook that maps a possibly null bitmap to a bitmap sized by the given width and
 * height.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public interface BitmapTransformation {

    Bitmap transform(@Nullable Bitmap src, int bitmapWidth, int bitmapHeight);

}
