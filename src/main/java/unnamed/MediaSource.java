/*
 * Reads device media as lists of MediaItem: all of it, by bucket, or up to a count.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Where the gallery reads the device's images and videos from, newest first.
 */
public interface MediaSource {

    /**
     * Never null; no media gives an empty list.
     */
    @NonNull
    List<MediaItem> getItems();

    /**
     * Only the media of the filter's buckets (folders).
     */
    @NonNull
    List<MediaItem> getItems(BucketFilter bucketFilter);

    /**
     * At most limit items; 0 means no limit.
     */
    @NonNull
    List<MediaItem> getItems(int limit);

    interface BucketFilter {
        /**
         * The bucket ids the filter keeps.
         */
        Long[] getIds();
    }
}
