/*
 * Second step of setting a PIN: the user re-enters the PIN from the first step, passed in through
 * the "extra_entered_first_pin_code" argument. A match is saved through a SavePinEvent while a
 * progress indicator shows, and completion hides the progress and accepts the PIN; a mismatch
 * opens PinMismatchFragment with the first PIN. The first PIN is also written to the saved state
 * under the same key so it survives re-creation.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

import tormail.mail.ru.R;

public class PinConfirmFragment extends BasePinFragment {

    private PinCode firstPin;

    public static BasePinFragment newInstance(PinCode pin) {
        BasePinFragment fragment = new PinConfirmFragment();
        Bundle args = new Bundle();
        args.putString("extra_entered_first_pin_code", pin.getPin());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String firstPin = args.getString("extra_entered_first_pin_code");
            // An empty or absent string leaves firstPin null.
            if (!TextUtils.isEmpty(firstPin)) {
                this.firstPin = new PinCode(firstPin);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.reenter_pin);
        setPinLength(4);
        // Runs after onCreate, so a saved value replaces the one read from the arguments.
        restoreState(savedInstanceState);
    }

    protected void restoreState(Bundle state) {
        if (state != null) {
            String pin = state.getString("extra_entered_first_pin_code");
            firstPin = new PinCode(pin);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on firstPin having been set from the arguments or the saved state.
        outState.putString("extra_entered_first_pin_code", firstPin.getPin());
    }

    @Override
    public void onPinEntered(PinCode pin) {
        // PinCode.equals decides the match; the first PIN is handed to the mismatch screen so it
        // is not lost.
        if (firstPin.equals(pin)) {
            confirmPin(pin);
        } else {
            showFragment(PinMismatchFragment.newInstance(firstPin));
        }
    }

    private void confirmPin(PinCode pin) {
        runAccessEvent(new SavePinEvent(this, pin));
        showProgress(true);
    }

    private void onPinSaved() {
        showProgress(false);
        // Called only from SavePinEvent.onComplete, so acceptance waits for the save to finish.
        super.onPinAccepted();
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_CONFIRM_FRAGMENT";
    }

    static class SavePinEvent extends FragmentAccessEvent<PinConfirmFragment> {

        private static final long serialVersionUID = 343423575267236653L;

        private final PinCode mPin;

        protected SavePinEvent(PinConfirmFragment fragment, PinCode pin) {
            super(fragment);
            mPin = pin;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().savePin(mPin, this);
        }

        @Override
        public void onComplete(PinConfirmFragment fragment, CommandResult result) {
            // onPinSaved runs whatever the result holds, hiding the progress and accepting the
            // PIN.
            fragment.onPinSaved();
        }
    }
}
