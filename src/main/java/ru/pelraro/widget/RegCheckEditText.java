/*
 * Font-aware text field for registration forms with an error drawable state and optional
 * validation of its text; its label is its hint. setHasError toggles state_error and refreshes the
 * drawable state only on change. checkValue is false until a ValueChecker is set.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.Checkable;
import ru.pelraro.registration.ui.ValueChecker;
import ru.pelraro.uikit.view.FontEditText;

import unnamed.R;
import unnamed.ErrorStateView;

public class RegCheckEditText extends FontEditText implements ErrorStateView, Checkable<String> {

	// Ресурсы для установки состояния
	private static final int[] errorStateSet = { R.attr.state_error };

	private boolean hasError = false;
    private ValueChecker<String> valueChecker;

    public RegCheckEditText(Context context) {
        this(context, null);
    }

	public RegCheckEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public RegCheckEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getLabel() {
		// Requires a hint from the layout or code, as it is converted to a string.
		return getHint().toString();
	}

	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so state_error can be merged while hasError is set.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (hasError) {
			mergeDrawableStates(drawableState, errorStateSet);
		}

		return drawableState;
	}

	@Override
	public void setHasError(boolean value) {
		if (value != hasError) {
			hasError = value;
			refreshDrawableState();
		}
	}

    @Override
    public boolean checkValue() {
        return valueChecker != null && valueChecker.isValid(getContext(), getText().toString());
    }

    @Override
    public void setValueChecker(ValueChecker<String> checker) {
        this.valueChecker = checker;
    }
}
