/*
 * downloadToStream does the fetching and returns a DownloadResult. The expiry date, local-avatar
 * flag, max age and ETag are then read from the same downloader instance rather than from the
 * result object.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Fetches the bytes of one image for the image loader, and tells how long they stay valid.
 * The validity getters are read only after a successful download.
 */
public interface ImageDownloader {

    DownloadResult downloadToStream(ImageParameters imageParameters, Context context, int width, int height);

    Date getExpiredDate();

    boolean isLocalAvatar();

    long getMaxAge();

    String getEtag();

    /**
     * The downloaded bytes, and the file holding them when they were written to one.
     */
    class DownloadResult {
        private final boolean mSuccess;
        private final InputStream mInputStream;
        private final File mFile;

        /**
         * Leaves the file null, for results that exist only as a stream.
         */
        public DownloadResult(boolean success, InputStream inputStream) {
            this(success, inputStream, null);
        }

        public DownloadResult(boolean success, InputStream inputStream, File file) {
            mSuccess = success;
            mInputStream = inputStream;
            mFile = file;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public File getFile() {
            return mFile;
        }
    }
}
