/*
 * EditText that applies the font attribute when it is built and remembers the resolved asset path.
 * refreshFont can then put that typeface back later. The static applyFont is shared with
 * FontErrorTextView.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.CalendarResources;
import unnamed.TypefaceUtil;

public class FontEditText extends EditText
{
	/**
	 * Asset path such as fonts/Roboto-Light.ttf; it stays null when no font attribute was given.
	 */
	private String fontPath;
	
	public FontEditText(Context context)
	{
		this(context, null);
	}

	public FontEditText(Context context, AttributeSet attrs)
	{
		// The two-argument form keeps EditText's own default style instead of passing one.
		super(context, attrs);
		fontPath = applyFont(getContext(), this, attrs);
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		fontPath = applyFont(getContext(), this, attrs);
	}
	
	public void refreshFont()
	{
		// isEmpty covers null as well, so a view with no configured font is left alone.
		if (TextUtils.isEmpty(fontPath)) return;
		setTypeface(TypefaceUtil.getTypeface(getContext(), fontPath));
	}

    public static String applyFont(Context context, TextView textView, AttributeSet attrs)
    {
		String fontPath = null;
        // Theme defaults for the font are taken from editTextStyle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CalendarResources.StyleableAlert.FontView, android.R.attr.editTextStyle, 0);
        if(typedArray != null)
        {
            int fIndex = typedArray.getInt(CalendarResources.StyleableAlert.FontView_font, -1);
            if(fIndex != -1)
            {
				// For example, index 1 gives fonts/Roboto-Regular.ttf.
				fontPath = "fonts/" + FontTextView.fontFileName(fIndex);
                textView.setTypeface(TypefaceUtil.getTypeface(context, fontPath));
                typedArray.recycle();
            }
        }
		return fontPath;
    }

}
