package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build.VERSION_CODES;

import java.io.File;
import java.io.FileDescriptor;

import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Static helpers that decode bitmaps scaled down to a requested size, optionally reusing a cached
 * bitmap.
 */
@LogConfig(logTag = "ImageResizer", logLevel = Level.D)
public abstract class ImageResizer {
    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     *
     * @param filename  The full path of the file to decode
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cache     The ImageCache used to find candidate bitmaps for use with inBitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     * that are equal to or greater than the requested width and height
     */
    public static Bitmap decodeFile(String filename, int reqWidth, int reqHeight, BitmapLruCache cache) throws DecodeBitmapFileMemoryError.HolderException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Runs after the sample size is chosen, because the cache lookup reads options and may
        // pick a bitmap by size.
        setInBitmap(options, cache);
        options.inJustDecodeBounds = false;
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = options.inSampleSize;
        try {

            return BitmapFactory.decodeFile(filename, options);
        } catch (OutOfMemoryError e) {
            File file = new File(filename);
            DecodeBitmapFileMemoryError.MemoryErrorBuilder builder = new DecodeBitmapFileMemoryError.MemoryErrorBuilder(e);
            builder.appendFileInfo(file)
                    .appendBitmapOptions(outHeight, outWidth, inSampleSize, reqHeight, reqWidth);
            throw new DecodeBitmapFileMemoryError.HolderException(builder);
        }
    }

    /**
     * Decode and sample down a bitmap from a file input stream to the requested width and height.
     *
     * @param fileDescriptor The file descriptor to read from
     * @param reqWidth       The requested width of the resulting bitmap
     * @param reqHeight      The requested height of the resulting bitmap
     * @param cache          The ImageCache used to find candidate bitmaps for use with inBitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     * that are equal to or greater than the requested width and height
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, BitmapLruCache cache)
            throws DecodeBitmapFileMemoryError.HolderException {

        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // When a reusable bitmap is found the sample size stays 1, so the decode must match that
        // bitmap at full size.
        if (!setInBitmap(options, cache)) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError e) {
            DecodeBitmapFileMemoryError.MemoryErrorBuilder builder = new DecodeBitmapFileMemoryError.MemoryErrorBuilder(e);
            builder.appendFileDescriptor(fileDescriptor).appendBitmapOptions(imageHeight, imageWidth, options.inSampleSize, reqHeight, reqWidth);
            throw new DecodeBitmapFileMemoryError.HolderException(builder);
        } catch (Exception e) {
            // decoding failures yield null
        }
        return bitmap;
    }

    @TargetApi(VERSION_CODES.HONEYCOMB)
    private static boolean setInBitmap(BitmapFactory.Options options, BitmapLruCache cache) {
        // Set even when nothing is reused, so decoded bitmaps are always mutable and can later be
        // reused.
        options.inMutable = true;
        if (cache != null) {
            final Bitmap inBitmap = cache.findReusableBitmap(options);

            if (inBitmap != null) {
                options.inBitmap = inBitmap;
                return true;
            }
        }
        return false;
    }

    /**
     * Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}. This implementation calculates
     * the closest inSampleSize that will result in the final decoded bitmap having a width and
     * height equal to or larger than the requested width and height. This implementation does not
     * ensure a power of 2 is returned for inSampleSize which can be faster when decoding but
     * results in a larger bitmap which isn't as useful for caching purposes.
     *
     * @param options   An options object with out* params already populated (run through a decode*
     *                  method with inJustDecodeBounds==true
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A request of 0 in either dimension makes the matching ratio infinite or NaN before
        // rounding.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Example: 4000x1000 with a 100x100 request gives ratios 10 and 40, start 10;
            // 4,000,000/100 is 40,000 > 20,000, so the loop stops at 15 (17,777).
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
