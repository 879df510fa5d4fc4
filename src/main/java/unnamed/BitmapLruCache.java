/*
 * Caches images in two places keyed by image id: an LruCache of drawables with a map of expiry
 * dates beside it, and files in the directory the optional callback supplies. addToCache fills
 * both levels, get and getFromMemory read memory, and getFromDisk decodes a file. remove, remapKey
 * and clear act on memory, dates and disk together. invalidate marks entries expired and refresh
 * then drops them. Access to the date map is synchronized on the map, and with no callback or no
 * usable directory every disk step is skipped.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Two-level image cache: decoded drawables in memory (an LRU sized in kilobytes, an eighth of the
 * heap) with their expiry dates, and the image files on disk, one file per image id, in the
 * directory the callback names.
 */
@LogConfig(logLevel = Level.D, logTag = "BitmapLruCache")
public class BitmapLruCache {

    private static final Log LOG = Log.getLog(BitmapLruCache.class);

    private final LruCache<Object, BitmapDrawable> mMemoryCache;
    /**
     * Ids with no date or a null date are never dropped by refresh; an LRU eviction leaves the
     * id's date entry in place.
     */
    private final Map<String, Date> mExpiredDates = new HashMap<>();
    @Nullable
    private final CacheCallback mCallback;

    public BitmapLruCache(@Nullable CacheCallback callback) {
        mCallback = callback;
        // Budget in kilobytes: with a 256 MB heap limit, 268435456 / 1024 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<Object, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(Object key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                int kb = bitmap == null ? 0 : bitmap.getByteCount() / 1024;
                // Sizes round down to whole kilobytes; a drawable under 1024 bytes or without a
                // bitmap counts as 1, so every entry uses some of the budget.
                return kb == 0 ? 1 : kb;
            }
        };
    }

    public LruCache<Object, BitmapDrawable> getMemoryCache() {
        return mMemoryCache;
    }

    private static Object keyOf(Object key) {
        // An ImageParameters key is reduced to its id, so get(parameters) and
        // getFromMemory(parameters.getId()) reach the same entry.
        return key instanceof ImageParameters ? ((ImageParameters) key).getId() : key;
    }

    public BitmapDrawable get(Object key) {
        return mMemoryCache.get(keyOf(key));
    }

    public void put(Object key, BitmapDrawable drawable) {
        // Null keys and drawables are ignored, since LruCache.put throws NullPointerException on
        // them.
        if (key != null && drawable != null) {
            mMemoryCache.put(keyOf(key), drawable);
        }
    }

    public BitmapDrawable getFromMemory(String id) {
        return mMemoryCache.get(id);
    }

    public void addToMemory(String id, BitmapDrawable drawable, @Nullable Date expiredDate) {
        if (id == null || drawable == null) {
            return;
        }
        mMemoryCache.put(id, drawable);
        synchronized (mExpiredDates) {
            mExpiredDates.put(id, expiredDate);
        }
    }

    @Nullable
    public Date getExpiredDate(String id) {
        synchronized (mExpiredDates) {
            return mExpiredDates.get(id);
        }
    }

    /**
     * Keeps the drawable in memory and its source file on disk under the image id.
     */
    public void addToCache(ImageParameters parameters, BitmapDrawable drawable, Context context, @Nullable File source) {
        String id = parameters.getId();
        addToMemory(id, drawable, parameters.getExpiredDate());
        File dir = getDiskCacheDir();
        if (dir == null) {
            return;
        }
        File target = new File(dir, id);
        if (source != null && source.exists()) {
            // Moving the file is tried first; when the rename fails, the file is copied and the
            // source is deleted.
            if (!source.renameTo(target)) {
                copyFile(source, target);
                source.delete();
            }
        } else if (drawable.getBitmap() != null) {
            // With no source file the bitmap is written as PNG, whose compression ignores the
            // quality value.
            writeBitmap(drawable.getBitmap(), target);
        }
    }

    @Nullable
    public BitmapResult getFromDisk(String id) throws DecodeBitmapFileMemoryError.HolderException {
        File dir = getDiskCacheDir();
        if (dir == null) {
            return null;
        }
        File file = new File(dir, id);
        if (!file.exists()) {
            return null;
        }
        try {
            // decodeFile returns null for a file it cannot decode, and that is reported as a miss.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            return bitmap == null ? null : new BitmapResult(bitmap, file);
        } catch (OutOfMemoryError e) {
            // A decode that runs out of memory is rethrown as a HolderException that carries the
            // file's details.
            DecodeBitmapFileMemoryError.MemoryErrorBuilder builder = new DecodeBitmapFileMemoryError.MemoryErrorBuilder(e);
            builder.appendFileInfo(file);
            throw new DecodeBitmapFileMemoryError.HolderException(builder);
        }
    }

    public void remove(ImageParameters parameters) {
        String id = parameters.getId();
        mMemoryCache.remove(id);
        synchronized (mExpiredDates) {
            mExpiredDates.remove(id);
        }
        File dir = getDiskCacheDir();
        if (dir != null) {
            new File(dir, id).delete();
        }
    }

    /**
     * Moves the entry stored under the old id to the new one.
     */
    public void remapKey(String oldId, String newId) {
        // Null or equal ids change nothing; otherwise the drawable, the date and the file each
        // move only if present under the old id.
        if (oldId == null || newId == null || oldId.equals(newId)) {
            return;
        }
        BitmapDrawable drawable = mMemoryCache.remove(oldId);
        if (drawable != null) {
            mMemoryCache.put(newId, drawable);
        }
        synchronized (mExpiredDates) {
            if (mExpiredDates.containsKey(oldId)) {
                // containsKey rather than get, so a null date is moved too.
                mExpiredDates.put(newId, mExpiredDates.remove(oldId));
            }
        }
        File dir = getDiskCacheDir();
        if (dir != null) {
            File oldFile = new File(dir, oldId);
            if (oldFile.exists()) {
                oldFile.renameTo(new File(dir, newId));
            }
        }
    }

    /**
     * A bitmap of the memory cache that a decode with these options may draw into, taken out of
     * the cache; null if there is none.
     */
    @Nullable
    public Bitmap findReusableBitmap(BitmapFactory.Options options) {
        // The snapshot is a copy, so removing from the cache inside the loop does not disturb the
        // iteration.
        Map<Object, BitmapDrawable> snapshot = mMemoryCache.snapshot();
        for (Map.Entry<Object, BitmapDrawable> entry : snapshot.entrySet()) {
            Bitmap candidate = entry.getValue().getBitmap();
            if (candidate != null && candidate.isMutable() && !candidate.isRecycled()
                    && canUseForInBitmap(candidate, options)) {
                // Taken out of the cache so the cache no longer hands out a drawable whose pixels
                // a decode is about to overwrite.
                mMemoryCache.remove(entry.getKey());
                return candidate;
            }
        }
        return null;
    }

    public Bitmap decodeBitmap(BitmapFactory.Options options) {
        return findReusableBitmap(options);
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        // Target size after sampling: 2000 x 1500 with inSampleSize 2 gives 1000 x 750, which at
        // ARGB_8888's 4 bytes a pixel needs 3,000,000 bytes. A sample size of 0 counts as 1.
        int sampleSize = Math.max(options.inSampleSize, 1);
        int width = options.outWidth / sampleSize;
        int height = options.outHeight / sampleSize;
        Bitmap.Config config = candidate.getConfig();
        // Bytes per pixel come from the candidate's config; any config other than these three
        // counts as 1.
        int bytesPerPixel = config == Bitmap.Config.ARGB_8888 ? 4
                : (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) ? 2 : 1;
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    /**
     * Marks every image in memory as expired, so it is loaded again when next shown.
     */
    public void invalidate() {
        // a moment already past: isExpiredAt counts only dates strictly before now
        Date now = new Date(System.currentTimeMillis() - 1);
        synchronized (mExpiredDates) {
            // Only ids currently in memory are marked, and a key that is not a String is stored
            // under its String.valueOf form.
            for (Object key : mMemoryCache.snapshot().keySet()) {
                mExpiredDates.put(String.valueOf(key), now);
            }
        }
    }

    /**
     * Drops the expired images from memory.
     */
    public void refresh() {
        synchronized (mExpiredDates) {
            // Removing through the iterator keeps the scan valid; a date left behind by an evicted
            // drawable is removed here too once it has expired.
            Iterator<Map.Entry<String, Date>> iterator = mExpiredDates.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Date> entry = iterator.next();
                if (entry.getValue() != null && ImageParameters.isExpiredAt(entry.getValue())) {
                    mMemoryCache.remove(entry.getKey());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Makes sure the disk cache directory exists.
     */
    public void flush() {
        getDiskCacheDir();
    }

    public void sync() {
        flush();
    }

    public void clear() {
        mMemoryCache.evictAll();
        synchronized (mExpiredDates) {
            mExpiredDates.clear();
        }
        File dir = getDiskCacheDir();
        // A missing directory or a failed listing leaves the disk untouched.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void close() {
        // Frees memory only; the dates and the files on disk stay.
        mMemoryCache.evictAll();
    }

    @Nullable
    private File getDiskCacheDir() {
        File dir = mCallback == null ? null : mCallback.getDiskCacheDir();
        // The directory is created on demand; when it cannot be made, the null result makes
        // callers skip the disk.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LOG.w("can't create disk cache dir " + dir);
            return null;
        }
        return dir;
    }

    private static void copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LOG.w("can't copy to disk cache", e);
            // A failed copy deletes the partial target, so no broken file is left under the id.
            target.delete();
        } finally {
            StreamUtils.closeQuietly(in, out);
        }
    }

    private static void writeBitmap(Bitmap bitmap, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LOG.w("can't write to disk cache", e);
            target.delete();
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Where the disk cache keeps its files.
     */
    public interface CacheCallback {
        @Nullable
        File getDiskCacheDir();
    }

    /**
     * A decoded bitmap and the file it came from, if any.
     */
    public static class BitmapResult {
        private final Bitmap mBitmap;
        @Nullable
        private final File mSource;

        public BitmapResult(Bitmap bitmap, @Nullable File source) {
            mBitmap = bitmap;
            mSource = source;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Nullable
        public File getSource() {
            return mSource;
        }
    }
}
