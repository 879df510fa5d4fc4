/*
 * Repeats the pin confirmation screen with an error title. newInstance puts the first pin's text
 * in the fragment arguments. onViewCreated lets the parent build the view before it sets the
 * title.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.fragments.settings.pin.PinCode;

import tormail.mail.ru.R;

/**
 * The confirmation step again, after the second pin did not match the first.
 */
public class PinMismatchFragment extends PinConfirmFragment {

    public static BasePinFragment newInstance(PinCode firstPin) {
        BasePinFragment fragment = new PinMismatchFragment();
        Bundle args = new Bundle();
        // Fragment arguments survive recreation, so the first pin is still there after a
        // configuration change.
        args.putString("extra_entered_first_pin_code", firstPin.getPin());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setErrorTitle(R.string.error_incorrect_pin);
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_MISMATCH_FRAGMENT";
    }
}
