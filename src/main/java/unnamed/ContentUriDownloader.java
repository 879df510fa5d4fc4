package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.content.AttachmentHelper;

/**
 * The implementation of {@link UrlImageDownloader} that can handle "content://" uri by resolving it to the file uri
 *
 *
 */
public class ContentUriDownloader extends UrlImageDownloader {

    /**
     * Strategy chosen by the scheme of the resolved data path; LEGACY has a null scheme and is
     * also the fallback for unknown schemes.
     */
    enum UriScheme {
        LEGACY(null) {
            @Override
            public ImageDownloader.DownloadResult downloadToStream(ContentUriDownloader downloader, ImageParameters imageParameters, ImageStreams.Sink os, Context context, int minWidth, int minHeight) throws IOException {
                return downloader.downloadFromBase(context, imageParameters, os, minWidth, minHeight);
            }
        },
        /**
         * Handles paths whose scheme matches the MediaStore content URI scheme by reading them
         * through the ContentResolver.
         */
        FROM_URI_DIRECTLY(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getScheme()) {

            @Override
            public ImageDownloader.DownloadResult downloadToStream(ContentUriDownloader downloader, ImageParameters imageParameters, ImageStreams.Sink os, Context context, int minWidth, int minHeight) {
                Uri uri = Uri.parse(imageParameters.getUrl());
                InputStream inputStream = null;
                ImageStreams.ImageStream fallback = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                    AttachmentHelper.copyStreamToStream(inputStream, os);
                    return new ImageDownloader.DownloadResult(true, os.getContent(), os.getFile());
                } catch (IOException e) {
                    fallback = new ImageStreams.ImageStream();
                    return new ImageDownloader.DownloadResult(false, fallback.getContent());
                } finally {
                    // Closes the output sink too, so os must not be used after this method
                    // returns.
                    closeQuietly(inputStream, os, fallback);
                }
            }

            private void closeQuietly(Closeable... closeables) {
                for (Closeable c : closeables) {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (IOException e) {
                            // quiet
                        }
                    }
                }
            }
        },;

        private final String mScheme;

        /**
         * @param scheme uri scheme handled by this strategy, or null for the fallback one
         */
        UriScheme(String scheme) {
            mScheme = scheme;
        }

        /**
         * Downloads image to the specified <tt>os</tt> {@link ImageStreams.Sink}
         * @param downloader instance to call private methods
         * @param imageParameters input parameters
         * @param os sink to put result to
         * @param context context
         * @param minWidth image width
         * @param minHeight image height
         * @return {@link ImageDownloader.DownloadResult} result of data download
         * @throws IOException if reading the image fails
         */
        public abstract ImageDownloader.DownloadResult downloadToStream(ContentUriDownloader downloader, ImageParameters imageParameters, ImageStreams.Sink os, Context context, int minWidth, int minHeight) throws IOException;

        /**
         * Factory for the downloading strategies
         * @param scheme the scheme of the input uri
         * @return instance of {@link ContentUriDownloader.UriScheme} to handle the requested
         * scheme
         */
        public static UriScheme instantiate(String scheme) {
            for (UriScheme s : UriScheme.values()) {
                // TextUtils.equals treats two nulls as equal, so a path without a scheme matches
                // LEGACY.
                if (TextUtils.equals(s.mScheme, scheme)) {
                    return s;
                }
            }
            return LEGACY;
        }
    }

    @Override
    protected ImageDownloader.DownloadResult download(Context context, ImageParameters imageParameters, ImageStreams.Sink os, int minWidth, int minHeight) throws IOException {
        ImageDownloader.DownloadResult result;
        String data = queryDataPath(context.getContentResolver(), imageParameters.toString());
        // Without a data column the URI path is used as a file path for the base downloader.
        if (data == null) {
            ImageParameters newImageParameter = new ImageParameters(Uri.parse(imageParameters.getUrl()).getPath());
            result = UriScheme.LEGACY.downloadToStream(this, newImageParameter, os, context, minWidth, minHeight);
        } else {
            Uri dataUri = Uri.parse(data);
            String scheme = dataUri.getScheme();
            UriScheme uriScheme = UriScheme.instantiate(scheme);
            result = uriScheme.downloadToStream(this, new ImageParameters(data), os, context, minWidth, minHeight);
        }
        return result;
    }

    private ImageDownloader.DownloadResult downloadFromBase(Context context, ImageParameters imageParameters, ImageStreams.Sink os, int minWidth, int minHeight) throws IOException {
        return super.download(context, imageParameters, os, minWidth, minHeight);
    }

    private static String queryDataPath(ContentResolver cr, String url) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse(url), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 if the provider has no DATA column; the result is null
                // then and when the query finds no rows.
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    result = cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
