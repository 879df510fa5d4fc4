package unnamed;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Represents single image or video in gallery.
 */
public interface MediaItem {
    /**
     * Id in MediaStore
     *
     * @return file id
     */
    long getId();

    /**
     * Optional image size.
     * @return image size
     */
    @Nullable
    Point getSize();

    /**
     * File path uri
     * @return path uri
     */
    Uri getUri();

    /**
     * Orientation from MediaStore.
     * @return orientation in degrees
     */
    int getOrientation();

    /**
     * Image bucket, a folder where this file is stored
     * @return bucket name
     */
    String getBucketName();

    /**
     * Image bucket id
     * @return bucket id
     */
    long getBucketId();

    /**
     * Last modification date
     * @return modification date
     */
    long getDateModified();

    /**
     * Non-null for videos. It is null for images built by the media store reader.
     */
    @Nullable
    Duration getDuration();


    /**
     * Length of a video in milliseconds.
     */
    interface Duration {
        long getMillis();
    }
}
