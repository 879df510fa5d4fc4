/*
 * Fixes a wrapped MIME message's reported size to the exact byte count of its full serialization.
 * The count is taken once, when the wrapper is built, by writing the message into a stream that
 * keeps no data.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

class MessageSize extends MimeMessageWrapper {
    private final int size;

    public MessageSize(MimeMessage wrapped) throws IOException, MessagingException {
        super(wrapped);
        size = measureSize(wrapped);
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Serializes the whole message, headers included, so construction costs one full write. Later
     * changes to the message are not reflected in getSize.
     */
    private int measureSize(MimeMessage wrapped) throws IOException, MessagingException {
        ByteCounter byteCounter = new ByteCounter();
        wrapped.writeTo(byteCounter);
        return byteCounter.count;
    }

    // discards everything written and only counts the bytes
    static class ByteCounter extends OutputStream {
        private int count;

        private ByteCounter() {
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            count += bytes.length;
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            count += len;
        }

        @Override
        public void write(int oneByte) throws IOException {
            count++;
        }
    }
}
