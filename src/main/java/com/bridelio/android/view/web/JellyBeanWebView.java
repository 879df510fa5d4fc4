/*
 * A pre-KitKat WebView for Jelly Bean that reaches its zoom manager in two reflective steps. It
 * reads WebView's private mProvider field, then reads the mZoomManager field of that provider
 * object.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBeanWebView extends BasePreKitKatWebView {

    public JellyBeanWebView(Context context) {
        this(context, null);
    }

    public JellyBeanWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public JellyBeanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object getZoomManager() throws NoSuchFieldException, IllegalAccessException {
        return getZoomManagerFromProvider(getProvider());
    }

    private Object getZoomManagerFromProvider(Object provider)
            throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only the provider's own runtime class, not its superclasses.
        // If that class does not declare the field, NoSuchFieldException reaches the base class
        // and the fallback listener is used.
        Class<?> clazz = provider.getClass();
        Field zoomManagerField = clazz.getDeclaredField("mZoomManager");
        zoomManagerField.setAccessible(true);

        return zoomManagerField.get(provider);
    }

    private Object getProvider() throws NoSuchFieldException, IllegalAccessException {
        Class<?> clazz = WebView.class;
        // mProvider is declared on WebView itself, so the lookup uses WebView.class rather than
        // getClass().
        Field providerField = clazz.getDeclaredField("mProvider");
        providerField.setAccessible(true);

        return providerField.get(this);
    }

}
