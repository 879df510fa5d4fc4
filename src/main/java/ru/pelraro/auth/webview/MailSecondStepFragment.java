/*
 * Shows one full-screen WebView inside a frame and loads the address passed under ARG_URL. With no
 * address, the view stays blank.
 */
package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The second sign-in step (a code or a confirmation) that the mail service serves as a web page;
 * its address comes in the arguments ("url").
 */
public class MailSecondStepFragment extends Fragment {

    public static final String ARG_URL = "url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        inflateWebView(root);
        return root;
    }

    protected void inflateWebView(View rootView) {
        // rootView must be a ViewGroup, since the WebView is added to it.
        WebView webView = new WebView(rootView.getContext());
        // With a WebViewClient set, pages the user follows load inside this view instead of
        // opening elsewhere.
        webView.setWebViewClient(new WebViewClient());
        ((ViewGroup) rootView).addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
