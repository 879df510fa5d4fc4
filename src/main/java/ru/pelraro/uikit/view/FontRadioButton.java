/*
 * Radio button that reads the font index and android:textStyle from its attributes and applies
 * both in a single setTypeface call. It also keeps its current text across onRestoreInstanceState.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

/**
 * Radio button whose font is read as an index attribute and combined with its text style.
 */
public class FontRadioButton extends RadioButton {

    /**
     * Font file name such as Roboto-Light.ttf; it stays null when no font attribute is set.
     */
    protected String fontName = null;

    /**
     * Typeface style constant read from android:textStyle.
     */
    protected int textStyle = Typeface.NORMAL;

    public FontRadioButton(Context context, AttributeSet attrs) {
        // The two-argument form keeps RadioButton's own default style.
        super(context, attrs);
        loadAttributes(attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    public FontRadioButton(Context context) {
        this(context, null);
    }

    public void loadAttributes(AttributeSet attrs) {
        // Theme defaults for the font come from radioButtonStyle.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView, android.R.attr.radioButtonStyle, 0);
        if (typedArray != null) {
            // Read as an index into Fonts, as the other font views read it.
            int fIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            if (fIndex != -1)
                this.fontName = FontTextView.fontFileName(fIndex);
            typedArray.recycle();
        }

        // textStyle is read in a second pass as the only attribute, so its value is at index 0.
        int[] textStyle = new int[] { android.R.attr.textStyle };
        typedArray = getContext().obtainStyledAttributes(attrs, textStyle);

        if (typedArray != null){
            // For example, textStyle="bold" gives Typeface.BOLD.
            this.textStyle = typedArray.getInt(0, Typeface.NORMAL);
            typedArray.recycle();
        }

        // The font is applied once, after both attributes have been read.
        applyFont();
    }

    protected void applyFont() {
        applyTypeface(fontName, textStyle);
    }

    protected void applyTypeface(String name, int typefaceStyle) {
        // Passing the style lets TextView fake bold or italic when the font file lacks that style.
        this.setTypeface(TypefaceUtil.getTypeface(getContext(), "fonts/" + name), typefaceStyle);
    }

    public void onRestoreInstanceState(Parcelable state) {
        // The text is saved before the superclass restores state and is set again after, so the
        // text shown before restoring stays in place.
        CharSequence temp = getText();
        super.onRestoreInstanceState(state);
        setText(temp);
    }

}
