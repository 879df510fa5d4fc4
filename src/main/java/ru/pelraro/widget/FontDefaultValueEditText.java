/*
 * Default-value text field that also applies the font described by its layout attributes through
 * FontEditText.applyFont once the base constructor has attached the text watcher.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.FontEditText;

public class FontDefaultValueEditText extends DefaultValueEditText {

	public FontDefaultValueEditText(Context context) {
		this(context, null);
	}

	public FontDefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontEditText.applyFont(getContext(), this, attrs);
	}
}
