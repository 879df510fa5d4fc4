/*
 * Wraps a MIME message so that every serialization reports progress. Both writeTo overloads route
 * output through ProgressOutputStream, which forwards each write to the real stream and then
 * notifies the registered observers with the running byte total. Observers are kept in an
 * ObserverList.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ObservableMessage extends MimeMessageWrapper implements ProgressObservable {
    private final ProgressObservable<AttachmentsUploader.UploadProgress> observers = new ObserverList<>();
    /**
     * Running total shared by all writes and never reset, so a second writeTo continues from the
     * first. Two writes of 100 bytes report 100, then 200, even across separate serializations.
     */
    private final AtomicLong bytesWritten = new AtomicLong();

    @Override
    public void notifyObservers(Object argument) {
        // Any argument that is not an UploadProgress fails here with ClassCastException.
        notifyProgress((AttachmentsUploader.UploadProgress) argument);
    }

    public ObservableMessage(MimeMessage wrapped) {
        super(wrapped);
    }

    @Override
    public void writeTo(OutputStream out, String[] ignoreList) throws IOException, MessagingException {
        super.writeTo(new ProgressOutputStream(out), ignoreList);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        super.writeTo(new ProgressOutputStream(os));
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.UploadProgress>> getObservers() {
        return observers.getObservers();
    }

    public void notifyProgress(AttachmentsUploader.UploadProgress progress) {
        observers.notifyObservers(progress);
    }

    class ProgressOutputStream extends OutputStream {
        private final OutputStream delegate;

        public ProgressOutputStream(OutputStream os) {
            this.delegate = os;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void write(byte[] b) throws IOException {
            delegate.write(b);
            reportBytes(b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
            reportBytes(len);
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
            reportBytes(1);
        }

        private void reportBytes(int count) {
            // Runs only after the delegate write returns, so a write that throws is not counted.
            // Observers run synchronously on the writing thread, and the progress carries null as
            // its second value.
            notifyProgress(new AttachmentsUploader.UploadProgress(bytesWritten.addAndGet(count), null));
        }
    }
}
