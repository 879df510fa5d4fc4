/*
 * Writes the unread count onto the launcher icon through the badge helper. update respects the
 * user's setting, clear does not, and launchers without badge support are tolerated silently.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadgeException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the unread counter on the launcher icon in step with the unread mail, while the
 * "enable_counter_on_app_icon" setting is on.
 */
@LogConfig(logLevel = Level.D, logTag = "BadgeManager")
public final class BadgeManager {

    private static final Log LOG = Log.getLog(BadgeManager.class);
    private static final String PREF_BADGE_ENABLED = "enable_counter_on_app_icon";

    private BadgeManager() {
    }

    public static void update(Context context, int unreadCount) {
        // The setting defaults to true, so the badge shows until the user turns it off.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_BADGE_ENABLED, true)) {
            applyCount(context, unreadCount);
        }
    }

    public static void clear(Context context) {
        // Clears regardless of the setting, so the badge can still be removed after the counter
        // has been turned off.
        applyCount(context, 0);
    }

    private static void applyCount(Context context, int count) {
        try {
            ShortcutBadgeHelper.applyCount(context, count);
        } catch (ShortcutBadgeException e) {
            // A launcher without badge support is logged at debug level and swallowed, so callers
            // never see the exception.
            LOG.d("badge not supported: " + e.getMessage());
        }
    }
}
