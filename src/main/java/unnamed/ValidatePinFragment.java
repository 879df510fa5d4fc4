package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;

/**
 * The first PIN prompt. A wrong PIN moves to the error screens with one failed attempt counted.
 */
public class ValidatePinFragment extends BasePinFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setDefaultTitle();
        getPinView().setErrorMode(false);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin(pin);
    }

    @Override
    protected void onPinChecked(CheckPinStatus status) {
        super.onPinChecked(status);
        if (status.equals(CheckPinStatus.VALID)) {
            // A valid PIN resets the last-entered time before the screen is accepted.
            ProtectionSettingsActivity.resetLastEnteredTime(getContext());
            onPinAccepted();
        } else if (status.equals(CheckPinStatus.ERROR)) {
            // ERROR is a failed check, not a wrong PIN, so the error screens are not shown.
            onCheckFailed();
        } else {
            // This wrong entry is the first failure; PinErrorFragment counts the next ones.
            showFragment(PinErrorFragments.create(getContext(), 1));
        }
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_FRAGMENT";
    }

}
