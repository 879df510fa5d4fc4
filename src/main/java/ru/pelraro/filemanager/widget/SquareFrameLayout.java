/*
 * A FrameLayout forced to be square, with each side equal to the width its parent allows.
 * onMeasure measures once with the parent's specs to learn the width, then measures again with
 * exact specs of that width in both directions, so the children lay out inside the square.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SquareFrameLayout", logLevel = Level.V)
public class SquareFrameLayout extends FrameLayout {
    private static final Log log = Log.getLog(SquareFrameLayout.class);

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SquareFrameLayout(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass only finds the width the parent allows; the heights it produces are
        // thrown away.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        // Height is also taken from the measured width, which is what makes the layout square.
        int h = getMeasuredWidth();
        setMeasuredDimension(w, h);
        // Measures the children again at the exact square size; this call also sets the final
        // measured dimension.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        );
        log.v("onMeasure width=" + w + " height=" + h);
    }

}
