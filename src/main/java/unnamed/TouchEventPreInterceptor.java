/*
 * Tracks whether the web view's action mode is on through the ActionModeListener callbacks, and
 * reports that flag through isInterceptionBlocked. The message container can then keep its hands
 * off touches while text is being selected.
 */
package unnamed;

import com.bridelio.android.view.web.BaseWebView;
import com.bridelio.android.view.web.MailMessageContainer;

/**
 * Decides, before the message container looks at a touch, whether it may intercept it: while the
 * message's web view selects text (its action mode is on) every touch stays with the web view.
 */
public class TouchEventPreInterceptor implements BaseWebView.ActionModeListener {

    /**
     * Starts false and is changed only by the two action mode callbacks.
     */
    private boolean mActionModeStarted;

    private TouchEventPreInterceptor() {
    }

    public static TouchEventPreInterceptor create(MailMessageContainer container, BaseWebView webView) {
        TouchEventPreInterceptor interceptor = new TouchEventPreInterceptor();
        // With a null web view no listener is registered, so the flag stays false and interception
        // is never blocked.
        if (webView != null) {
            webView.addActionModeListener(interceptor);
        }
        return interceptor;
    }

    public boolean isInterceptionBlocked() {
        return mActionModeStarted;
    }

    @Override
    public void onActionModeStarted() {
        mActionModeStarted = true;
    }

    @Override
    public void onActionModeFinished() {
        mActionModeStarted = false;
    }
}
