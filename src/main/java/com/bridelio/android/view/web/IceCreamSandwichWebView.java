/*
 * A pre-KitKat WebView for Ice Cream Sandwich. It renders with a software layer and reads its zoom
 * manager directly from WebView's private mZoomManager field. It also wraps the listener built by
 * the base class so that every onScale step redraws the view.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IceCreamSandwichWebView extends BasePreKitKatWebView {

    public IceCreamSandwichWebView(Context context) {
        this(context, null);
    }

    public IceCreamSandwichWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public IceCreamSandwichWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Switches the whole view to software rendering, once, at construction time.
        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected Object getZoomManager() throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up on WebView.class because it is declared there, not on this
        // subclass. A missing field raises NoSuchFieldException, which the base class turns into
        // its fallback listener.
        Class<?> clazz = WebView.class;
        Field zoomManagerField = clazz.getDeclaredField("mZoomManager");
        zoomManagerField.setAccessible(true);
        return zoomManagerField.get(this);
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        // Wraps whatever the base class returns, including its do-nothing fallback.
        return new IceCreamSandwichWebView.ScaleListenerWrapper(super.getScaleGestureListener());
    }

    class ScaleListenerWrapper implements ScaleGestureDetector.OnScaleGestureListener {
        private final ScaleGestureDetector.OnScaleGestureListener listener;

        private ScaleListenerWrapper(ScaleGestureDetector.OnScaleGestureListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean result = listener.onScale(detector);
            // Redraws after each scale step. In BaseWebView this invalidate also runs the
            // content-loaded check.
            invalidate();
            return result;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return listener.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            listener.onScaleEnd(detector);
        }
    }

}
