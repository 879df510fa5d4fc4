/*
 * AutoCompleteTextView whose typeface comes from the integer font attribute of the FontView
 * styleable. The index goes through FontTextView.fontFileName, and the resulting file is loaded
 * from the fonts/ asset folder through TypefaceUtil.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class FontAutoCompleteTextView extends AutoCompleteTextView
{

    public FontAutoCompleteTextView(Context context)
    {
        this(context, null);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
        // The platform autocomplete style is the default, so XML-inflated views keep the standard
        // look.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs);
    }


    public void applyFont(AttributeSet attrs) {
        // No default style attribute is given, so only the XML attributes and the theme supply the
        // font.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView);
        if (typedArray != null) {
            int fontIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            // -1 means the font attribute is absent, and the inherited typeface is kept.
            if (fontIndex != -1) {
                // For example, index 2 gives the path fonts/Roboto-Medium.ttf.
                this.setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.fontFileName(fontIndex)));
                typedArray.recycle();
            }
        }
    }
}
