/*
 * First step of setting a PIN: prompts for a new PIN of length 4 and passes the entry, unchecked,
 * to PinConfirmFragment for re-entry.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.fragments.settings.pin.PinCode;

import tormail.mail.ru.R;

public class PinSetFragment extends BasePinFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setTitle(R.string.enter_new_pin);
        setPinLength(4);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        showFragment(PinConfirmFragment.newInstance(pin));
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_FRAGMENT";
    }

}
