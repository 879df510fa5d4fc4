/*
 * Adds pinch-zoom to a WebView by sending scale gestures to private native pinch methods of the
 * Chromium content view core, which it reaches through reflection. The constructor resolves the
 * core object and, if it finds one, looks up the three pinch methods. The gesture listener it
 * hands out then calls pinchBegin, pinchBy and pinchEnd in gesture order. Each call goes through
 * only when all three methods were found and the native handle is non-zero. Reflection failures
 * are printed or ignored, so a pinch then has no effect.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AndroidLWebView")
public class LolipopWebView extends BaseWebView {

    /**
     * Holds null when any field along the private chain could not be read; every pinch call
     * depends on it through the native handle.
     */
    private Object mContentViewCore;
    /**
     * These stay null if their lookup fails, and isPinchMethodsOk blocks all pinch calls unless
     * all three are set.
     */
    private Method pinchBegin;
    private Method pinchBy;
    private Method pinchEnd;

    private final OnScaleGestureListener mScaleGestureListener = new OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The focus point is truncated to int here and widened back to float in pinchBy, so
            // sub-pixel focus is lost. The scale factor is relative to the previous event, for
            // example 1.05 for a 5% enlargement.
            pinchBy(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY(),
                    detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinchBegin(detector.getEventTime(), (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            pinchEnd(detector.getEventTime());
        }
    };

    public LolipopWebView(final Context context) {
        this(context, null);
    }

    public LolipopWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public LolipopWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);

        // This must run after super so that the WebView's provider field has been set.
        mContentViewCore = getContentViewCore();
        if (mContentViewCore != null) {
            initPinchMethods();
        }
    }

    public void pinchBegin(final long timeMs, final int x, final int y) {
        try {
            // The handle is read again by reflection on every call; 0 means no native peer, so the
            // call is skipped.
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                // The int coordinates match float parameters because Method.invoke applies
                // widening primitive conversion after unboxing.
                pinchBegin.invoke(mContentViewCore, getNativeContentViewCore(), timeMs, x, y);
            }
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
    }

    public void pinchBy(final long timeMs, final int anchorX, final int anchorY, final float delta) {
        try {
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                pinchBy.invoke(mContentViewCore, getNativeContentViewCore(), timeMs, (float) anchorX, (float) anchorY, delta);
            }
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
    }

    public void pinchEnd(final long timeMs) {
        try {
            if (isPinchMethodsOk() && getNativeContentViewCore() != 0) {
                pinchEnd.invoke(mContentViewCore, getNativeContentViewCore(), timeMs);
            }
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
    }

    public boolean isPinchMethodsOk() {
        return pinchBegin != null && pinchBy != null && pinchEnd != null;
    }

    // Reaches the Chromium content view core through the WebView's private provider fields.
    private Object getContentViewCore() {
        try {
            final Field f = WebView.class.getDeclaredField("mProvider");
            f.setAccessible(true);
            final Object provider = f.get(this);

            // Each step uses getDeclaredField on the runtime class, so a field declared only in a
            // superclass raises NoSuchFieldException and the method returns null.
            Field f2 = provider.getClass().getDeclaredField("mAwContents");
            f2.setAccessible(true);
            final Object contents = f2.get(provider);

            f2 = contents.getClass().getDeclaredField("mContentViewCore");
            f2.setAccessible(true);
            return f2.get(contents);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lookups run in the order begin, by, end. The first NoSuchMethodException skips the rest and
     * leaves them null, so isPinchMethodsOk returns false.
     */
    private void initPinchMethods() {
        try {
            pinchBegin = getPinchBeginMethod();
            pinchBegin.setAccessible(true);

            pinchBy = getPinchByMethod();
            pinchBy.setAccessible(true);

            pinchEnd = getPinchEndMethod();
            pinchEnd.setAccessible(true);

        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Method getPinchEndMethod() throws NoSuchMethodException, ClassNotFoundException {
        // The leading long is the native handle and the second is the event time. pinchBegin adds
        // x and y, and pinchBy adds anchor x, anchor y and the scale delta.
        final Class[] nativePinchEnd = new Class[] { long.class, long.class };
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchEnd", nativePinchEnd);
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        final Class[] nativePinchBy = new Class[] { long.class, long.class, float.class, float.class, float.class };
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchBy", nativePinchBy);
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        final Class[] nativePinchBegin = new Class[] { long.class, long.class, float.class, float.class };
        return mContentViewCore.getClass().getDeclaredMethod("nativePinchBegin", nativePinchBegin);
    }

    private long getNativeContentViewCore() {
        try {
            Field field;
            field = mContentViewCore.getClass().getDeclaredField("mNativeContentViewCore");

            field.setAccessible(true);
            // The boxed Long is unboxed here. Any lookup failure falls through to 0, which the
            // pinch methods treat as having no native core.
            return (Long) field.get(mContentViewCore);

        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public OnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }
}
