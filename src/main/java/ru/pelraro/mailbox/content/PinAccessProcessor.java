/*
 * Coordinates a PIN prompt on a host screen: denied-access callbacks are queued and one PIN
 * activity is started while the host is on top. Its result code retries access, wipes the PIN and
 * returns to the start screen, or cancels and clears the task.
 */
package ru.pelraro.mailbox.content;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;

import unnamed.PinStorage;

public class PinAccessProcessor extends AccessProcessor<PinAccessProcessor.Host> {

    public interface Host {
        void startPinActivity();

        void clearTask();

        void resetToStartScreen();

        boolean isActivityOnTop();

        Context getContext();

        PinStorage getPinStorage();
    }

    private static final long serialVersionUID = 749858828080155916L;
    private boolean mWaitingPin;

    public void onPinAccessDenied(AccessCallBack accessCallBack) {
        addAccessCallback(accessCallBack);
        // A pending prompt absorbs repeated denials, which wait for the same result.
        if (!mWaitingPin) {
            boolean stateGoodEnoughForProblemResolve = isStateGoodEnoughForProblemResolve();
            if (stateGoodEnoughForProblemResolve) {
                mWaitingPin = true;
                getHost().startPinActivity();
            } else {
                retryAccess();
            }
        }
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityOnTop();
    }

    public void onPinActivityResult(int resultCode) {
        mWaitingPin = false;
        if (resultCode == Activity.RESULT_OK) {
            retryAccess();
        } else if (resultCode == 7629) {
            // pin reset requested
            cancelAccess();
            // After the callbacks are cancelled, both the protection setting and the host's PIN
            // storage are cleared before the host returns to its start screen.
            ProtectionSettingsActivity.resetPin(getHost().getContext());
            getHost().getPinStorage().clearPin();
            getHost().resetToStartScreen();
        } else {
            // Any other result code, including cancellation, cancels access and clears the host's
            // task.
            cancelAccess();
            getHost().clearTask();
        }
    }

}
