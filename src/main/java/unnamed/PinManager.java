/*
 * Contract for checking an entered pin, answering with a CheckPinStatus rather than a plain
 * boolean.
 */
package unnamed;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;

/**
 * Checks an entered pin against the stored one.
 */
public interface PinManager {
    CheckPinStatus checkPin(PinCode pinCode);
}
