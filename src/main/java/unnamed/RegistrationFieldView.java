/*
 * An auto-complete field that validates through a settable ValueChecker and shows errors as a
 * custom drawable state. setErrorState and setHasError both set the same flag. Changing the flag
 * triggers refreshDrawableState, and onCreateDrawableState then adds the error state.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.registration.ui.Checkable;
import ru.pelraro.registration.ui.ValueChecker;

/**
 * A registration input: checks its value with its checker, names its errors by its hint and draws
 * its error state.
 */
public class RegistrationFieldView extends AutoCompleteTextView implements Checkable<String>, ValidatedField, ErrorStateView {

    /**
     * Drawable state added while the field has an error, so a state-list background can select an
     * error look.
     */
    private static final int[] ERROR_STATE_SET = {R.attr.state_error};

    private ValueChecker<String> mValueChecker;
    private boolean mHasError;

    public RegistrationFieldView(Context context) {
        this(context, null);
    }

    public RegistrationFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public RegistrationFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean checkValue() {
        // Without a checker, the field always counts as invalid.
        return mValueChecker != null && mValueChecker.isValid(getContext(), getText().toString());
    }

    @Override
    public void setValueChecker(ValueChecker<String> checker) {
        mValueChecker = checker;
    }

    @Override
    public String getFieldName() {
        // Error messages name the field by its hint; a field with no hint gets an empty name.
        return getLabel();
    }

    @Override
    public String getLabel() {
        CharSequence hint = getHint();
        return hint == null ? "" : hint.toString();
    }

    @Override
    public void setErrorState(boolean hasError) {
        setHasError(hasError);
    }

    @Override
    public void setHasError(boolean value) {
        // Skips the drawable refresh when the flag does not change.
        if (value != mHasError) {
            mHasError = value;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks the base for one extra slot, which mergeDrawableStates fills with the error state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mHasError) {
            mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }
}
