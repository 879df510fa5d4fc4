/*
 * Caldroid calendar cell whose typeface comes from the integer font attribute. The static
 * applyFont sets the typeface on any TextView and returns the asset path it used, or null when no
 * font attribute is set.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.roomorama.caldroid.CellView;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class FontCellView extends CellView {

    public FontCellView(Context context) {
        this(context, null);
    }

    public FontCellView(Context context, AttributeSet attrs) {
        // The platform text view style is the default when the view is inflated from XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(getContext(), this, attrs);
    }

    public static String applyFont(Context context, TextView view, AttributeSet attrs) {
        // Theme defaults come from editTextStyle here, not from the defStyle given to the
        // constructor.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView, android.R.attr.editTextStyle, 0);
        if (typedArray != null) {
            int fontIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            if (fontIndex != -1) {
                String fontPath = "fonts/" + FontTextView.fontFileName(fontIndex);
                view.setTypeface(TypefaceUtil.getTypeface(context, fontPath));
                typedArray.recycle();
                // The path is returned so a caller can reapply the same font later.
                return fontPath;
            }
        }
        // Reached when the attribute is missing (-1) or the array is null.
        return null;
    }
}
