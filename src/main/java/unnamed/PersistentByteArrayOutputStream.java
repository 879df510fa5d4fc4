/*
 * Output streams that collect written bytes and later hand them back as an InputStream through
 * openStream, backed either by memory or by a file. The base class keeps a closed flag, so the
 * work in flush and close happens only while the stream is open, and later calls do nothing. Both
 * subclasses forward writes to a delegate. In openStream they flush and close themselves before
 * reading, so the returned stream sees every byte written so far. Writes do not check the flag.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public abstract class PersistentByteArrayOutputStream extends OutputStream implements ByteStreamSource {
    /**
     * Read and set only inside synchronized methods, so all access goes through the instance lock.
     */
    private boolean closed;
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void flush() throws IOException {
        if (!isClosed()) {
            super.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!isClosed()) {
            // Setting the flag before calling super.close makes repeated close calls do nothing.
            closed = true;
            super.close();
        }
    }

    public static class MemoryBackedStream extends  PersistentByteArrayOutputStream {
        private final ByteArrayOutputStream buffer;

        public MemoryBackedStream(ByteArrayOutputStream buffer) {
            this.buffer = buffer;
        }

        public MemoryBackedStream() {
            // Starts with capacity 0; ByteArrayOutputStream grows its array as bytes arrive.
            this(new ByteArrayOutputStream(0));
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            buffer.write(oneByte);
        }

        @Override
        public synchronized void write(byte[] buffer) throws IOException {
            this.buffer.write(buffer);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
            this.buffer.write(buffer, offset, count);
        }

        @Override
        public synchronized InputStream openStream() {
            // Each call returns a new ByteArrayInputStream over a copy of every byte written, so
            // openStream can be called more than once; the catch only covers the declared
            // IOException.
            try {
                flush();
                close();
            } catch (IOException ignored) {}
            return new ByteArrayInputStream(buffer.toByteArray());
        }

        @Override
        public synchronized void close() throws IOException {
            if(!isClosed()) {
                // The buffer is closed before super.close sets the flag, and once the flag is set,
                // later closes skip the buffer.
                buffer.close();
                super.close();
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (!isClosed()) {
                buffer.flush();
                super.flush();
            }
        }

    }

    /**
     * File-backed variant: bytes go through a buffer into the given file, replacing its previous
     * contents, because the FileOutputStream is opened without append.
     */
    public static final class FileBackedStream extends PersistentByteArrayOutputStream {
        @NotNull
        private final File mSrcFile;
        private final OutputStream mDelegate;

        public FileBackedStream(@NotNull File srcFile) throws FileNotFoundException {
            mSrcFile = srcFile;
            // The file is opened in the constructor, so a path that cannot be written fails with
            // FileNotFoundException before any write.
            mDelegate = new BufferedOutputStream(new FileOutputStream(srcFile));
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            mDelegate.write(oneByte);
        }

        @Override
        public synchronized void write(byte[] buffer) throws IOException {
            mDelegate.write(buffer);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
            mDelegate.write(buffer, offset, count);
        }

        @Override
        public synchronized void flush() throws IOException {
            if (!isClosed()) {
                mDelegate.flush();
                super.flush();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (!isClosed()) {
                // If the delegate's close throws, super.close is skipped and the flag stays false,
                // so a later close tries again.
                mDelegate.close();
                super.close();
            }
        }

        @Override
        public synchronized InputStream openStream() throws IOException {
            flush();
            close();
            return new BufferedInputStream(new FileInputStream(mSrcFile));
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PersistentByteArrayOutputStream{");
            sb.append("mSrcFile=").append(mSrcFile);
            sb.append('}');
            return sb.toString();
        }

        @NotNull
        public File getFile() {
            return mSrcFile;
        }
    }

}
