/*
 * PIN prompt shown after a wrong entry, in error mode, carrying the count of failed attempts so
 * far. Each new wrong PIN raises the count and opens a fresh error screen with it, until the
 * fourth failure resets the overflow timer and shows the overflow screen. A valid PIN resets the
 * last-entered time and accepts, and a check error goes to onCheckFailed.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.fragments.settings.pin.ValidatePinOverflowErrorFragment;

import tormail.mail.ru.R;

public class PinErrorFragment extends BasePinFragment {

    private int failedAttempts;


    protected static BasePinFragment newInstance(int enterCount) {
        BasePinFragment fragment = new PinErrorFragment();
        Bundle args = new Bundle();
        args.putInt("extra_enter_count", enterCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            failedAttempts = getArguments().getInt("extra_enter_count");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setErrorTitle(R.string.error_incorrect_pin);
        getPinView().setErrorMode(true);
        if (savedInstanceState != null) {
            // Saved state overrides the count read from the arguments in onCreate.
            failedAttempts = savedInstanceState.getInt("extra_enter_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_enter_count", failedAttempts);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin(pin);
    }

    @Override
    protected void onPinChecked(CheckPinStatus status) {
        super.onPinChecked(status);
        if (status.equals(CheckPinStatus.VALID)) {
            ProtectionSettingsActivity.resetLastEnteredTime(getContext());
            onPinAccepted();
        } else if (status.equals(CheckPinStatus.ERROR)) {
            onCheckFailed();
        } else {
            failedAttempts++;
            // Exact comparison: arriving with 3, one more wrong PIN makes 4 and opens the overflow
            // screen; arriving with 1 gives 2 and another error screen.
            if (failedAttempts == 4) {
                ValidatePinOverflowErrorFragment.resetTimer(getContext(), getPrefsName());
                showFragment(ValidatePinOverflowErrorFragment.newInstance());
            } else {
                showFragment(PinErrorFragments.create(getContext(), failedAttempts));
            }
        }
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_FRAGMENT";
    }

}
