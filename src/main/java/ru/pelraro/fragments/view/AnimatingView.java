/*
 * Plain view that draws a supplied drawable over its own content and reports size changes to one
 * listener. Registering as the drawable's callback makes the drawable's invalidations redraw this
 * view, which keeps its animation frames appearing.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AnimatingView extends View {

    private Drawable animatedDrawable;

    private SizeChangeListener sizeChangeListener;

    public AnimatingView(Context context) {
        this(context, null);
    }

    public AnimatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, a view with no background may skip drawing and the drawable would never
        // appear.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (animatedDrawable != null) {
            // The drawable is drawn at whatever bounds the caller set; this view never sets them.
            animatedDrawable.draw(canvas);
        }
    }

    public void setAnimatedDrawable(Drawable drawable) {
        this.animatedDrawable = drawable;
        // A null drawable throws NullPointerException here.
        this.animatedDrawable.setCallback(this);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Any drawable's invalidation redraws the whole view, without checking which drawable
        // asked.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChange(w, h, oldw, oldh);
        }
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public interface SizeChangeListener {
        void onSizeChange(int w, int h, int oldw, int oldh);
    }

}
