/*
 * Stand-in for Google Play services plus (PlusOneButton), written from the app's callers. Play
 * services are missing, so the button is shown disabled and never sends a +1.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    private String mUrl;
    private OnPlusOneClickListener mListener;

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the URL to +1 and the click listener; without Play services the button stays disabled.
     */
    public void initialize(String url, OnPlusOneClickListener listener) {
        mUrl = url;
        // The listener is kept but never called, so onPlusOneClick never fires, unlike the Play
        // services button, which passes it the +1 intent when clicked.
        mListener = listener;
        setEnabled(false);
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}
