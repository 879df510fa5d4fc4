/*
 * Groups the value types used around attachment loading. There is an interface describing one
 * attachment to fetch and a provider that supplies it. There is also a holder for a byte size and
 * a holder for either a downloaded file or the I/O error that replaced it. AttachmentLoader itself
 * holds no state and only serves as a namespace for these types.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.content.AttachInformation;

public final class AttachmentLoader {
    public interface AttachInfo {
        AttachInformation getAttach();
        String getFileName();
        String getMsgId();
        String getFrom();
    }

    public static class SizeResult {
        private final long size;

        public SizeResult(long size) {
            this.size = size;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * The File constructor leaves error null, and the IOException constructor leaves file null;
     * passing null to either leaves both null.
     */
    public static class FileResult {
        private final File file;
        private final IOException error;

        public FileResult(File file) {
            this(file, null);
        }

        private FileResult(File file, IOException error) {
            this.file = file;
            this.error = error;
        }

        public FileResult(IOException error) {
            this(null, error);
        }

        public File getFile() {
            return file;
        }

        @Nullable
        public IOException getError() {
            return error;
        }
    }

    public interface AttachInfoProvider {
        AttachInfo getInfo();
    }
}
