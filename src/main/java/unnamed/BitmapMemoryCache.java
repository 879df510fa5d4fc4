/*
 * Keyed get and put of drawables, plus two pool queries; a decode can ask decodeBitmap for a
 * bitmap to reuse before it allocates a new one.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * In-memory pool of decoded pictures for the gallery and the media browser.
 */
public interface BitmapMemoryCache {

    BitmapDrawable get(Object key);

    void put(Object key, BitmapDrawable value);

    /**
     * A pooled bitmap a decode with these options may draw into (inBitmap), or null.
     */
    Bitmap decodeBitmap(BitmapFactory.Options options);

    /**
     * Size of the pool in bytes.
     */
    int getMaxSize();
}
