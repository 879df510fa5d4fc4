/*
 * ErrorTextView whose font is set again through FontEditText.applyFont after the superclass has
 * loaded its own font attributes.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;

public class FontErrorTextView extends ErrorTextView
{

	public FontErrorTextView(Context context)
	{
		this(context, null);
	}

	public FontErrorTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FontErrorTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        // This runs after super, so its typeface replaces the one FontTextView set.
        FontEditText.applyFont(getContext(), this, attrs);
	}

}
