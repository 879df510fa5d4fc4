/*
 * Runs the click info's activation script in the tracker's web view as a javascript: Url, and
 * skips it with a warning once the view is destroyed.
 */
package unnamed;

import android.util.Log;

public class WebAdActivationTask implements Runnable {
    final WebAdTracker tracker;

    WebAdActivationTask(WebAdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // The click info is read when run executes, so setClickInfo must already have been called
        // on the tracker.
        if (WebAdTracker.getWebView(tracker).isDestroyed()) {
            Log.w(WebAdTracker.getLogTag(), "Webview already destroyed, cannot activate");
        } else {
            WebAdTracker.getWebView(tracker).loadUrl("javascript:" + WebAdTracker.getClickInfo(tracker).getActivationScript());
        }
    }
}
