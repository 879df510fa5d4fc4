/*
 * Text field that adds an extra drawable state, state_default, while its content is still a
 * default value, so state-aware backgrounds or colors can mark it. The flag starts true. The first
 * text change seen by the watcher clears it for good. setValueSilently writes a value with the
 * watcher detached, so the flag survives.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.R;

/**
 * При первоначальном показе EditText если в нем не введено значение то установить на него специальный цвет
 */
public class DefaultValueEditText extends EditText {

	private boolean usingDefault = true;
    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            clearDefault();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public DefaultValueEditText(Context context) {
        this(context, null);
    }
	public DefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(textWatcher);
	}

    /**
     * Переключаем значение, заданное через setValueSilently
     */
	private void clearDefault() {
		if(usingDefault)
		{
			usingDefault = false;
			refreshDrawableState();
		}
	}

    @Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_default, which is merged only while the default
		// flag holds.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (usingDefault) {
			mergeDrawableStates(drawableState, new int[] { R.attr.state_default });
		}

		return drawableState;
	}

	public void setValueSilently(String value) {
        // Once the user has changed the text, the value is left alone.
        if(usingDefault) {
            removeTextChangedListener(textWatcher);
            setText(value);
            addTextChangedListener(textWatcher);
        }
	}
}
