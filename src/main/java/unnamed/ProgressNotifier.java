/*
 * Totals the transferred and expected bytes. The callback is called again only after at least the
 * configured threshold of new bytes has arrived, or once the expected total is reached.
 */
package unnamed;

import android.os.Handler;

import com.facebook.GraphRequest;

/*
 * Передаёт прогресс запроса GraphRequest в его коллбэк OnProgressCallback.
* */
public class ProgressNotifier {
    private final GraphRequest request;
    private final Handler handler;
    private long notifyInterval;
    private long maxProgress;
    private long progress;
    private long lastNotified;

    ProgressNotifier(Handler handler, GraphRequest request) {
        this.request = request;
        this.handler = handler;
        notifyInterval = FacebookSdkSettings.getOnProgressThreshold();
    }

    void addProgress(long countOfBytes) {
        this.progress += countOfBytes;

        // With an interval of 100 and a total of 500, adding 60 and then 50 reports at 110. The
        // next report comes at 210 or later, and reaching 500 also reports.
        if(progress >= lastNotified + notifyInterval || progress >= maxProgress) {
            notifyProgress();
        }
    }

    void addMaxProgress(long maxProgressToAdd) {
        this.maxProgress += maxProgressToAdd;
    }

    void notifyProgress() {
        if(progress > lastNotified) {
            final GraphRequest.Callback callback = request.getCallback();
            if(maxProgress > 0 && callback instanceof GraphRequest.OnProgressCallback) {
                // The values are copied before posting, so the handler's thread receives the
                // figures of this moment and not later ones.
                final long currentProgress = progress;
                final long maxProgressToUse = maxProgress;
                final GraphRequest.OnProgressCallback progressCallback = (GraphRequest.OnProgressCallback)callback;
                if(handler == null) {
                    progressCallback.onProgress(currentProgress, maxProgressToUse);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressCallback.onProgress(currentProgress, maxProgressToUse);
                        }
                    });
                }
                // Updated only when a report was actually issued, so skipped calls do not move the
                // threshold.
                lastNotified = progress;
            }
        }
    }
}
