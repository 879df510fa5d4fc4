/*
 * Draws the image through the CropImageView parent, then paints an optional frame drawable over
 * it, stretched to the padded content area. The frame is read once, from the view's styled
 * attributes, during construction. onDraw keeps the order image first, frame second, so the frame
 * stays on top. Subclasses can change either layer by overriding drawImage or drawFrame.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import unnamed.QuickActionResources;

public class FramedImageView extends CropImageView {

    private boolean hasFrame;
    private Drawable frameDrawable;

    public FramedImageView(Context context) {
        this(context, null);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray arr = null;
        try {
            // The array is recycled in the finally block, so it is returned even if reading the
            // drawable throws; hasFrame stays false when index 0 holds no drawable.
            arr = getContext().getTheme().obtainStyledAttributes(attrs, QuickActionResources.Styleable.FramedImageView, 0, 0);
            frameDrawable = arr.getDrawable(0);
            hasFrame = frameDrawable != null;
        } finally {
            if (arr != null) {
                arr.recycle();
            }
        }
    }

    protected boolean hasFrame() {
        return hasFrame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawImage(canvas);
        drawFrame(canvas);
    }

    protected void drawImage(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (hasFrame && frameDrawable != null) {
            frameDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            // Copies this view's drawable state so that a stateful frame follows the pressed or
            // focused state of the view.
            frameDrawable.setState(getDrawableState());
            frameDrawable.draw(canvas);
        }
    }
}
