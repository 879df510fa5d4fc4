/*
 * Injects JavaScript into a message's HTML that reports the rendered page height back to Java.
 * appendScripts places a script after the closing head tag which, on DOMContentLoaded and on load,
 * calls messageHeightComputed on the object named JS_CLASS_NAME. That method forwards the height
 * to the listener.
 */
package ru.pelraro.fragments.mailbox;

import android.webkit.JavascriptInterface;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.FilterSelectionListener;

@LogConfig(logTag = "MessageRenderJsBridge", logLevel = Level.V)
public class MessageRenderJsBridge {

    public static final String JS_CLASS_NAME = "MessageRenderJsBridge";
    /**
     * The height is offsetHeight times devicePixelRatio, so it is in device pixels; for example
     * 500 CSS pixels at ratio 2 reports 1000.
     */
    public static final String ON_HEIGHT_COMPUTED_CALLBACK = "(function() { return " + JS_CLASS_NAME + "." +
            "messageHeightComputed(document.documentElement.offsetHeight" +
            "* window.devicePixelRatio);})";
    public static final String ADD_LISTENERS_SCRIPT = "window.addEventListener('DOMContentLoaded', " + ON_HEIGHT_COMPUTED_CALLBACK + "); " +
            "window.addEventListener('load', " + ON_HEIGHT_COMPUTED_CALLBACK + ");";

    private FilterSelectionListener mRenderStatusListener;

    public MessageRenderJsBridge(FilterSelectionListener pRenderStatusListener) {
        this.mRenderStatusListener = pRenderStatusListener;
    }

    @JavascriptInterface
    public void messageHeightComputed (final int pHeight)
    {
        mRenderStatusListener.onContentHeightComputed(pHeight);
    }

    public static String appendScripts(String message){
        // String.replace changes every "</head>" occurrence, so HTML without one gets no script
        // and each occurrence gets a copy.
        return message.replace("</head>", "</head><script>" + ADD_LISTENERS_SCRIPT + "</script>");

    }
}
