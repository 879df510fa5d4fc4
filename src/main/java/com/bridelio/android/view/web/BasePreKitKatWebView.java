/*
 * Gives pre-KitKat WebViews a scale-gesture listener that is pulled out of WebView internals by
 * reflection. The constructor turns on zoom. getScaleGestureListener first calls WebView's hidden
 * updateMultiTouchSupport. It then asks the subclass for the zoom manager object and reads that
 * object's mScaleDetector field. Based on the detector's exact class, it either reads the
 * detector's own mListener or builds a ScaleDetectorListener around the zoom manager. If the
 * lookup inside the try block fails, or neither class matches, a do-nothing
 * SimpleOnScaleGestureListener is returned instead. Subclasses only have to supply getZoomManager.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.webkit.WebSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BasePreKitKatWebView extends BaseWebView {

    public BasePreKitKatWebView(Context context) {
        this(context, null);
    }

    public BasePreKitKatWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public BasePreKitKatWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        final WebSettings settings = getSettings();
        // Built-in zoom has to be enabled for WebView to keep a zoom manager and scale detector,
        // which the reflection below reads.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        // This call prints and swallows its own reflection errors, so the detector lookup below
        // runs whether or not it succeeded.
        callUpdateMultiTouchSupport();

        ScaleGestureDetector.OnScaleGestureListener listener = null;
        try {
            Object zoomManager = getZoomManager();

            Object scaleDetector = getScaleDetector(zoomManager);

            final Class<?> scaleGestureDetector = Class.forName("android.view.ScaleGestureDetector");
            // The test is exact class equality, not instanceof, so a subclass of
            // ScaleGestureDetector falls through to the else branch.
            if(scaleDetector.getClass().equals(scaleGestureDetector)) {
                listener = getOnScaleGestureListener(scaleDetector);
            } else {
                //noinspection ConstantConditions
                final Class<?> detectorClass = Class.forName("android.webkit.WebviewScaleGestureDetector");
                // If the detector matches neither class, listener stays null and the fallback at
                // the end is returned.
                if(scaleDetector.getClass().equals(detectorClass)) {
                    listener = new ScaleDetectorListener(zoomManager);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // This also catches unchecked failures, such as a null zoom manager reaching Field.get
            // or a failed cast in getOnScaleGestureListener.
            e.printStackTrace();
        }

        // The returned value is never null; when reflection fails, scale events go to a listener
        // that ignores them.
        return listener != null
                ? listener
                : new ScaleGestureDetector.SimpleOnScaleGestureListener();
    }

    /**
     * Reads the private mListener field declared on ScaleGestureDetector from the given detector
     * instance.
     */
    protected ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener(Object object)
            throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
        final Class<?> scaleGestureClass = Class.forName("android.view.ScaleGestureDetector");
        final Field declaredField = scaleGestureClass.getDeclaredField("mListener");
        declaredField.setAccessible(true);

        return (ScaleGestureDetector.OnScaleGestureListener) declaredField.get(object);
    }

    /**
     * The argument must be an instance of android.webkit.ZoomManager, or Field.get rejects it.
     */
    protected Object getScaleDetector(Object object) throws NoSuchFieldException, ClassNotFoundException,
            IllegalAccessException {
        final Class<?> zoomManagerClazz = Class.forName("android.webkit.ZoomManager");
        final Field poActionChangedDetector = zoomManagerClazz.getDeclaredField("mScaleDetector");
        poActionChangedDetector.setAccessible(true);

        return poActionChangedDetector.get(object);
    }

    /**
     * Implementations return this view's internal zoom manager. Reflection exceptions they throw
     * are handled by getScaleGestureListener.
     */
    protected abstract Object getZoomManager() throws NoSuchFieldException, IllegalAccessException;

    /**
     * Invokes WebView's private updateMultiTouchSupport(Context) on this view with its own
     * context. Failures are printed and not rethrown.
     */
    protected void callUpdateMultiTouchSupport() {
        try {
            final Method updateMultiTouchSupport = Class.forName("android.webkit.WebView")
                    .getDeclaredMethod("updateMultiTouchSupport", Context.class);
            updateMultiTouchSupport.setAccessible(true);

            updateMultiTouchSupport.invoke(this, getContext());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
