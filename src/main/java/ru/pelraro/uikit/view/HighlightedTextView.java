/*
 * TextView that switches between two typeface-and-style pairs read from fontOn, fontOff, styleOn
 * and styleOff. While highlighted, it adds the custom state_highlighted to its drawable state. At
 * construction, the off pair is applied only when an off font or a non-normal off style is
 * configured; after that, only an actual change of setHighlighted swaps the pair.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class HighlightedTextView extends TextView {

    private boolean highlighted = false;

    /**
     * The on and off typefaces are null when their index attribute is missing.
     */
    private Typeface typefaceOn;
    private Typeface typefaceOff;
    private int styleOn = Typeface.NORMAL;
    private int styleOff = Typeface.NORMAL;

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
        // When nothing is configured for the off state, this is skipped and the typeface from XML
        // is left as it is.
        if (typefaceOff != null || styleOff != Typeface.NORMAL) {
            applyTypeface(false);
        }
    }

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.HighlightedTextView);
        // Both font indexes are read from the HighlightedTextView array; the FontView array is
        // only checked for null and then recycled.
        TypedArray fontTypedArray = context.obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView);

        if (fontTypedArray != null) {

            typefaceOn = loadTypeface(typedArray.getInt(CalendarResources.StyleableAlert.HighlightedTextView_fontOn, -1));
            typefaceOff = loadTypeface(typedArray.getInt(CalendarResources.StyleableAlert.HighlightedTextView_fontOff, -1));
            fontTypedArray.recycle();
        }

        if (typedArray != null) {
            // For example, styleOn="bold" gives Typeface.BOLD; a missing style stays NORMAL.
            styleOn = typedArray.getInt(CalendarResources.StyleableAlert.HighlightedTextView_styleOn, Typeface.NORMAL);
            styleOff = typedArray.getInt(CalendarResources.StyleableAlert.HighlightedTextView_styleOff, Typeface.NORMAL);
            typedArray.recycle();
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // Setting the same value again does nothing.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            // The typeface is changed only on an actual state change; a new view starts with the off
            // typeface when one is configured.
            applyTypeface(this.highlighted);

            // This rebuilds the drawable state so state_highlighted is added or removed.
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // The extra slot holds state_highlighted while the view is highlighted.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[] { CalendarResources.CalendarStyles.state_highlighted });
        }
        return drawableState;
    }

    public void applyTypeface(boolean highlight) {
        if (highlight) {
            // A null typefaceOn with a non-normal style gives the default typeface in that style.
            this.setTypeface(typefaceOn, styleOn);
        } else {
            this.setTypeface(typefaceOff, styleOff);
        }
    }

    private Typeface loadTypeface(int index) {
        // -1 means the attribute is missing; other out-of-range indexes fall back to
        // Roboto-Regular through fontFileName.
        if (index != -1) {
            return TypefaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.fontFileName(index));
        }
        return null;
    }
}
