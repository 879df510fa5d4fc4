/*
 * Works out how far to shrink a picture, which way it is turned, and how to draw it rotated, all
 * from an InputStreamWrapper source. Compressor.compress opens the source twice: once through
 * readImageBounds for the size alone, then again to decode pixels at a power-of-two sample. It
 * then scales the result exactly, writes a JPEG into the cache directory and copies the source's
 * EXIF orientation onto it. A Compressor keeps the path of its last output, so getCompressedPath
 * is meaningful only after compress returned COMPRESSED.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sample sizes, EXIF orientation and down-scaling of pictures.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageResizeUtils")
public class ImageResizeUtils {

    private static final Log LOG = Log.getLog(ImageResizeUtils.class);

    private ImageResizeUtils() {
    }

    /**
     * The largest power of two that keeps the image's longer side at or above the wanted size.
     */
    public static int calculatePowerOfTwoSample(int imageSize, int requiredSize) {
        int sample = 1;
        // A required size of zero or less must return at once, because imageSize / x >= 0 always
        // holds for a non-negative size and the loop would never end.
        if (requiredSize <= 0) {
            return sample;
        }
        // Integer division. Example: imageSize 4000, requiredSize 1000 gives 2000 >= 1000 (sample
        // 2), 1000 >= 1000 (sample 4), then 500 < 1000 stops, so the result is 4.
        while (imageSize / (sample * 2) >= requiredSize) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * A sample size keeping both sides at or above the requested ones.
     */
    public static int calculateSampleSize(int height, int width, int reqHeight, int reqWidth) {
        int sample = 1;
        // Either wanted side at zero or less returns 1, for the same endless-loop reason as in
        // calculatePowerOfTwoSample.
        if (reqHeight <= 0 || reqWidth <= 0) {
            return sample;
        }
        // Both sides must stay large enough, so the side with the smaller ratio decides. Example:
        // 3000x2000 with 500x500 wanted gives 1500/1000 (2), 750/500 (4), then 375/250 stops, so
        // the result is 4.
        while (height / (sample * 2) >= reqHeight && width / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        return sample;
    }

    public static int getExifOrientation(File file) {
        // A null file gives ORIENTATION_UNDEFINED without touching the disk.
        return file == null ? ExifInterface.ORIENTATION_UNDEFINED : getExifOrientation(file.getAbsolutePath());
    }

    /**
     * The EXIF orientation tag of the file, ORIENTATION_UNDEFINED when it has none or can't be read.
     */
    public static int getExifOrientation(String path) {
        if (path == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try {
            // When the tag is absent, getAttributeInt returns the ORIENTATION_UNDEFINED default.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException | RuntimeException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        // Every value not listed, including ORIENTATION_NORMAL and ORIENTATION_UNDEFINED, gives 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns a picture by the given degrees and scales it to cover the view, centred.
     */
    public static Matrix createRotationMatrix(int picWidth, int picHeight, int viewWidth, int viewHeight, int degrees) {
        Matrix matrix = new Matrix();
        // A zero-sized picture returns the identity matrix; without this check the scale below
        // would divide by zero.
        if (picWidth <= 0 || picHeight <= 0) {
            return matrix;
        }
        // Only exactly 90 or 270 swap the sides; any other value, such as -90 or 450, is treated
        // as upright when sizing.
        boolean sideways = degrees == 90 || degrees == 270;
        float rotatedWidth = sideways ? picHeight : picWidth;
        float rotatedHeight = sideways ? picWidth : picHeight;
        // Taking the larger ratio makes the picture cover the whole view and crop the overflow.
        // Example: 400x300 turned 90 degrees becomes 300x400, and in a 200x200 view scale =
        // max(0.667, 0.5) = 0.667, giving 200x267.
        float scale = Math.max(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        // Each post* call appends to the matrix, so the steps run in this order: move the
        // picture's centre to the origin, rotate about it, scale, then move it to the view's
        // centre.
        matrix.postTranslate(-picWidth / 2f, -picHeight / 2f);
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }

    /**
     * The picture's bounds only; outWidth and outHeight are -1 when it can't be read.
     */
    public static BitmapFactory.Options readImageBounds(InputStreamWrapper source, Context context) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeStream allocates no pixels and fills only outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        // A source that can't be opened throws here, before the try; once opened, the stream is
        // always closed, and errors from close are ignored.
        InputStream stream = source.openInputStream(context);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        return options;
    }

    /**
     * Result of Compressor.compress. CANT_OPEN_SOURCE_FILE also covers a picture that can't be
     * decoded and an IOException while writing the output.
     */
    public enum Status {
        COMPRESSED,
        NO_NEED_COMPRESS,
        IMAGE_SIZE_TOO_SMALL,
        CANT_OPEN_SOURCE_FILE
    }

    /**
     * Scales a picture down so that its longer side is at most the given size, into a JPEG file in
     * the cache directory.
     */
    public static class Compressor {
        /**
         * JPEG quality on Bitmap.compress's 0 to 100 scale.
         */
        private static final int JPEG_QUALITY = 90;

        private final InputStreamWrapper mSource;
        /**
         * Null until a compress call returns COMPRESSED; each successful call replaces it with a
         * new temp file's path.
         */
        private String mCompressedPath;

        public Compressor(InputStreamWrapper source) {
            mSource = source;
        }

        /**
         * Reads the bounds, decodes at a power-of-two sample near maxSize, scales exactly to
         * maxSize, writes the JPEG, and keeps the source's orientation tag.
         */
        public Status compress(Context context, int maxSize) {
            BitmapFactory.Options bounds;
            try {
                bounds = readImageBounds(mSource, context);
            } catch (FileNotFoundException e) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            // readImageBounds leaves -1 in the bounds for data it can't decode, so both zero and
            // negative sizes count as unreadable.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            // A long side equal to maxSize also needs no work, and no output file is written.
            if (longSide <= maxSize) {
                return Status.NO_NEED_COMPRESS;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a long side of 3000 with maxSize 1000 gives sample 2, so about 1500 pixels
            // are decoded and the exact scale below brings that to 1000.
            options.inSampleSize = calculatePowerOfTwoSample(longSide, maxSize);
            Bitmap bitmap = null;
            InputStream stream = null;
            FileOutputStream out = null;
            try {
                // A second stream is opened because the bounds pass has already consumed and
                // closed the first one.
                stream = mSource.openInputStream(context);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                if (bitmap == null) {
                    return Status.CANT_OPEN_SOURCE_FILE;
                }
                // The scale uses the decoded bitmap's real size, because the decoder may round the
                // sampled size. Example: 1500x1000 with maxSize 1000 gives 0.667, so 1000x667.
                float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (scale < 1f) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                            Math.round(bitmap.getHeight() * scale), true);
                    // createScaledBitmap may return the same object; recycling it in that case
                    // would destroy the result.
                    if (scaled != bitmap) {
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                }
                // No file is written for a bitmap with a side of zero length.
                if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    return Status.IMAGE_SIZE_TOO_SMALL;
                }
                // createTempFile picks a new unique name on every call, so earlier outputs are
                // never overwritten.
                File file = File.createTempFile("compressed", ".jpg", context.getCacheDir());
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                // The path is stored before the orientation is copied, so a failed copy still
                // leaves a usable COMPRESSED result.
                mCompressedPath = file.getAbsolutePath();
                // Decoding and Bitmap.compress drop EXIF data, so the stored pixels keep the
                // source's unrotated layout; copying the tag lets viewers turn the output the same
                // way.
                copyOrientation(file);
                return Status.COMPRESSED;
            } catch (IOException e) {
                LOG.w("can't compress picture", e);
                return Status.CANT_OPEN_SOURCE_FILE;
            } finally {
                // Runs on every exit, early returns included; once written, the bitmap's pixels
                // are no longer needed.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                closeQuietly(stream);
                closeQuietly(out);
            }
        }

        private void copyOrientation(File target) {
            // getFilePath is null for sources that are not plain files; getExifOrientation then
            // gives ORIENTATION_UNDEFINED and nothing is copied.
            int orientation = getExifOrientation(mSource.getFilePath());
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return;
            }
            try {
                ExifInterface exif = new ExifInterface(target.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
            } catch (IOException e) {
                LOG.w("can't keep orientation", e);
            }
        }

        public String getCompressedPath() {
            return mCompressedPath;
        }

        /**
         * Null-safe because an early return or a failure can leave either stream unopened.
         */
        private static void closeQuietly(java.io.Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
