/*
 * Lists MediaStore images and videos as MediaItems, newest first by modification date. queryItems
 * runs an image query and a video query with the same optional limit and bucket filter, reads both
 * through one MediaCursor by swapping its cursor between them, then merges the two date-ordered
 * lists, cutting again to the limit. Row reading skips invalid rows and adds width and height
 * columns only on API 16 and later. Any failure yields an empty list, and the cursor reader is
 * always closed.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * MediaSource reads content provider and returns list of images and videos.
 */
@LogConfig(logLevel = Level.D, logTag = "ContentProviderSource")
public class MediaStoreSource implements MediaSource {
    /**
     * Base image projection; on API 16 and later imageProjection appends WIDTH and HEIGHT.
     */
    private static final String[] imageColumns = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.ORIENTATION
    };
    /**
     * Base video projection; DURATION is what marks an item as video for BitmapLoader.
     */
    private static final String[] videoColumns = new String[]{
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DURATION
    };

    private final Log log = Log.getLog(MediaStoreSource.class);
    @NonNull
    private final Context context;
    private final BitmapLoader bitmapLoader;

    /**
     * Creates Content Provider media source.
     * @param context context to query content provider with
     * @param bitmapPool bitmap pool to be used on bitmap loading to reuse bitmaps whenever possible
     */
    public MediaStoreSource(@NonNull Context context, @Nullable BitmapMemoryCache bitmapPool) {
        this.context = context;
        bitmapLoader = new BitmapLoader(context);
        // A null pool is passed through, which turns off caching and bitmap reuse in the loader.
        bitmapLoader.setBitmapPool(bitmapPool);
    }

    /**
     * Returnes images and videos sources from cursor.
     *
     * @see {@link MediaItem}
     */
    @NonNull
    @Override
    public List<MediaItem> getItems() {
        // A limit of 0 means no limit.
        return getItems(0);
    }

    /**
     * Returnes images and videos sources from cursor.
     *
     * @see {@link MediaItem}
     */
    @NonNull
    @Override
    public List<MediaItem> getItems(BucketFilter bucketFilter) {
        // Filters by bucket with no limit.
        return queryItems(0, bucketFilter);
    }

    /**
     * Returnes images and videos sources from cursor.
     *
     * @see {@link MediaItem}
     */
    @NonNull
    @Override
    public List<MediaItem> getItems(int limit) {
        return queryItems(limit, null);
    }

    @NonNull
    public List<MediaItem> queryItems(int limit, BucketFilter bucketFilter) {
        MediaCursor reader = null;
        try {
            // Images are read first; the list is presized from the cursor's row count.
            reader = createCursorReader(context, queryImages(limit, bucketFilter));
            List<MediaItem> images = new ArrayList<>(reader.getCount());
            readCursor(reader, false, images);
            // setCursor closes the image cursor and clears cached column indexes, which differ
            // between the two projections.
            reader.setCursor(queryVideos(limit, bucketFilter));
            List<MediaItem> videos = new ArrayList<>(reader.getCount());
            readCursor(reader, true, videos);

            // Each query already returns at most limit rows, so the merge only has to cut the
            // combined list back to limit.
            return mergeSorted(images, videos, limit, new DateModifiedComparator());
        } catch (Exception e) {
            // Any exception, including one from the provider or a read, results in an empty list.
            log.d("error loading pics", e);
            return Collections.emptyList();
        } finally {
            if(reader != null) {
                reader.close();
            }
        }

    }

    @NonNull
    protected MediaCursor createCursorReader(Context context, Cursor cursor) {
        return new MediaCursor(context, cursor);
    }

    private <T> List<T> mergeSorted(List<T> a1, List<T> a2, int limit, Comparator<T> comparator) {
        int count = 0;
        int index1 = 0;
        int index2 = 0;
        int size = a1.size() + a2.size();
        // A limit of 0 or less keeps every item from both lists.
        int maxItems = limit > 0 ? limit : size;
        List<T> resultList = new ArrayList<>(maxItems);

        while(index1 < a1.size() && index2 < a2.size() && count < maxItems) {
            // DateModifiedComparator compares ascending, so a positive result means the first
            // list's item is newer and goes first; ties go to the second list. Example: dates [9,
            // 5] and [7, 5] with limit 3 give 9, 7, then the second list's 5.
            if(comparator.compare(a1.get(index1), a2.get(index2)) > 0) {
                resultList.add(a1.get(index1));
                index1++;
            } else {
                resultList.add(a2.get(index2));
                index2++;
            }
            count++;
        }

        // Once one list runs out, the rest of the other is copied, capped at the remaining slots.
        if(count < maxItems) {
            if (index1 < a1.size()) {
                resultList.addAll(a1.subList(index1, Math.min(a1.size(), index1 + maxItems - count)));
            } else if(index2 < a2.size()) {
                resultList.addAll(a2.subList(index2, Math.min(a2.size(), index2 + maxItems - count)));
            }
        }

        return resultList;
    }

    /**
     * Builds one item per valid row into result; rows with a null path or negative date are
     * skipped.
     */
    private void readCursor(MediaCursor cursor, boolean isVideo, List<MediaItem> result) {
        SimpleMediaItem.Builder builder = SimpleMediaItem.builder();

        while (cursor.moveToNext()) {
            //skip invalid items
            if(cursor.isValid()) {
                // One builder is reused for every row; build copies its current fields, and fields
                // not set for a row keep the previous row's values.
                builder.setId(cursor.getId())
                        .setBucketId(cursor.getBucketId())
                        .setBucketName(cursor.getBucketName())
                        .setPath(cursor.getPath())
                        .setOrientation(cursor.getOrientation())
                        .setDateModified(cursor.getDateModified());
                if(supportsDimensions()) {
                    builder.setSize(cursor.getSize());
                }
                if(isVideo) {
                    // Only video rows get a duration, which is how BitmapLoader later tells videos
                    // from images.
                    builder.setDuration(cursor.getDuration());
                }

                MediaItem mediaItem = builder.build();
                result.add(mediaItem);
            }
        }
    }

    private Cursor queryVideos(int limit, BucketFilter bucketFilter) {
        // The LIMIT clause rides on the sort-order argument, giving for example "date_modified
        // DESC  LIMIT 10".
        return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection(), bucketSelection(bucketFilter), null, orderByClause() + limitClause(limit));
    }

    private Cursor queryImages(int limit, BucketFilter bucketFilter) {
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection(), bucketSelection(bucketFilter), null, orderByClause() + limitClause(limit));
    }

    private String limitClause(int limit) {
        return limit > 0 ? " LIMIT " + limit : "";
    }

    private String orderByClause() {
        return MediaStore.Images.Media.DATE_MODIFIED + " DESC ";
    }

    @Nullable
    private String bucketSelection(BucketFilter bucketFilter) {
        // Null selects all buckets; for ids 5 and 7 the result is "bucket_id IN (5,7)", built by
        // appending each id with a comma and dropping the last character.
        String condition = null;
        if(bucketFilter != null) {
            StringBuilder builder = new StringBuilder(MediaStore.Images.Media.BUCKET_ID)
                    .append(" IN (");
            for(Long id : bucketFilter.getIds()) {
                builder.append(id).append(",");
            }
            //remove trailing comma
            builder.setLength(builder.length() - 1);
            builder.append(")");

            condition = builder.toString();
        }

        return condition;
    }

    private String[] videoProjection() {
        // Width and height columns exist only from API 16, so older versions query the base
        // columns.
        return supportsDimensions() ? appendDimensionColumns(videoColumns, MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.HEIGHT) : videoColumns;
    }

    private String[] imageProjection() {
        return supportsDimensions() ? appendDimensionColumns(imageColumns, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT) : imageColumns;
    }

    /**
     * Returns a new array: the given columns followed by the width column and then the height
     * column.
     */
    private String[] appendDimensionColumns(String[] columns, String widthColumn, String heightColumn) {
        List<String> dynamicProjection = new ArrayList<>();
        dynamicProjection.addAll(Arrays.asList(columns));
        dynamicProjection.add(widthColumn);
        dynamicProjection.add(heightColumn);

        return dynamicProjection.toArray(new String[dynamicProjection.size()]);
    }

    private boolean supportsDimensions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    static class DateModifiedComparator implements Serializable, Comparator<MediaItem> {
        private static final long serialVersionUID = 6115987669512332594L;

        private DateModifiedComparator() {}

        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            // Orders ascending by modification date; the same instance compares equal without
            // reading dates.
            return lhs == rhs ? 0 : Long.valueOf(lhs.getDateModified()).compareTo(rhs.getDateModified());
        }
    }
}
