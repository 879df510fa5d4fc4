/*
 * A static factory with no instances: create always returns a MediaStoreSource over the given
 * context and bitmap cache.
 */
package unnamed;

import android.content.Context;

/**
 * Builds the gallery's media source: the device's media store.
 */
public class GalleryControllerFactory {

    private GalleryControllerFactory() {
    }

    public static MediaSource create(Context context, BitmapMemoryCache bitmapPool) {
        return new MediaStoreSource(context, bitmapPool);
    }
}
