/*
 * Autocomplete text field that refuses any typed or pasted chunk containing a Cyrillic letter from
 * а–я or А–Я, and explains why in a dialog. The constructors chain to the three-argument one with
 * the platform edit text style, which installs the filter. showErrorDialog is static, so other
 * code can show the same kind of message.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import unnamed.R;
import unnamed.CompatDialog;

public class EmailEdit extends AutoCompleteTextView {


	public EmailEdit(Context context) {
		this(context, null);
	}

	public EmailEdit(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public EmailEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupFilters();
	}

	void setupFilters() {
        InputFilter filterCyrillic = new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The scan stops at the first matching letter in the inserted range. Returning an
                // empty string drops the whole chunk; returning null keeps the input as typed.
                for (int i = start; i < end; i++) {
                    final Character c = source.charAt(i);
                    if(c >= 'а' && c <= 'я' || c >= 'А' && c <= 'Я'){
                        final String message_postfix = getContext().getResources().getString(R.string.email_cyrillic_error);
                        final String title = getContext().getResources().getString(R.string.email_cyrillic_error_title);

						showErrorDialog(getContext(), message_postfix, title);
                        return "";
                    }
                }
                return null;
            }
        };
        // This replaces the whole filter array, so filters set earlier, for example from layout
        // attributes, no longer apply.
        setFilters(new InputFilter[]{filterCyrillic});
	}

	public static void showErrorDialog(Context context, final String msg, final String title)
	{
		final CompatDialog.Builder build = new CompatDialog.Builder(context);
		final CompatDialog dlg = build.createDialog();

		dlg.setMessage(msg);
		dlg.setTitle(title);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// With cancelling turned off the user has to answer through the OK button, whose listener
		// itself does nothing.
		dlg.setCancelable(false);
		dlg.show();
	}

}
