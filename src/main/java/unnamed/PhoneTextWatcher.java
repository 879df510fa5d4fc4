/*
 * Forwards the final text of each edit to the listener, and ignores edits that the listener itself
 * makes while handling one.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import ru.pelraro.registration.ui.ValueChecker;

/**
 * Hands each change of a phone field's text to the field, which checks and formats the number.
 */
public class PhoneTextWatcher implements TextWatcher {

    public interface Listener {
        void onPhoneTextChanged(String text);

        boolean checkValue();

        void setValueChecker(ValueChecker<String> checker);

        String getPhoneNumber();
    }

    private final Listener mListener;
    /**
     * True only while the listener call runs; it marks an edit already being handled.
     */
    private boolean mChanging;

    public PhoneTextWatcher(Listener listener) {
        mListener = listener;
    }

    /**
     * Only afterTextChanged matters here, where the text is read once the edit is complete.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The field may set formatted text from inside the call; that change is not handed on again.
        if (!mChanging) {
            mChanging = true;
            try {
                mListener.onPhoneTextChanged(s.toString());
            } finally {
                // Reset in finally, so one exception from the listener does not leave every later
                // edit ignored.
                mChanging = false;
            }
        }
    }
}
