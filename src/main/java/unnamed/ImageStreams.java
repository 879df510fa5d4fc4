/*
 * Two OutputStream variants that a downloader writes into and then turns into an InputStream via
 * getContent. ImageStream keeps the bytes in a byte array. Sink writes them to a file and reopens
 * that file for reading. Every getContent call returns a new stream over everything written so
 * far, and the caller owns that stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Output streams that downloaders write an image into and the loader then reads back from.
 */
public abstract class ImageStreams extends OutputStream {

    /**
     * A stream over what has been written so far.
     */
    public abstract InputStream getContent() throws IOException;

    /**
     * Keeps the image in memory.
     */
    public static class ImageStream extends ImageStreams {
        private final ByteArrayOutputStream mBuffer;

        public ImageStream() {
            this(new ByteArrayOutputStream());
        }

        /**
         * A caller may pass its own buffer, which then sees every write too.
         */
        public ImageStream(ByteArrayOutputStream buffer) {
            mBuffer = buffer;
        }

        @Override
        public void write(int oneByte) {
            mBuffer.write(oneByte);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) {
            mBuffer.write(buffer, offset, count);
        }

        @Override
        public InputStream getContent() {
            // toByteArray copies the buffer, so later writes do not change a stream already
            // returned.
            return new ByteArrayInputStream(mBuffer.toByteArray());
        }
    }

    /**
     * Writes the image into a file; the file is the metadata the loader decodes from and the disk
     * cache takes over.
     */
    public static class Sink extends ImageStreams {
        private final File mFile;
        private OutputStream mOut;

        public Sink(File file) throws IOException {
            mFile = file;
            // The file is opened, and created or truncated, right away, so the constructor throws
            // IOException when it cannot be written.
            mOut = new FileOutputStream(file);
        }

        @Override
        public void write(int oneByte) throws IOException {
            mOut.write(oneByte);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            mOut.write(buffer, offset, count);
        }

        @Override
        public void flush() throws IOException {
            mOut.flush();
        }

        @Override
        public void close() throws IOException {
            mOut.close();
        }

        @Override
        public InputStream getContent() throws IOException {
            // Flushing first makes every byte written so far reach the file before it is reopened
            // for reading. The writing stream stays open until close.
            mOut.flush();
            return new FileInputStream(mFile);
        }

        public File getFile() {
            return mFile;
        }
    }
}
