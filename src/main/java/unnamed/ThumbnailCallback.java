/*
 * Receives a finished thumbnail, possibly null, with its item and target.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

public interface ThumbnailCallback<Target> {

    void onThumbnailReady(@Nullable BitmapDrawable resource, MediaItem mediaItem, Target target);
}
