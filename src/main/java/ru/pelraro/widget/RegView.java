/*
 * Table row that carries an error text view, inflated from a layout chosen by attributes, and acts
 * as an error-state view whose label is that view's text. Construction reads the error text,
 * background, minimum height and gravity from the RegView styleable, with regViewStyle as the
 * default style. setHasError and setErrorText forward to the error view.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TableRow;

import ru.pelraro.uikit.view.ErrorTextView;

import unnamed.R;
import unnamed.ErrorStateView;

public class RegView extends TableRow implements ErrorStateView {
	private ErrorTextView errorView;

	public RegView(Context context) {
		this(context, null);
	}

	public RegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.RegView, R.attr.regViewStyle, 0);

            final String errorText = a.getString(R.styleable.RegView_errorText);

            // A custom error layout has to contain an ErrorTextView with the id reg_view_error,
            // since it is looked up by that id after inflation.
            final int layoutId = a.getResourceId(R.styleable.RegView_errorLayout, R.layout.reg_view_error);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutId, this, true);
            errorView = (ErrorTextView)findViewById(R.id.reg_view_error);

            if (errorText != null) {
                errorView.setText(errorText);
            }

            setBackgroundDrawable(a.getDrawable(R.styleable.RegView_background));

            setMinimumHeight((int)a.getDimension(R.styleable.RegView_minHeight, 0));

            // Without a gravity attribute the row centers vertically and aligns left.
            setGravity(a.getInt(R.styleable.RegView_gravity, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        } finally {
            if (a != null) {
                a.recycle();
	}
        }
	}

	@Override
	public String getLabel() {
		return errorView.getText().toString();
	}

	public void setErrorText(String errorText) {
		errorView.setText(errorText);
	}

	public void setHasError(boolean value) {
		errorView.setErrorState(value);
	}

}
