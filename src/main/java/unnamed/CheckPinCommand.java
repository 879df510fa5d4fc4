/*
 * Checks a PIN code: executing the command asks the PinManager about the code given as its
 * parameter and returns the resulting status.
 */
package unnamed;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;

public class CheckPinCommand extends CommandResult<PinCode, CheckPinStatus> {

    private PinManager pinManager;

    public CheckPinCommand(PinManager pinManager, PinCode pinCode) {
        super(pinCode);
        this.pinManager = pinManager;
    }

    @Override
    protected CheckPinStatus onExecute() {
        return checkPinStatus();
    }


    protected CheckPinStatus checkPinStatus() {
        return pinManager.checkPin(getParams());
    }
}
