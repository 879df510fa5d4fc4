/*
 * downloadToStream makes a temp file in the cache directory, wraps it in an ImageStreams.Sink and
 * calls download. download chooses an input by the URL's scheme: an HTTP(S) connection, the
 * content resolver, a file URI or a plain path. It copies that input into the sink and returns the
 * sink's content and file. Any IOException becomes a failed DownloadResult, and the sink is closed
 * on every path.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads an image by its URL, or reads it from a file path or a content URI, into a file in
 * the cache directory. Such images carry no expiry.
 */
@LogConfig(logLevel = Level.D, logTag = "UrlImageDownloader")
public class UrlImageDownloader implements ImageDownloader {

    private static final Log LOG = Log.getLog(UrlImageDownloader.class);
    /**
     * The same 20 s and 30 s values as UrlConnectionHelper, set here directly on each connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;

    @Override
    public DownloadResult downloadToStream(ImageParameters imageParameters, Context context, int width, int height) {
        // Declared outside the try so that the catch can still return the temp file; it stays null
        // only when createTempFile itself threw.
        File file = null;
        ImageStreams.Sink sink = null;
        try {
            file = File.createTempFile("image", ".tmp", context.getCacheDir());
            sink = new ImageStreams.Sink(file);
            return download(context, imageParameters, sink, width, height);
        } catch (IOException e) {
            LOG.w("can't load image " + imageParameters, e);
            // The failed result carries the content of a fresh ImageStream together with the temp
            // file, if one was made.
            return new DownloadResult(false, new ImageStreams.ImageStream().getContent(), file);
        } finally {
            // Runs on success and on failure alike, after download has flushed the sink.
            StreamUtils.closeQuietly(sink);
        }
    }

    /**
     * Copies the image into the sink.
     */
    protected DownloadResult download(Context context, ImageParameters imageParameters, ImageStreams.Sink os,
                                      int minWidth, int minHeight) throws IOException {
        String url = imageParameters.getUrl();
        // A null or empty URL becomes an IOException, so downloadToStream reports it as a failed
        // download.
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no url");
        }
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            // The scheme picks the source. A string with no scheme, such as an absolute path like
            // /sdcard/a.jpg, gives a null scheme and falls to the last branch, where it is read as
            // a file path.
            String scheme = Uri.parse(url).getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Any status other than 200 fails. That includes redirects HttpURLConnection
                // doesn't follow on its own, such as those between http and https.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("http status " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                in = context.getContentResolver().openInputStream(Uri.parse(url));
            } else if ("file".equals(scheme)) {
                in = new FileInputStream(Uri.parse(url).getPath());
            } else {
                in = new FileInputStream(url);
            }
            // openInputStream may return null for a content URI; the other branches either return
            // a stream or throw.
            if (in == null) {
                throw new IOException("can't open " + url);
            }
            AttachmentHelper.copyStreamToStream(in, os);
            // Flushed before the content is read, so the result sees every byte that was copied.
            os.flush();
            return new DownloadResult(true, os.getContent(), os.getFile());
        } finally {
            // Closing the input and disconnecting happen on every path, including the status and
            // null-stream throws.
            StreamUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public Date getExpiredDate() {
        // No expiry date, no max age and no ETag are reported for these images, and they are never
        // local avatars.
        return null;
    }

    @Override
    public boolean isLocalAvatar() {
        return false;
    }

    @Override
    public long getMaxAge() {
        return 0;
    }

    @Override
    public String getEtag() {
        return null;
    }
}
