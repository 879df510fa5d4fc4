/*
 * Access check that throws PinAccessException when PIN protection is enabled and the last unlock
 * falls outside the configured timeout window.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.SystemClock;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PinAccess")
public class PinAccess extends ContextualAccess {

    public static class PinAccessException extends AccessibilityException {

        private static final long serialVersionUID = 7382991207582821361L;

        public PinAccessException() {
            super();
        }

        public PinAccessException(String message) {
            super(message);
        }

        public PinAccessException(Throwable e) {
            super(e);
        }

        public PinAccessException(String message, Throwable e) {
            super(message, e);
        }

    }

    private final Context mContext;

    public PinAccess(Context context) {
        super(null);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void checkAccess() throws PinAccessException {
        if (!isPinValid()) {
            throw new PinAccessException();
        }
    }

    private boolean isPinValid() {
        // Passes whenever protection is off, so the timestamp logic matters only with protection
        // on.
        return !ProtectionSettingsActivity.isPinProtectionEnabled(mContext) || !needCheckPin();
    }

    boolean needCheckPin() {
        boolean needCheck;
        ProtectionSettingsActivity.PinExpiredTimeout pinExpiredTimeout = ProtectionSettingsActivity.getPinExpiredTimeout(getContext());
        long lastUnlockTime = ProtectionSettingsActivity.getLastUnlockTime(getContext());
        // A stored unlock time of -1 skips the check.
        if (lastUnlockTime == -1) {
            needCheck = false;
        } else if (pinExpiredTimeout != ProtectionSettingsActivity.PinExpiredTimeout.IMMEDIATELY &&
                SystemClock.elapsedRealtime() >= lastUnlockTime &&
                SystemClock.elapsedRealtime() <= lastUnlockTime + pinExpiredTimeout.getTimeout()) {
            // No check while elapsedRealtime lies within [lastUnlock, lastUnlock + timeout]: with
            // lastUnlock 10000 and a timeout of 60000, a clock of 50000 passes but 80000 needs the
            // PIN. A clock below lastUnlock, as after a reboot resets elapsed time, or the
            // IMMEDIATELY timeout falls through to the check.
            needCheck = false;
        } else {
            needCheck = true;
        }
        return needCheck;
    }

}
