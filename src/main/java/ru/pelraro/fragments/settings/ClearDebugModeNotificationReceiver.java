/*
 * Reacts to the two broadcasts from the debug-mode notification. One switches debug logging off in
 * both the saved setting and the running logger, then removes the notification. The other only
 * removes the notification. Any other action does nothing.
 */
package ru.pelraro.fragments.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.DebugModeNotifier;

/**
 * Answers the debug-mode notification: its "disable" action turns the debug mode off, its tap only
 * removes the notification.
 */
@LogConfig(logLevel = Level.D, logTag = "ClearDebugModeNotificationReceiver")
public class ClearDebugModeNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_DISABLE_DEBUG_MODE =
            "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.disable_debug_mode_action";
    public static final String ACTION_CLEAR_NOTIFICATION =
            "ru.pelraro.fragments.settings.cleardebugmodenotificationreceiver.clear_notification_action";

    /**
     * Must equal the key BaseSettingsActivity.isDebugModeEnabled reads, or switching off here
     * would not reach it.
     */
    private static final String KEY_PREF_LOG_DEBUG_MODE = "key_pref_log_debug_mode";

    private static final Log LOG = Log.getLog(ClearDebugModeNotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOG.d("onReceive " + action);
        if (ACTION_DISABLE_DEBUG_MODE.equals(action)) {
            // Saving false alone would leave the running logger in debug mode.
            // enableDebugMode(false) covers this process, and the stored value covers later reads.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(KEY_PREF_LOG_DEBUG_MODE, false)
                    .apply();
            Log.enableDebugMode(false);
            new DebugModeNotifier(context).cancelNotification();
        } else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {
            new DebugModeNotifier(context).cancelNotification();
        }
    }
}
