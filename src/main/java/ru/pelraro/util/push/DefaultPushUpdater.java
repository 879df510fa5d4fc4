/*
 * Runs on each update. It asks the transport whether the push service is available, and if so
 * registers or unregisters according to the push setting. Otherwise it may show the recovery
 * notification, and either way it records the outcome in the history flag.
 */
package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Registers the transport while push is on in the settings and the push service is available,
 * and unregisters it when push is turned off. When the service is unavailable but the user can
 * make it available, the recovery notification is shown once per change to unavailable.
 */
public class DefaultPushUpdater implements PushUpdater {

    private static final String KEY_AVAILABILITY = "push_service_available";

    private final Context mContext;
    private final PushMessagesTransport mTransport;
    private final PushHistory mHistory;

    public DefaultPushUpdater(Context context, PushMessagesTransport transport) {
        // The application context is kept rather than the caller's context.
        mContext = context.getApplicationContext();
        mTransport = transport;
        mHistory = new SingleFlagHistory(mContext, KEY_AVAILABILITY);
    }

    @Override
    public void update() {
        PushMessagesTransport.AvailabilityCheckResult availability = mTransport.getAvailability();
        if (availability.isAvailable()) {
            mHistory.storeCurrentState(true);
            if (BaseSettingsActivity.isPushEnabled(mContext)) {
                mTransport.register();
            } else {
                mTransport.unregister();
            }
        } else {
            // The history is read before false is stored. For the sequence available, unavailable,
            // unavailable, available, unavailable, the notification shows at the first and last
            // unavailable only. It also shows at the very first check, when no record exists.
            if (availability.isUserRecoverable() && (!mHistory.hasRecord() || mHistory.wasAvailableLastTime())) {
                availability.showUserRecoveryNotification(mContext);
            }
            mHistory.storeCurrentState(false);
        }
    }

    /**
     * Remembers whether the push service was available the last time it was checked.
     */
    public interface PushHistory {
        boolean hasRecord();

        boolean wasAvailableLastTime();

        void storeCurrentState(boolean availability);
    }
}
