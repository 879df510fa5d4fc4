/*
 * Second-step auth fragment that sends the parent's WebView inflation through WebViewInflateTask,
 * so a failure ends the activity with a message instead of reaching the caller.
 */
package unnamed;

import android.view.View;

import ru.pelraro.auth.webview.MailSecondStepFragment;

public class WebViewSecondStepFragment extends MailSecondStepFragment {
    @Override
    protected void inflateWebView(final View rootView) {
        new WebViewInflateTask(getActivity()).runInBackground(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the parent's implementation from inside the
                // anonymous Runnable.
                WebViewSecondStepFragment.super.inflateWebView(rootView);
            }
        });
    }
}
