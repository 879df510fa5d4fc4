/*
 * Loads thumbnails for views asynchronously and reports each result through a ThumbnailCallback,
 * with an optional memory cache and bitmap transformation.
 */
package unnamed;

import android.support.annotation.Nullable;
import android.view.View;

public interface ThumbnailLoader {

    /**
     * Start loading thumbnail bitmap from mediaItem
     */
    <Target extends View> void load(
            MediaItem mediaItem,
            Target target,
            int columns,
            int rows,
            ThumbnailCallback<Target> callback,
            long maxSize);

    void setThumbnailListener(@Nullable BitmapMemoryCache cache);

    void setTransformation(@Nullable BitmapTransformation transformation);
}
