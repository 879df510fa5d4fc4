/*
 * Callback that receives the new pin whenever the user sets one.
 */
package unnamed;

import ru.pelraro.fragments.settings.pin.PinCode;

/**
 * Told when the user sets a new pin.
 */
public interface PinCallback {
    void onPinCodeChanged(PinCode pinCode);
}
