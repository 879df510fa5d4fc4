/*
 * Static wrapper over ShortcutBadger that checks whether the launcher can show a count and sets
 * that count, passing the library's exception up to the caller.
 */
package unnamed;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The unread counter on the launcher icon, where the launcher supports one.
 */
public class ShortcutBadgeHelper {

    private ShortcutBadgeHelper() {
    }

    public static boolean isBadgeCounterSupported(Context context) throws ShortcutBadgeException {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    /**
     * A count of 0 removes the badge.
     */
    public static void applyCount(Context context, int count) throws ShortcutBadgeException {
        // Uses the throwing variant, so callers learn when the count could not be applied.
        ShortcutBadger.applyCountOrThrow(context, count);
    }
}
