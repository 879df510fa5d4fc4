/*
 * Text view that consumes a touch only when it falls over the drawn text, so touches elsewhere in
 * the view go to the parent. A padding dimension is read from styled attributes at construction.
 * On each touch, the raw screen coordinates are compared with the view's global visible rectangle,
 * shifted by that padding and sized by the measured text bounds. When the text is wider than the
 * view, those bounds are grown to cover several lines.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.QuickActionResources;

@LogConfig(logLevel = Level.D, logTag = "OnlyTextClickableView")
public class TextInsideClickableView extends HighlightedTextView {

    private float textPadding = 0;

    public TextInsideClickableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public TextInsideClickableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInsideClickableView(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so the parent can handle it.
        return isTouchOutsideText(event) ? false : super.onTouchEvent(event);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = getContext().getTheme().obtainStyledAttributes(
                    attrs, QuickActionResources.styleable.OnlyTextClickableView, 0, 0);
            // Index 0 of the styleable array is read, and the padding stays 0 when the attribute
            // is absent.
            textPadding = a.getDimension(0, 0);
        } finally {
            if (a != null) {
                // Recycling sits in finally, so the TypedArray is released even if reading a value
                // throws.
                a.recycle();
            }
        }
    }

    private boolean isTouchOutsideText(MotionEvent event) {
        Rect hitRect = new Rect();
        // The global visible rectangle is in screen coordinates, which matches getRawX and
        // getRawY.
        getGlobalVisibleRect(hitRect);
        String inputtedText = getText().toString();
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        Rect textBounds = new Rect();
        getPaint().getTextBounds(inputtedText, 0, inputtedText.length(), textBounds);

        final int countOfLines;
        int widthBound = hitRect.width();
        int textWidthBound = textBounds.width();
        if (widthBound >= textWidthBound) {
            countOfLines = 1;
        } else {
            // The line count comes from integer division: text 700 px wide in a view 300 px wide
            // gives 700 / 300 + 1 = 3 lines.
            countOfLines = textWidthBound / widthBound + 1;
        }

        if (countOfLines > 1) {
            int countOfLinesTmp = countOfLines;
            // The estimate is capped by the real layout line count, so a rough guess never adds
            // rows the view does not have.
            if (countOfLines > getLineCount()) {
                countOfLinesTmp = getLineCount();
            }
            // The right edge becomes the view's right edge, and the bottom is set to the line
            // count times the single-line height, e.g. 3 lines of 40 px gives a bottom of 120.
            textBounds.set(textBounds.left, textBounds.top, hitRect.right,
                    countOfLinesTmp * textBounds.height());
        }

        return isOutsideText(rawX, rawY, hitRect, textBounds);
    }

    private boolean isOutsideText(float rawX, float rawY, Rect hitRect, Rect textBounds) {
        return !isWithinHorizontal(rawX, hitRect, textBounds, textPadding) ||
                !isWithinVertical(rawY, hitRect, textBounds, textPadding);
    }

    private static boolean isWithinVertical(float rawY, Rect hitRect, Rect textBounds, float textPadding) {
        // The top edge is exclusive and the bottom edge inclusive, both measured from the view's
        // top plus the padding.
        return rawY > hitRect.top + textPadding && rawY <= hitRect.top + textBounds.height() + textPadding;
    }

    private static boolean isWithinHorizontal(float rawX, Rect hitRect, Rect textBounds, float textPadding) {
        // Both horizontal edges are exclusive, starting at the view's left plus the padding and
        // spanning the text width.
        return rawX > hitRect.left + textPadding && rawX < hitRect.left + textBounds.width() + textPadding;
    }
}
