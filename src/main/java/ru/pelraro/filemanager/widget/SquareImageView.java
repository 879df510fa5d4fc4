/*
 * An image view whose height always equals its width, taken from the parent's width spec while the
 * height spec is ignored. onSizeChanged reports the same square size to the superclass, whose
 * matrix then centre-crops the image into the square.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SquareImageView", logLevel = Level.V)
public class SquareImageView extends CropCenterAndRotateImageView {

    private final static Log log = Log.getLog(SquareImageView.class);

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an exact or at-most spec this is the spec's size; for an unspecified spec it is the
        // suggested minimum width.
        final int d = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(d, d);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes w as the height so the superclass always sees a square, whatever height arrived.
        super.onSizeChanged(w, w, oldw, oldh);
    }

}
