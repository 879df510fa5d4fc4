/*
 * Drives pinch zoom on KitKat's Chromium-based WebView by calling hidden pinchBegin, pinchBy and
 * pinchEnd methods on its content gesture handler. The constructor follows mProvider, then
 * mAwContents, then mContentViewCore, and finally getContentViewGestureHandler(). Only if a
 * handler is found does it look up the three methods. mScaleGestureListener turns scale callbacks
 * into those calls, passing the event time and the integer focus point. If the handler or any
 * method is missing, every pinch call does nothing.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "KitKatWebView")
public class KitKatWebView extends BaseWebView {

    /**
     * Focus coordinates are truncated to int, so a focus of 120.7 becomes 120. Returning true from
     * onScale and onScaleBegin keeps the gesture going.
     */
    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    pinchBy(
                            detector.getEventTime(),
                            (int) detector.getFocusX(),
                            (int) detector.getFocusY(),
                            detector.getScaleFactor());
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    pinchBegin(
                            detector.getEventTime(),
                            (int) detector.getFocusX(),
                            (int) detector.getFocusY());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    pinchEnd(detector.getEventTime());
                }
            };

    /**
     * Null when the reflective chain in getContentViewGestureHandler fails. In that case
     * initPinchMethods is never run.
     */
    private Object mGestureHandler;
    private Method pinchBy;
    private Method pinchBegin;
    private Method pinchEnd;

    public KitKatWebView(Context context) {
        this(context, null);
    }

    public KitKatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public KitKatWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs);
        // The handler must exist before the method lookup, because all three methods are invoked
        // on this object.
        mGestureHandler = getContentViewGestureHandler();

        if (mGestureHandler != null) {
            initPinchMethods();
        }
    }

    public void pinchBegin(long timeMs, int x, int y) {
        try {
            // Invocation errors are swallowed, so a pinch either reaches the handler or is
            // silently dropped.
            if (isPinchMethodsOk()) {
                pinchBegin.invoke(mGestureHandler, timeMs, x, y);
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    public void pinchBy(long timeMs, int x, int y, float scaleFactor) {
        try {
            if (isPinchMethodsOk()) {
                pinchBy.invoke(mGestureHandler, timeMs, x, y, scaleFactor);
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    public void pinchEnd(long timeMs) {
        try {
            if (isPinchMethodsOk()) {
                pinchEnd.invoke(mGestureHandler, timeMs);
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
        }
    }

    /**
     * All three methods must be present. A partial lookup disables pinching entirely rather than
     * sending unmatched begin and end calls.
     */
    public boolean isPinchMethodsOk() {
        return pinchBegin != null && pinchBy != null && pinchEnd != null;
    }

    /**
     * Each link in the chain uses a private field or method of a specific Chromium class. Only the
     * listed checked exceptions are caught; they are printed and leave the result null.
     */
    private Object getContentViewGestureHandler() {
        Object gestureHandler = null;
        Object provider;
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            provider = providerField.get(this);

            Field awContentsField = Class
                    .forName("com.android.webview.chromium.WebViewChromium")
                    .getDeclaredField("mAwContents");
            awContentsField.setAccessible(true);
            Object awContents = awContentsField.get(provider);

            Field contentViewCoreField = Class
                    .forName("com.android.org.chromium.android_webview.AwContents")
                    .getDeclaredField("mContentViewCore");
            contentViewCoreField.setAccessible(true);
            Object contentViewCore = contentViewCoreField.get(awContents);

            Method getContentViewGestureHandlerMethod = Class
                    .forName("com.android.org.chromium.content.browser.ContentViewCore")
                    .getDeclaredMethod("getContentViewGestureHandler");
            getContentViewGestureHandlerMethod.setAccessible(true);
            gestureHandler = getContentViewGestureHandlerMethod.invoke(contentViewCore);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return gestureHandler;
    }

    /**
     * Lookups run in order. If one fails, the methods already found stay set and the rest stay
     * null, so isPinchMethodsOk returns false.
     */
    private void initPinchMethods() {
        try {
            pinchBegin = getPinchBeginMethod();
            pinchBegin.setAccessible(true);

            pinchBy = getPinchByMethod();
            pinchBy.setAccessible(true);

            pinchEnd = getPinchEndMethod();
            pinchEnd.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Method getPinchEndMethod() throws NoSuchMethodException, ClassNotFoundException {
        return Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler")
                .getDeclaredMethod("pinchEnd", long.class);
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        // The parameter types must match the declared signature exactly, because getDeclaredMethod
        // does no widening or boxing.
        Class[] args = new Class[]{long.class, int.class, int.class, float.class};
        return Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler")
                .getDeclaredMethod("pinchBy", args);
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class[] args = new Class[]{long.class, int.class, int.class};
        return Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler")
                .getDeclaredMethod("pinchBegin", args);
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        // Every call returns the same listener instance, created with this view.
        return mScaleGestureListener;
    }

}
