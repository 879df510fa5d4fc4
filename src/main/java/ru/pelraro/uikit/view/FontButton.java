/*
 * Button whose typeface comes from the integer font attribute. The attribute is read with the
 * constructor's default style, turned into a file name by FontTextView.fontFileName, and loaded
 * from the fonts/ assets.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class FontButton extends Button
{

    public FontButton(Context context)
    {
        // The context-only constructor has no attributes, so it applies no font.
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs, defStyle);
    }


    public void applyFont(AttributeSet attrs, int defStyle){

        // Passing defStyle lets a font set in the button style take effect as well as one set in
        // XML.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView, defStyle, 0);
        if (typedArray != null){
            int fontIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            if (fontIndex != -1){
                // For example, index 0 gives fonts/Roboto-Bold.ttf.
                this.setTypeface(TypefaceUtil.getTypeface(getContext(),
                        "fonts/" + FontTextView.fontFileName(fontIndex)));
                typedArray.recycle();
            }
        }
    }


}
