/*
 * Autocomplete field for registration forms that can show an error drawable state, validates its
 * text through an optional ValueChecker and hides its hint while the suggestion dropdown is open.
 * The hint present at construction is kept in originalHint and restored whenever the field loses
 * focus. Because enoughToFilter returns true, suggestions are filtered for any text length, empty
 * text included.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.registration.ui.Checkable;
import ru.pelraro.registration.ui.ValueChecker;

import unnamed.R;
import unnamed.ErrorStateView;

public class RegCheckAutoCompleteTextView extends AutoCompleteTextView implements ErrorStateView, Checkable<String> {

	// Ресурсы для установки состояния
	private static final int[] errorStateSet = { R.attr.state_error };

	private final String originalHint;
	private boolean hasError = false;
    private ValueChecker<String> valueChecker;


	public RegCheckAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout has to give this field a hint, since the constructor converts it to a string.
		originalHint = getHint().toString();
	}

	@Override
	public String getLabel() {
		// Returns the current hint, or the saved original hint while the dropdown has cleared it.
		CharSequence hint = getHint();
		return hint != null ? hint.toString() : originalHint;
	}

	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_error, merged only while hasError is set.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (hasError) {
			mergeDrawableStates(drawableState, errorStateSet);
		}

		return drawableState;
	}

    @Override
    public void showDropDown() {
        super.showDropDown();
        /**
         * Убираем hint, чтобы он не мешал выбирать значения из выпадающего списка.
         */
        setHint(null);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            /**
             * После завершения редактирования поля, возвращаем hint
             */
            setHint(originalHint);
        }
    }

	@Override
	public void setHasError(boolean value) {
		// The drawable state is rebuilt only when the flag actually changes.
		if (value != hasError) {
			hasError = value;
			refreshDrawableState();
		}
	}

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public boolean checkValue() {
        // False while no checker has been set.
        return valueChecker != null && valueChecker.isValid(getContext(), getText().toString());
    }

    @Override
    public void setValueChecker(ValueChecker<String> checker) {
        this.valueChecker = checker;
    }
}
