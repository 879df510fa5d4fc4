/*
 * Loads a bitmap for an ImageParameters request, either through an ImageDownloader that also
 * reports cache metadata or, when no context or downloader is given, through a plain HTTP fetch
 * that crops square requests and re-encodes them as PNG in memory. loadBitmap stores the returned
 * etag, max age and expiry on the parameters, saves them, then decodes. Decoding reads the bounds
 * first, picks a sample size with ImageResizer.calculateInSampleSize, checks heap headroom, and
 * only then decodes pixels. Out-of-memory during decoding is wrapped with size details and
 * rethrown as the error built from the context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.google.api.client.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * A simple subclass of {@link ImageWorker} that fetches and resizes images fetched from a URL.
 */
@LogConfig(logTag = "ImageFetcher", logLevel = Level.D)
public class ImageFetcher extends ImageWorker {
    private static final int IO_BUFFER_SIZE = 8192;

    public ImageFetcher(Context context) {
        super(context);
    }

    /**
     * Returns null when the download fails, the decode yields nothing, or the headroom check
     * rejects the image.
     */
    @Nullable
    private BitmapLruCache.BitmapResult loadBitmap(ImageParameters w, int aReqWidth, int aReqHeight, Context context, ImageDownloader downloader) {
        final ImageDownloader.DownloadResult result;
        Date expiredDate = null;
        boolean localAvatar = false;
        String etag = null;
        long maxAge = 0;
        // A missing context or downloader selects the plain URL fetch, addressed by toString,
        // which returns the url; that path carries no cache metadata.
        if (context == null || downloader == null) {
            result = downloadImage(w.toString(), aReqWidth, aReqHeight);
        } else {
            result = downloader.downloadToStream(w, context, aReqWidth, aReqHeight);
            if (result.isSuccess()) {
                expiredDate = downloader.getExpiredDate();
                localAvatar = downloader.isLocalAvatar();
                etag = downloader.getEtag();
                maxAge = downloader.getMaxAge();
            }
        }
        // Etag and max age are always overwritten, so a failed or plain fetch resets them to null
        // and 0.
        w.setEtag(etag);
        w.setMaxAge(maxAge);
        // Only a successful download with an expiry is saved, and toContentValues needs that
        // expiry; save itself does nothing for non-persistent parameters.
        if (result.isSuccess() && expiredDate != null) {
            w.setExpiredDate(expiredDate);
            w.setLocalAvatar(localAvatar);
            w.save(context);
        }
        try {
            return decodeResult(result, aReqWidth, aReqHeight);
        } catch (DecodeBitmapFileMemoryError.HolderException e) {
            // The holder carries the builder so the context-dependent error is built here, where a
            // context is at hand, and then thrown.
            throw e.getBuilder().build(context);
        } finally {
            // a failed download leaves no usable file behind
            if (!result.isSuccess() && result.getFile() != null) {
                result.getFile().delete();
            }
        }
    }

    /**
     * Yields null for a failed download or when decodeBitmap returns null.
     */
    @Nullable
    private BitmapLruCache.BitmapResult decodeResult(ImageDownloader.DownloadResult result, int aReqWidth, int aReqHeight) throws DecodeBitmapFileMemoryError.HolderException {
        BitmapLruCache.BitmapResult bitmapResult = null;
        if (result.isSuccess()) {
            Bitmap bitmap = decodeBitmap(result, aReqWidth, aReqHeight);
            if (bitmap != null) {
                bitmapResult = new BitmapLruCache.BitmapResult(bitmap, result.getFile());
            }
        }
        return bitmapResult;
    }

    /**
     * Decodes in two passes, bounds then pixels. A result with no file is read into a byte array
     * once so both passes can reuse it; a file result gets an empty array and the file is reopened
     * for each pass.
     */
    private Bitmap decodeBitmap(ImageDownloader.DownloadResult result, int aReqWidth, int aReqHeight) throws DecodeBitmapFileMemoryError.HolderException {
        // Declared before the try so the out-of-memory report carries whatever values were reached
        // before the failure.
        int outHeight = 0;
        int outWidth = 0;
        int inSampleSize = 1;
        try {
            final byte[] imageBytes;
            if (result.getFile() == null) {
                imageBytes = readBytes(result);
            } else {
                imageBytes = new byte[0];
            }
            final BitmapFactory.Options options = readBounds(result, imageBytes);
            outHeight = options.outHeight;
            outWidth = options.outWidth;

            // Bounds were read with inJustDecodeBounds on; left on, the second pass would return
            // no bitmap.
            options.inJustDecodeBounds = false;
            // For a 2000 x 1000 image and a 200 x 200 request, the ratios round to 5 and 10, so 5
            // is chosen; 2,000,000 / 25 = 80,000 is not above the 80,000 cap, so it stays 5.
            options.inSampleSize = ImageResizer.calculateInSampleSize(options, aReqWidth, aReqHeight);

            inSampleSize = options.inSampleSize;
            if (fitsInMemory(options, aReqHeight, aReqWidth)) {
                return decodeWithOptions(result, options, imageBytes);
            }
            return null;
        } catch (OutOfMemoryError e) {
            DecodeBitmapFileMemoryError.MemoryErrorBuilder builder = new DecodeBitmapFileMemoryError.MemoryErrorBuilder(e);
            builder.appendImageBytes(readBytes(result).length)
                    .appendBitmapOptions(outHeight, outWidth, inSampleSize, aReqHeight, aReqWidth);
            throw new DecodeBitmapFileMemoryError.HolderException(builder);
        }
    }

    @Nullable
    private Bitmap decodeWithOptions(ImageDownloader.DownloadResult result, BitmapFactory.Options options, byte[] imageBytes) {
        FileInputStream stream = null;
        try {
            if (result.getFile() == null) {
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            } else {
                stream = new FileInputStream(result.getFile());
                Rect outPadding = new Rect();
                return BitmapFactory.decodeStream(stream, outPadding, options);
            }
        } catch (IOException e) {
            return null;
        } finally {
            StreamUtils.closeQuietly((Closeable) stream);
        }
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight. An IOException
     * from opening the file is ignored and the options are returned as they stand.
     */
    private BitmapFactory.Options readBounds(ImageDownloader.DownloadResult result, byte[] imageBytes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream stream = null;
        try {
            if (result.getFile() == null) {
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            } else {
                stream = new FileInputStream(result.getFile());
                Rect outPadding = new Rect();
                BitmapFactory.decodeStream(stream, outPadding, options);
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            StreamUtils.closeQuietly((Closeable) stream);
        }
        return options;
    }

    /**
     * An IOException while copying yields an empty array.
     */
    private byte[] readBytes(ImageDownloader.DownloadResult result) {
        byte[] bytes;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.copy(result.getInputStream(), bos);
            bytes = bos.toByteArray();
        } catch (IOException e) {
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Zero request dimensions fall back to the decoded bounds. The estimate is the requested size,
     * not the sampled size, times bytes per pixel for inPreferredConfig, compared with maxMemory
     * minus totalMemory, the room the heap still has to grow: with a 256 MB limit and 200 MB in
     * use, the bitmap must need under 56 MB.
     */
    private boolean fitsInMemory(BitmapFactory.Options options, int aImageHeight, int aImageWidth) {
        if (aImageHeight == 0) {
            aImageHeight = options.outHeight;
        }
        if (aImageWidth == 0) {
            aImageWidth = options.outWidth;
        }
        // e.g. 1000 x 1000 ARGB_8888 is 4,000,000 bytes.
        long requiredMemoryForBitmap = (long) aImageWidth * aImageHeight * bytesPerPixel(options.inPreferredConfig);
        long maxMemoryPerDecode = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
        return requiredMemoryForBitmap < maxMemoryPerDecode;
    }

    /**
     * Number of bytes needed to represent a pixel.
     *
     * @param config The bitmap config.
     * @return Bytes/pixel.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
                return 2;
            case ARGB_4444:
                return 2;
            case ARGB_8888:
                return 4;
            default:
                // Unlisted configs count as 0 bytes, so fitsInMemory passes whenever any headroom
                // is left.
                return 0;
        }
    }

    /**
     * @param aData   The parameters of the image.
     * @param aWidth  Desired width
     * @param aHeight Desired height
     * @return the decoded bitmap result.
     */
    @Nullable
    @Override
    protected BitmapLruCache.BitmapResult decodeImage(ImageParameters aData, int aWidth, int aHeight, Context aContext, ImageDownloader aDownloader) {
        return loadBitmap(aData, aWidth, aHeight, aContext, aDownloader);
    }

    /**
     * Reports success unless an IOException occurs. The width and height only detect a square
     * request; nothing is scaled.
     */
    public ImageDownloader.DownloadResult downloadImage(String aUrlStr, int aWidth, int aHeight) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PersistentByteArrayOutputStream.MemoryBackedStream s = new PersistentByteArrayOutputStream.MemoryBackedStream(buffer);
        try {
            final URL url = new URL(aUrlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                // Nothing has been written to buffer yet, so this success result opens an empty
                // stream.
                return new ImageDownloader.DownloadResult(true, s.openStream());
            }

            // square requests get the centre square of the image
            if (aWidth == aHeight && bitmap.getWidth() > bitmap.getHeight()) {
                // For a 300 x 200 image the crop starts at x = (300 - 200) / 2 = 50 and is 200 x
                // 200.
                bitmap = Bitmap.createBitmap(bitmap,
                        (bitmap.getWidth() - bitmap.getHeight()) / 2, 0,
                        bitmap.getHeight(), bitmap.getHeight()
                );
            } else if (aWidth == aHeight && bitmap.getHeight() > bitmap.getWidth()) {
                bitmap = Bitmap.createBitmap(bitmap,
                        0, (bitmap.getHeight() - bitmap.getWidth()) / 2,
                        bitmap.getWidth(), bitmap.getWidth()
                );
            }

            out = new BufferedOutputStream(buffer, IO_BUFFER_SIZE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 99, out);
            // Flushing pushes the buffered PNG bytes into buffer before a stream is opened on it.
            out.flush();

            return new ImageDownloader.DownloadResult(true, s.openStream());
        } catch (final IOException e) {
            // A failure still returns a result over a fresh empty stream rather than null, so
            // callers can always ask isSuccess.
            return new ImageDownloader.DownloadResult(false, new PersistentByteArrayOutputStream.MemoryBackedStream(new ByteArrayOutputStream()).openStream());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                s.close();
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // closing errors are ignored
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
