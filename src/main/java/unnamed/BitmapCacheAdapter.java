/*
 * Adapts a BitmapLruCache to the BitmapMemoryCache interface by forwarding get, put and
 * decodeBitmap unchanged, converting only the reported maximum size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class BitmapCacheAdapter implements BitmapMemoryCache {

    private final BitmapLruCache cache;

    public BitmapCacheAdapter(BitmapLruCache cache) {
        this.cache = cache;
    }

    @Override
    public BitmapDrawable get(Object key) {
        return cache.get(key);
    }

    @Override
    public void put(Object key, BitmapDrawable value) {
        cache.put(key, value);
    }

    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options co) {
        return cache.decodeBitmap(co);
    }

    @Override
    public int getMaxSize() {
        // Worked example: a maxSize of 4096 becomes 4096 * 1024 = 4194304.
        return cache.getMemoryCache().maxSize() * 1024; //cache size in KBs we must return in bytes
    }
}
