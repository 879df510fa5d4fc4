/*
 * Builds the MediaStore queries that find the MINI_KIND thumbnail file for one image or video id.
 * Each returns a cursor whose only column is the thumbnail's file path, which BitmapLoader reads
 * at index 0.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

public class ThumbnailQueries {
    public static class ImageThumbnailQuery implements ThumbnailQuery {
        private static final String[] projection = {MediaStore.Images.ImageColumns.DATA};
        private final ContentResolver resolver;

        public ImageThumbnailQuery(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Cursor queryThumbnail(long mediaId) {
            // Restricts rows to MINI_KIND thumbnails of the given image; the id is bound through
            // the ? argument.
            String whereClause = MediaStore.Images.Thumbnails.KIND + " = " +
                    MediaStore.Images.Thumbnails.MINI_KIND + " AND " +
                    MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
            String[] args = new String[] {String.valueOf(mediaId)};
            return resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, whereClause, args, null);
        }
    }

    public static class VideoThumbnailQuery implements ThumbnailQuery {
        private static final String[] projection = {MediaStore.Video.VideoColumns.DATA};
        private final ContentResolver resolver;

        public VideoThumbnailQuery(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Cursor queryThumbnail(long mediaId) {
            // Same filter for videos, matching on VIDEO_ID against the bound id.
            String whereClause = MediaStore.Video.Thumbnails.KIND + " = " +
                    MediaStore.Images.Thumbnails.MINI_KIND + " AND " +
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";
            String[] args = new String[] {String.valueOf(mediaId)};
            return resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, whereClause, args, null);
        }
    }
}
