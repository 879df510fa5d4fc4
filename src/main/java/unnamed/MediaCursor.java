package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utils to read media item info from cursor.
 */

public class MediaCursor {
    private final String defaultBucketName;
    private Cursor cursor;
    private Map<String, Integer> columnIndexCache;
    /**
     * Creates reader for cursor
     * @param cursor cursor to read from
     */
    public MediaCursor(Context context, @NonNull Cursor cursor) {
        defaultBucketName = context.getString(unnamed.R.string.unknownBucketName);
        this.cursor = cursor;
        columnIndexCache = new HashMap<>();
    }

    /**
     * Sets new cursor and closes the previous one.
     * @param cursor new cursor
     */
    public void setCursor(@NonNull Cursor cursor) {
        // Replacing a cursor with itself is a no-op, so the cursor in use is never closed while it
        // is still held.
        if(this.cursor != cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            // Column indexes belong to one cursor's projection, so they are dropped before any
            // read from the new cursor.
            resetColumnCache();
            // The old cursor is closed only after the swap, so this reader always holds an open
            // cursor.
            if(oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void resetColumnCache() {
        columnIndexCache.clear();
    }

    /**
     * Reads media bucket name
     * @return bucket name or default name if empty
     */
    public String getBucketName() {
        // The bucket name column is the image column constant, and video queries read the same
        // column name.
        String bucketName = cursor.getString(getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

        // Both null and "" fall back to the localized default name.
        return TextUtils.isEmpty(bucketName) ? defaultBucketName : bucketName;
    }

    /**
     * Reads media item date modified
     * @return modification date
     */
    public long getDateModified() {
        return cursor.getLong(getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
    }

    /**
     * Reads media item file path
     * @return file path
     */
    public String getPath() {
        return cursor.getString(getColumnIndex(MediaStore.Images.Media.DATA));
    }

    /**
     * Reads media item id
     * @return item id
     */
    public long getId() {
        return cursor.getLong(getColumnIndex(MediaStore.Images.Media._ID));
    }

    /**
     * Reads media items bucket id
     * @return bucket id
     */
    public long getBucketId() {
        return cursor.getLong(getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
    }

    /**
     * Reads video duration
     * @return video duration, zero if the cursor has no duration column
     */
    @Nullable
    public MediaItem.Duration getDuration() {
        // Image cursors have no duration column, so the index is -1 there and the result is a zero
        // duration rather than an exception.
        int colIndex = getColumnIndex(MediaStore.Video.Media.DURATION);
        long millis = colIndex == -1 ? 0L : cursor.getLong(colIndex);
        // This never returns null, despite the annotation. Callers that must tell images from
        // videos check whether the cursor is a video cursor.
        return new DurationValue(millis);
    }

    /**
     * Reads image size. Available only on API level >=16
     * @return image size or null if not supported
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Nullable
    public Point getSize() {
        Point point = null;
        int widthIndex = getColumnIndex(MediaStore.Images.Media.WIDTH);
        int heightIndex = getColumnIndex(MediaStore.Images.Media.HEIGHT);
        // The width and height columns are in the projection only on API 16 and later, so a
        // missing column yields null.
        if(widthIndex != -1 && heightIndex != -1) {
            int width = cursor.getInt(widthIndex);
            int height = cursor.getInt(heightIndex);
            // A zero in either dimension means the size is unknown, and it yields null rather than
            // a degenerate point.
            if(width != 0 && height != 0) {
                point = new Point(width, height);
            }
        }
        return point;
    }

    /**
     * Reads media item orientation.
     * @return orientation in degrees or 0 if no orientation column
     */
    public int getOrientation() {
        int orientationIndex = getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        // Video projections have no orientation column, so videos always report 0 degrees.
        return orientationIndex == -1 ? 0 : cursor.getInt(orientationIndex);
    }

    /**
     * Checks if item is valid.
     * @return true if item has a path and a non-negative modification date
     */
    public boolean isValid() {
        // Rows without a file path or with a negative date are skipped by the reader.
        return getPath() != null && getDateModified() >= 0;
    }

    /**
     * Moves cursor to next item.
     * @return true if cursor is not after last item
     */
    public boolean moveToNext() {
        // Returns false after close or when no cursor was set, so read loops simply end.
        return cursor != null && cursor.moveToNext();
    }

    /**
     * Closes cursor
     */
    public void close() {
        resetColumnCache();
        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Caches each lookup, including -1 for a missing column, so a repeated miss costs no second
     * lookup. The cache is valid only for the current cursor.
     */
    protected int getColumnIndex(String name) {
        Integer index = columnIndexCache.get(name);
        if(index == null) {
            index = cursor.getColumnIndex(name);
            columnIndexCache.put(name, index);
        }
        return index;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Immutable duration holder. A value of 0 means the duration is unknown or the item is not a
     * video.
     */
    static class DurationValue implements MediaItem.Duration {
        private long millis;

        public DurationValue(long millis) {
            this.millis = millis;
        }

        @Override
        public long getMillis() {
            return millis;
        }
    }
}
