/*
 * Keeps the view's height at half its width. onMeasure takes the width from the parent's spec,
 * ignores the height spec, and sets height to width / 2, so a 301-pixel width gives 150.
 * onSizeChanged passes the same half-width height upward, and the inherited matrix then
 * centre-crops the image into that box.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * ImageView that preserves 1:2 ratio and crops equal percentage of image vertically.
 */
@LogConfig(logTag = "OneToTwoImageView", logLevel = Level.V)
public class OneToTwoImageView extends CropCenterAndRotateImageView {

    private final static Log log = Log.getLog(OneToTwoImageView.class);

    public OneToTwoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OneToTwoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneToTwoImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int d = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(d, d / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reports w / 2 in place of the received height, so the superclass's size handling always
        // sees the 1:2 box.
        super.onSizeChanged(w, w / 2, oldw, oldh);
    }

}
