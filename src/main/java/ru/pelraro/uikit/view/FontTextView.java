/*
 * TextView that takes a primary and an optional secondary font from index attributes and combines
 * them with android:textStyle. Whenever the text changes, the secondary font is shown for a change
 * that leaves zero characters and the primary otherwise. An optional auto-height mode sets the
 * height to line count times line height on each size change. The static fontFileName methods turn
 * an index or a Fonts constant into a .ttf file name for the other font views.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class FontTextView extends TextView {

    protected String fontName = null;

    /**
     * Used only by applyTextFont; while it is null, text changes never switch fonts.
     */
    protected String secondaryFontName = null;

    protected int textStyle = Typeface.NORMAL;

    /**
     * Off by default; setAutoHeight takes effect at the next onSizeChanged and does not re-measure
     * on its own.
     */
    private boolean autoHeight = false;

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    public void loadAttributes(AttributeSet attrs, int defStyle) {
        // Passing defStyle lets fonts from the style apply as well as fonts set in XML.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView, defStyle, 0);
        if (typedArray != null) {
            int fIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            if (fIndex != -1)
                this.fontName = fontFileName(fIndex);
            // The same array is read again for the secondary font before it is recycled.
            fIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_secondaryFont, -1);
            if(fIndex != -1)
                this.secondaryFontName = fontFileName(fIndex);
            typedArray.recycle();
        }

        int[] textStyle = new int[] { android.R.attr.textStyle };
        typedArray = getContext().obtainStyledAttributes(attrs, textStyle );

        if (typedArray != null){
            this.textStyle = typedArray.getInt(0, Typeface.NORMAL);
            typedArray.recycle();
        }

        // The primary font is applied at construction, even when the text is empty.
        applyFont();
    }

    protected void applyFont() {
        applyTypeface(fontName, textStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // lengthAfter is the length of the text that replaced the changed span, not the total
        // length.
        applyTextFont(lengthAfter);
    }

    private void applyTextFont(int lengthAfter){
        if(secondaryFontName == null) return;
        // A value of 0 selects the secondary font and any other value the primary; for example,
        // setText("") gives 0.
        if(lengthAfter == 0) {
            applyTypeface(secondaryFontName, textStyle);
        } else {
            applyTypeface(fontName, textStyle);
        }
    }

    protected void applyTypeface(String name, int typefaceStyle) {
        this.setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + name), typefaceStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(autoHeight){
        	// For example, 3 lines with a line height of 20 px give a height of 60 px.
        	int newHeight = getLineCount() * getLineHeight();
        	setHeight(newHeight);
        }
    }

    public static String fontFileName(int fontId) {
        StringBuffer buffer = new StringBuffer();
        // Out-of-range ids such as -1 or 4 fall back to the second constant, which gives
        // Roboto-Regular.ttf.
        if(fontId < 0 || fontId >= Fonts.values().length){
            return buffer.append(Fonts.values()[1].getFont()).append(".").append("ttf").toString();
        }
        // For example, id 3 gives Roboto-Light.ttf.
        return buffer.append(Fonts.values()[fontId].getFont()).append(".").append("ttf").toString();
   }

   public static String fontFileName(Fonts font) {
       // A null font gives null instead of a file name.
       return font != null ? new StringBuffer().append(font.getFont()).append(".").append("ttf").toString() : null;
   }
}
