/*
 * Wraps an output stream, counts every byte written, credits it to the ProgressNotifier of the
 * request currently being written and tells the batch's progress callbacks how far the whole
 * upload has come. onGraphRequest selects the current request, each write updates the counts, and
 * close flushes each request's notifier and sends a final batch update.
 */
package unnamed;

import android.os.Handler;

import com.facebook.GraphRequest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class ProgressOutputStream extends FilterOutputStream implements GraphRequestCallback {
    private final RequestBatch requestContext;
    private long bytesWritten;
    private long totalBytes;
    private long lastNotifiedBytes;
    /**
     * Minimum growth in bytes between batch notifications, read once from the settings at
     * construction.
     */
    private final long notifyThreshold;

    private final Map<GraphRequest, ProgressNotifier> requestStates;
    private ProgressNotifier currentRequest;

    public ProgressOutputStream(OutputStream out, RequestBatch requestContext, Map<GraphRequest, ProgressNotifier> requestProgress, long totalBytes) {
        super(out);
        this.requestContext = requestContext;
        this.requestStates = requestProgress;
        this.totalBytes = totalBytes;
        this.notifyThreshold = FacebookSdkSettings.getOnProgressThreshold();
    }

    private void updateProgress(long size) {
        if (currentRequest != null) {
            currentRequest.addProgress(size);
        }

        bytesWritten += size;

        // With threshold 100 and total 250: after writes of 60 and 60 the count is 120, which is
        // at least 0+100, so listeners hear 120; after 80 more, 200 is below both 220 and 250, so
        // nothing is sent; after 50 more, 250 reaches the total and listeners hear 250.
        if (bytesWritten >= lastNotifiedBytes + notifyThreshold || bytesWritten >= totalBytes) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        // Prevents a repeat report when nothing new was written since the last one, as when close
        // follows a final write.
        if (bytesWritten > lastNotifiedBytes) {
            for (RequestBatch.OnBatchCompletedCallback callback : requestContext.getCallbacks()) {
                if (callback instanceof RequestBatch.OnProgressCallback) {
                    final Handler callbackHandler = requestContext.getHandler();
                    final RequestBatch.OnProgressCallback progressCallback = (RequestBatch.OnProgressCallback) callback;
                    // Without a handler the callback runs on the writing thread; otherwise it is
                    // posted to the handler.
                    if (callbackHandler == null) {
                        progressCallback.onProgress(requestContext, bytesWritten, totalBytes);
                    } else {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressCallback.onProgress(requestContext, bytesWritten, totalBytes);
                            }
                        });
                    }
                }
            }

            lastNotifiedBytes = bytesWritten;
        }
    }


    @Override
    public void onGraphRequest(GraphRequest next) {
        // A null or unmapped request gives no current notifier, so its bytes count only toward the
        // batch total.
        currentRequest = next != null ? requestStates.get(next) : null;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Each overload writes straight to the wrapped stream; FilterOutputStream's defaults would
        // route bulk writes through write(int) and count each byte twice.
        out.write(buffer);
        updateProgress(buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        updateProgress(length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        updateProgress(1);
    }

    @Override
    public void close() throws IOException {
        super.close();

        for (ProgressNotifier p : requestStates.values()) {
            p.notifyProgress();
        }

        notifyListeners();
    }

}
