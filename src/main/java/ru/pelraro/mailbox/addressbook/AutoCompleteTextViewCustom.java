/*
 * Changes how a picked suggestion is written into a comma- or semicolon-separated recipient field,
 * keeping the addresses already typed and replacing only the text after the last separator. An
 * empty field, or one with no separator, simply takes the picked text.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewCustom extends AutoCompleteTextView
{
	public AutoCompleteTextViewCustom(Context context)
	{
		super(context);
	}

	public AutoCompleteTextViewCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AutoCompleteTextViewCustom(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void replaceText(CharSequence text)
	{
		String currentText = getText().toString();
		String resultAddress = text.toString();
		if (!TextUtils.isEmpty(currentText)) {
			// A comma is preferred; a semicolon is looked for only when the text has no comma at
			// all.
			int pos = currentText.lastIndexOf(',');
			if (pos == -1) {
				pos = currentText.lastIndexOf(';');
			}
			if (pos != -1) {
				String receivers = currentText.substring(0, pos);
				String trimmedReceivers = receivers.trim();
				// nothing before the separator needs no extra separator
				char lastSeparator = trimmedReceivers.isEmpty() ? ',' : trimmedReceivers.charAt(trimmedReceivers.length() - 1);
				if (lastSeparator == ',' || lastSeparator == ';') {
					resultAddress = new StringBuffer(receivers).append(text).toString();
				} else {
					resultAddress = new StringBuffer(receivers).append(", ").append(text).toString();
				}
			}
		}
		super.replaceText(resultAddress);
	}
}
