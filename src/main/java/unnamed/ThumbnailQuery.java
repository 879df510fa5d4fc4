package unnamed;

import android.database.Cursor;

/**
 * Represents content provider query for thumbnail file path.
 */

public interface ThumbnailQuery {
    /**
     * Queries cursor with the thumbnail file path for a media item
     * @param mediaId media item id to get thumbnail path for
     * @return cursor with the file path column
     */
    Cursor queryThumbnail(long mediaId);
}
