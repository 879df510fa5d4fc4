/*
 * WebView that records whether destroy was called, so code that runs late can check isDestroyed
 * before touching it.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView a web ad creative runs in; remembers whether it was destroyed, so late tasks can
 * leave it alone.
 */
public class AdWebView extends WebView {

    private boolean mDestroyed;

    public AdWebView(Context context) {
        super(context);
    }

    @Override
    public void destroy() {
        // Set before the parent's teardown, so it already reads true if that teardown calls back
        // into this view.
        mDestroyed = true;
        super.destroy();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
