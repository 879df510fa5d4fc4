/*
 * Wraps a validator together with a listener. isValid runs the validator, reports a failure's
 * message resolved with the given context, and returns whether the value passed.
 */
package ru.pelraro.registration.ui;

import android.content.Context;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Checks a field's value with a validator and tells the listener the message of a refused value.
 */
public class ValueChecker<T> {

    public interface CheckResultListener {
        void onValueValidationError(String error);
    }

    private final UserDataValidator<T> mValidator;
    private final CheckResultListener mListener;

    public ValueChecker(UserDataValidator<T> validator, CheckResultListener listener) {
        mValidator = validator;
        mListener = listener;
    }

    /**
     * Validates on every call with nothing cached; a value that passes produces no callback at
     * all.
     */
    public boolean isValid(Context context, T value) {
        UserDataValidator.Result result = mValidator.getValidationResult(value);
        if (result.isError()) {
            // The listener is optional; with null, a failed check only returns false.
            if (mListener != null) {
                mListener.onValueValidationError(result.getErrorMessage(context));
            }
            return false;
        }
        return true;
    }
}
