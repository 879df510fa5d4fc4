/*
 * Phone input that acts as a validated field and shows an error look through a custom drawable
 * state.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.widget.PhoneEditor;

import tormail.mail.ru.R;

import unnamed.ValidatedField;

public class RegPhoneEditor extends PhoneEditor implements ValidatedField
{
	private static final int[] errorStateSet = {R.attr.state_error};
	private boolean hasError = false;

	public RegPhoneEditor(Context context)
	{
		this(context, null);
	}

	public RegPhoneEditor(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public RegPhoneEditor(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public String getFieldName()
	{
		// The hint doubles as the field's name, so a hint must be set or this call throws.
		return getHint().toString();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is requested so the error state fits when it is merged into the returned
		// array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if(hasError)
		{
			mergeDrawableStates(drawableState, errorStateSet);
		}
		return drawableState;
	}

	@Override
	public void setErrorState(boolean hasError)
	{
		this.hasError = hasError;
		// Rebuilding the drawable state makes any drawable that reacts to the error state update
		// at once.
		refreshDrawableState();
	}
}
