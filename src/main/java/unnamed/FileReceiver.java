/*
 * Streams one attachment into its prefetch file while reporting progress to registered observers.
 * download resolves the target file once and copies the input in 16 KB chunks. It marks the file
 * downloaded only when no cancel arrived; on any failure the partial file is deleted and the error
 * rethrown. cancel sets the flag, closes the stream and deletes the file, and access to the stream
 * and the downloaded flag is synchronized on the receiver.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FileReceiver")
public class FileReceiver implements ProgressObservable<AttachmentLoader.SizeResult> {
    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Set by download and nulled by closeStream.
     */
    private FileOutputStream outputStream;
    private File file;
    /**
     * Set only by cancel and never reset, so after a cancel any later download stops after its
     * first chunk and stays not downloaded.
     */
    private boolean cancelled;
    private boolean downloaded;
    /**
     * Holds the chunk write failure of the current read; reset at the start of each readStream.
     */
    private IOException writeError;

    private final AttachmentLoader.AttachInfo request;
    private final List<ProgressObserver<AttachmentLoader.SizeResult>> observers = new CopyOnWriteArrayList<>();

    public FileReceiver(Context context, MailboxContext mailboxContext, AttachmentLoader.AttachInfo request) {
        this.request = request;
        this.context = context;
        this.mailboxContext = mailboxContext;
    }

    private void closeStream() {
        synchronized (this) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {

                }
                outputStream = null;
            }
        }
    }

    private File resolveFile() throws ExternalStorageUnavailableException {
        return AttachmentHelper.getAttachPrefetchedFile(context, mailboxContext.getProfile().getLogin(),
                request.getMsgId(), request.getFrom(), request.getAttach());
    }

    public void download(InputStream inputStream) throws IOException {
        // The file is resolved once and reused by hasFile, cancel and getFile.
        if (file == null) {
            file = resolveFile();
        }

        // When no file can be resolved, nothing is read and the call returns quietly.
        if (file != null) {
            try {
                synchronized (this) {
                    outputStream = new FileOutputStream(file);
                }
                readStream(inputStream);
                synchronized (this) {
                    // A cancel during the copy leaves downloaded false even though the read ended
                    // normally.
                    downloaded = !cancelled;
                }
            } catch (Throwable e) {
                closeStream();
                synchronized (this) {
                    downloaded = false;
                }
                if (!file.delete()) {
                }
                throw e;
            }

            closeStream();
        }
    }

    public boolean hasFile() throws ExternalStorageUnavailableException {
        if (file == null) {
            file = resolveFile();
        }
        // True for any non-empty file at that path, whether or not this receiver downloaded it.
        return (file.exists() && file.length() > 0);
    }

    public boolean isDownloaded() {
        synchronized (this) {
            return downloaded;
        }
    }

    /**
     * Stops on end of stream, on a zero-length read, on a failed chunk write (rethrown), or once
     * cancel() has set the flag; the flag is checked only between chunks.
     */
    private void readStream(InputStream inputStream) throws IOException {
        final byte[] buf = new byte[16384];
        int readed;
        int fullReaded = 0;
        writeError = null;
        do {
            readed = inputStream.read(buf, 0, buf.length);
            if (readed >= 0) {
                fullReaded += readed;
                writeChunk(readed, fullReaded, buf);
            }
        } while (!cancelled && readed > 0 && writeError == null);
        if (writeError != null) {
            throw writeError;
        }
    }

    /**
     * A write error is printed, clears downloaded and is kept so that reading stops and the error
     * is rethrown.
     */
    private void writeChunk(int readed, int fullReaded, byte[] buf) {
        try {
            synchronized (this) {
                outputStream.write(buf, 0, readed);
            }
            // Progress carries the running total, e.g. after two full 16384-byte chunks it reports
            // 32768; a final zero-length read reports the same total again.
            dispatchProgress(new AttachmentLoader.SizeResult(fullReaded));
        } catch (IOException e) {
            e.printStackTrace();
            downloaded = false;
            writeError = e;
        }
    }

    /**
     * A write after this close fails with an IOException, so a cancelled download can end by
     * throwing rather than returning.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
            downloaded = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (file != null) {
                if (!file.delete()) {
                }
            }
        }
    }

    public File getFile() {
        return file;
    }

 	@Override
	public void addObserver(ProgressObserver observer) {
		observers.add(observer);
	}

 	@Override
	public void removeObserver(ProgressObserver observer) {
		observers.remove(observer);
	}

 	@Override
	public List<ProgressObserver<AttachmentLoader.SizeResult>> getObservers() {
		return observers;
	}

 	@Override
	public void notifyObservers(AttachmentLoader.SizeResult data) {
		dispatchProgress(data);
	}

	/**
	 * Observers are iterated over a copy-on-write list, so adding or removing during dispatch does
	 * not disturb the loop; null entries are skipped.
	 */
	public void dispatchProgress(AttachmentLoader.SizeResult data) {
        for (ProgressObserver<AttachmentLoader.SizeResult> observer : observers) {
            if (observer != null) {
                observer.updateProgress(data);
            }
        }
    }
}
