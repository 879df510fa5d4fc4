/*
 * Base fragment for screens that show mail content in a WebView. Subclasses build the view in
 * createContentView. onCreateView runs that call through TaskManager and registers an error
 * handler that shows a toast. viewInflated records whether inflation finished, and onResume
 * finishes the activity when it did not. attachWebView installs a new MailWebViewClient for each
 * message body, and the one client held is released before it is replaced and again on detach.
 */
package ru.pelraro.fragments;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.ErrorHandler;
import unnamed.MailWebViewClient;
import unnamed.TaskManager;
import unnamed.UndoFragment;
import unnamed.WebViewClientFactory;

@LogConfig(logLevel = Level.D, logTag = "AbstractWebViewHandlerFragment")
public abstract class AbstractWebViewHandlerFragment extends UndoFragment {

    private MailWebViewClient webViewClient;
    private boolean viewInflated = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return (View) TaskManager.create(getActivity())
                .wrap(new Callable<View>() {
                    @Override
                    public View call() throws Exception {
                        View view = createContentView(inflater, container, savedInstanceState);
                        // Set only after createContentView returns, so an exception thrown while
                        // building the view leaves it false.
                        viewInflated = true;
                        return view;
                    }
                })
                .onError(new ErrorHandler() {
                    @Override
                    public Object call(Object error) {
                        // The handler returns null after the toast. viewInflated stays false, and
                        // onResume acts on that.
                        showInflateError();
                        return null;
                    }
                })
                .get();
    }

    public void showInflateError() {
        Toast.makeText(getActivity(), getString(R.string.webview_inflate_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without inflated content the screen has nothing to show, so the hosting activity is
        // closed instead of being left empty.
        if (!viewInflated) {
            getActivity().finish();
        }
    }

    public abstract View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    @Override
    public void onDetach() {
        super.onDetach();
        releaseWebViewClient();
    }

    @Keep
    public MailWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void attachWebView(WebView webView, MailMessageContent messageBody) {
        // The previous client is released first so that only one client is held. Calling
        // attachWebView again for another message drops and releases the old one.
        releaseWebViewClient();
        this.webViewClient = WebViewClientFactory.from(getContext()).get(getActivity(), messageBody);
        webView.setWebViewClient(this.webViewClient);
    }

    private void releaseWebViewClient() {
        if (webViewClient != null) {
            this.webViewClient.release();
            this.webViewClient = null;
        }

    }
}
