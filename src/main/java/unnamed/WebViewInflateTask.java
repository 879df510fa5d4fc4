/*
 * Runs work through a runner built from the application context. If the work throws, it shows a
 * long toast saying WebView inflation failed and finishes the activity. runInBackground wraps the
 * Runnable as a Callable and attaches the error handler, then calls get.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;

import tormail.mail.ru.R;

public class WebViewInflateTask {
    private final Activity activity;

    public WebViewInflateTask(Activity activity) {
        this.activity = activity;
    }

    public void runInBackground(final Runnable runnable) {
        RunnerFactory.create(activity.getApplicationContext()).wrap(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        }).setErrorHandler(new Function<Throwable, Void>() {
            @Override
            public Void call(Throwable e) {
                // The toast uses the application context, so it is not tied to the activity that
                // the next line finishes.
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.webview_inflate_failed), Toast.LENGTH_LONG).show();
                activity.finish();
                return null;
            }
        }).get();
    }
}
