/*
 * Adapts the shared bitmap cache to thumbnail keys by wrapping each key's toString in
 * ImageParameters, so keys with equal strings share one entry.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;

class ThumbnailCache extends BitmapCacheAdapter {
    ThumbnailCache(BitmapLruCache cache) {
        super(cache);
    }

    @Override
    public BitmapDrawable get(Object key) {
        return super.get(new ImageParameters(key.toString()));
    }

    @Override
    public void put(Object key, BitmapDrawable bitmap) {
        super.put(new ImageParameters(key.toString()), bitmap);
    }
}
