/*
 * Loads thumbnail bitmaps for MediaStore images and videos, preferring an existing system
 * thumbnail file and otherwise generating one and decoding from the media itself. loadThumbnail
 * picks a ThumbnailSource from whether the item has a duration, builds BitmapFactory options whose
 * power-of-two sample size shrinks the decode toward the requested box and under a byte cap, then
 * passes the bitmap through the optional transformer and into the optional pool. The pool is used
 * in two ways: it may supply a bitmap to decode into, and it stores the finished drawable under
 * the item id, where getCachedDrawable finds it. Loading errors are logged rather than thrown, so
 * the returned bitmap may be null.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import ru.pelraro.filemanager.thumbsource.SystemThumbnailGenerator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Image loader. Uses in memory bitmap pool and bitmap thumbnail sources.
 * This class could load following bitmap types:
 * - Image thumbnail
 * - Video thumbnail
 * - Image source
 * Image thumbnail could be loaded from image thumbnail provider.
 * If thumbnail is not available, loads thumbnail from image source.
 * Video thumbnail is loaded via video thumbnail provider.
 * Loading errors are caught, so the loaded bitmap should be checked for null value.
 */
@LogConfig(logLevel = Level.D, logTag = "BitmapLoader")
public class BitmapLoader {
    private static final Log log = Log.getLog(BitmapLoader.class);
    /**
     * One generator shared by every loader; loadThumbnail calls it only when MediaStore has no
     * usable thumbnail file for the item.
     */
    private static final SystemThumbnailGenerator thumbnailGenerator = new SystemThumbnailGenerator();

    /**
     * Application context taken in the constructor, so holding a loader does not keep a
     * shorter-lived context such as an Activity alive.
     */
    private final Context context;
    /**
     * When null, nothing is cached, no bitmap is offered for reuse, and getCachedDrawable always
     * returns null.
     */
    @Nullable
    private BitmapMemoryCache bitmapPool;
    /**
     * When null, transform returns the decoded bitmap unchanged.
     */
    @Nullable
    private BitmapTransformation bitmapTransformer;

    /**
     * Creates loader that loads bitmaps from context.
     * @param context context to load.
     */
    public BitmapLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets image pool to store bitmaps.
     * @param bitmapPool image pool to store bitmaps.
     */
    public void setBitmapPool(BitmapMemoryCache bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    /**
     * Sets bitmap transformer to transform bitmaps after loading and before putting in pool.
     * @param bitmapTransformer transformer applied to loaded bitmaps.
     */
    public void setBitmapTransformer(@Nullable BitmapTransformation bitmapTransformer) {
        this.bitmapTransformer = bitmapTransformer;
    }

    /**
     * Returns cached bitmap drawable.
     * @param image item to check
     * @return cached drawable or null if no in cache
     */
    @Nullable
    public BitmapDrawable getCachedDrawable(MediaItem image) {
        // Keyed by the MediaStore id, the same key cacheBitmap stores under.
        return bitmapPool != null ? bitmapPool.get(image.getId()) : null;
    }

    /**
     * Loads thumbnail and puts it into the bitmap pool.
     * Uses the system thumbnail if available, otherwise the media source.
     * @param image image to load thumbnail for
     * @param width width of thumbnail
     * @param height height of thumbnail
     * @param maxByteSize maximal bytes for bitmap pixels
     * @return thumbnail bitmap
     */
    @Nullable
    public Bitmap loadThumbnail(MediaItem image, int width, int height, long maxByteSize) {
        Bitmap bitmap = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // A non-null duration, even of zero milliseconds, selects the video path; items built
            // by MediaStoreSource.readCursor get a duration only for video rows.
            ThumbnailSource  thumbnailSource = image.getDuration() != null ?
                    ThumbnailSource.VIDEO :
                    ThumbnailSource.IMAGE;
            // Null when there is no thumbnail row, the stored path is empty, or the file is
            // missing or zero bytes long.
            String path = thumbnailSource.queryThumbnailPath(resolver, image.getId());

            if(!TextUtils.isEmpty(path)) {
                // This bounds pass also fills outMimeType, outWidth and outHeight, which canDecode
                // reads next.
                BitmapFactory.Options options = thumbnailSource.createBitmapOptionsFromThumbnail(path, width, height, maxByteSize, bitmapPool);
                // When the check fails, bitmap stays null and is passed on to transform and
                // cacheBitmap.
                if(canDecode(options)) {
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            } else {
                // Asks the system to create a thumbnail so later calls may take the file branch;
                // this call still builds its own bitmap below.
                generateSystemThumbnail(context, image);
                BitmapFactory.Options options;
                // A known size from MediaStore lets the options be built without reading the file
                // header.
                if(hasValidSize(image)) {
                    options = thumbnailSource.createBitmapOptionsFromThumbnail(image.getSize(), width, height, maxByteSize, bitmapPool);
                } else {
                    // For IMAGE this is a bounds decode of the original file; VIDEO returns
                    // default options because its createThumbnail ignores them.
                    options = thumbnailSource.createBitmapOptionsFromSource(image.getUri().getPath(), width, height, maxByteSize, bitmapPool);
                }
                bitmap = thumbnailSource.createThumbnail(context, image, options, width, height, maxByteSize);
            }

            // Transforming before caching means the pooled drawable holds the transformed bitmap,
            // not the raw decode.
            bitmap = transform(bitmap, width, height);
            bitmap = cacheBitmap(image, bitmap);
        } catch (Exception e) {
            // Catches every Exception, so the method returns whatever bitmap was last assigned,
            // often null.
            log.d("error decoding bitmap", e);
        }


        return bitmap;
    }

    /**
     * The width and height are the requested box, not the size of the decoded bitmap.
     */
    private Bitmap transform(Bitmap bitmap, int sampledWidth, int sampledHeight) {
        return bitmapTransformer != null ? bitmapTransformer.transform(bitmap, sampledWidth, sampledHeight) : bitmap;
    }

    private void generateSystemThumbnail(Context context, MediaItem image) {
        thumbnailGenerator.generateThumbnail(context, image);
    }

    private boolean hasValidSize(MediaItem image) {
        Point size = image.getSize();
        return size != null && size.x > 0 && size.y > 0;
    }

    /**
     * The pool receives an orientation-aware drawable wrapping the bitmap, while the caller gets
     * the bitmap itself.
     */
    private Bitmap cacheBitmap(MediaItem item, @Nullable Bitmap bitmap) {
        if(bitmap != null && bitmapPool != null) {
            OrientedBitmapDrawable drawable = new OrientedBitmapDrawable(context.getResources(), bitmap, item.getOrientation());
            bitmapPool.put(item.getId(), drawable);
        }
        return bitmap;
    }

    /**
     * Only BMP files are size-checked; any other MIME type, including a null one, passes.
     */
    public static boolean canDecode(BitmapFactory.Options options) {
        return isNotBmpMime(options) || fitsInMemory(options);
    }

    private static boolean fitsInMemory(BitmapFactory.Options options) {
        // Allows a quarter of the heap at four bytes per pixel; with a 256 MB heap that is 64 MB /
        // 4 = 16,777,216 pixels, so a 4000x4000 BMP (16,000,000) passes and a 5000x4000 one does
        // not.
        return (long) (getMaxMemory() * 0.25f) / 4 >= (long) options.outWidth * options.outHeight;
    }

    private static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    private static boolean isNotBmpMime(BitmapFactory.Options options) {
        return ! "image/bmp".equals(options.outMimeType);
    }

    /**
     * Reads the ORIENTATION column for one image id from external MediaStore images; returns 0
     * when no row matches, and the cursor is closed even if the query or read throws.
     */
    public static int getExifOrientation(ContentResolver resolver, long id) {
        Cursor cursor = null;
        int orientation = 0;
        try {
            cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.ImageColumns._ID + "=" + id, null);
            if (cursor != null && cursor.moveToFirst()) {
                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return orientation;
    }

    /**
     * Per-media-type strategy: each constant supplies its thumbnail query, its options built from
     * the original file and its fallback thumbnail creation, sharing the sampling and reuse logic
     * below.
     */
    enum ThumbnailSource {
        IMAGE {
            @Override
            public Bitmap createThumbnail(Context context, MediaItem image, BitmapFactory.Options options, int width, int height, long maxByteSize) {
                // Decode time in milliseconds is logged at info level on every fallback image
                // decode.
                long t1 = System.currentTimeMillis();
                Bitmap bitmap = BitmapFactory.decodeFile(image.getUri().getPath(), options);
                long t2 = System.currentTimeMillis();

                log.i("decode speed " + (t2 - t1));

                return bitmap;
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver resolver) {
                return new ThumbnailQueries.ImageThumbnailQuery(resolver);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String path, int width, int height, long maxByteSize, BitmapMemoryCache bitmapPool) {
                // Images are sampled from the original file the same way as from a thumbnail file.
                return createBitmapOptionsFromThumbnail(path, width, height, maxByteSize, bitmapPool);
            }
        }, VIDEO {
            @Override
            Bitmap createThumbnail(Context context, MediaItem image, BitmapFactory.Options options, int width, int height, long maxByteSize) {
                return getVideoThumbnail(context, image.getId(), width, height, maxByteSize);
            }

            @Override
            ThumbnailQuery getThumbnailQuery(ContentResolver resolver) {
                return new ThumbnailQueries.VideoThumbnailQuery(resolver);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String path, int width, int height, long maxByteSize, BitmapMemoryCache bitmapPool) {
                return new BitmapFactory.Options();
            }

            private Bitmap getVideoThumbnail(Context context, long id, int width, int height, long maxByteSize) {
                // MediaStore's MINI_KIND video thumbnail may be null, and getScaledBitmap then
                // returns null.
                return getScaledBitmap(width, height, maxByteSize, MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null));
            }
        };


        abstract Bitmap createThumbnail(Context context, MediaItem item, BitmapFactory.Options options, int width, int height, long maxByteSize);

        @Nullable
        Bitmap getScaledBitmap(int width, int height, long maxByteSize, @Nullable Bitmap bitmap) {
            Bitmap scaledBitmap = null;
            if(bitmap != null) {
                int origWidth = bitmap.getWidth();
                int origHeight = bitmap.getHeight();
                // The power-of-two sample size is reused as a float divisor; a 512x384 frame with
                // a 128x128 box and no byte cap gets 2, giving 256x192.
                float scale = getInSampleSize(width, height, origWidth, origHeight, maxByteSize);
                int scaledWidth = Math.round(origWidth / scale);
                int scaledHeight = Math.round(origHeight / scale);
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }

            return scaledBitmap;
        }

        abstract ThumbnailQuery getThumbnailQuery(ContentResolver resolver);

        // Returns the thumbnail file path only if the file exists and is not empty
        private String queryThumbnailPath(ContentResolver resolver, long id) {
            String path = null;

            ThumbnailQuery imageThumbnailQuery = getThumbnailQuery(resolver);
            // The cursor may be null; when it is not, the finally block closes it even on the
            // early returns below.
            Cursor thumbnailCursor = imageThumbnailQuery.queryThumbnail(id);
            if (thumbnailCursor != null) {
                try {
                    if (thumbnailCursor.moveToFirst()) {
                        // Column 0 is the DATA column, the only one in either query's projection.
                        path = thumbnailCursor.getString(0);
                        if (TextUtils.isEmpty(path)) {
                            return null;
                        }
                        File file = new File(path);
                        if (!file.exists() || file.length() <= 0) {
                            return null;
                        }
                    }
                } finally {
                    thumbnailCursor.close();
                }
            }

            // Also null when the cursor is null or has no rows.
            return path;
        }

        public abstract BitmapFactory.Options createBitmapOptionsFromSource(String path, int width, int height, long maxByteSize, BitmapMemoryCache bitmapPool);

        public BitmapFactory.Options createBitmapOptionsFromThumbnail(String path, int width, int height, long maxByteSize, BitmapMemoryCache bitmapPool) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills the out
            // fields.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            options.inSampleSize = getInSampleSize(width, height, srcWidth, srcHeight, maxByteSize);
            applyReusableBitmap(options, bitmapPool);
            // Must be cleared before the options are used for a real decode, or that decode would
            // also return no bitmap.
            options.inJustDecodeBounds = false;
            return options;
        }

        public BitmapFactory.Options createBitmapOptionsFromThumbnail(Point size, int width, int height, long maxByteSize, BitmapMemoryCache bitmapPool) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Presets outWidth and outHeight as a bounds decode would have, without touching the
            // file; outMimeType stays null.
            options.inSampleSize = getInSampleSize(width, height, size.x, size.y, maxByteSize);
            options.outWidth = size.x;
            options.outHeight = size.y;
            applyReusableBitmap(options, bitmapPool);

            return options;
        }

        private void applyReusableBitmap(BitmapFactory.Options options, BitmapMemoryCache bitmapPool) {
            if(bitmapPool != null) {
                // Android only reuses a bitmap through inBitmap for a mutable decode, so this flag
                // is set even when the pool offers nothing.
                options.inMutable = true;
                Bitmap reusableBitmap = bitmapPool.decodeBitmap(options);
                if(reusableBitmap != null) {
                    options.inBitmap = reusableBitmap;
                    log.d("inBitmap!!");
                }
            }
        }

        /**
         * Example: a 1600x1200 source with a 200x200 box doubles to 2 (800, 600 halves still reach
         * 200), to 4 (400, 300), then stops because 300 / 2 = 150 is below 200; fitSampleSize may
         * raise it further.
         */
        public int getInSampleSize(int reqWidth, int reqHeight, int srcWidth, int srcHeight, long maxByteSize) {
            int inSampleSize = 1;

            // A source already inside the box keeps 1 here but still goes through the byte cap.
            if (srcHeight > reqHeight || srcWidth > reqWidth) {
                // Double the sample size while both sides scaled by the doubled size still reach the compared requested sides
                int heightRatio = srcWidth / inSampleSize;
                int widthRatio = srcHeight / inSampleSize;
                while (heightRatio / 2 >= reqHeight && widthRatio / 2 >= reqWidth) {
                    inSampleSize *= 2;
                    heightRatio = srcWidth / inSampleSize;
                    widthRatio = srcHeight / inSampleSize;
                }

            }
            inSampleSize = fitSampleSize(srcWidth, srcHeight, inSampleSize, maxByteSize);
            return inSampleSize;
        }

        private int fitSampleSize(int width, int height, int inSampleSize, long maxByteSize) {
            // A maxByteSize of zero or less disables the cap; otherwise the sample doubles until
            // the estimate fits, e.g. 1600x1200 at 4 is 480,000 bytes, so a 100,000 cap gives 8
            // (120,000) then 16 (30,000).
            for(long byteSize = estimateBytes(width, height, inSampleSize) ; byteSize > maxByteSize && maxByteSize > 0 ; byteSize = estimateBytes(width, height, inSampleSize)) {
                inSampleSize *= 2;
            }

            return inSampleSize;
        }

        private long estimateBytes(int width, int height, int inSampleSize) {
            // Estimates four bytes per pixel of the sampled image, the same figure fitsInMemory
            // uses.
            return height * width / (inSampleSize * inSampleSize) * 4L;
        }
    }
}
