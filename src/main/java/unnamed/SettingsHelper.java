/*
 * Gives mail commands fixed paging and cache numbers, and fetches the current app configuration
 * through the service locator. Each instance keeps only the application context.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.content.Configuration;

/**
 * The loading settings the mail commands read: how many messages a page holds, how many loaded
 * mail contents wait in the cache, and the app configuration.
 */
public class SettingsHelper {

    /**
     * Messages in one page of a list, as the message list shows them.
     */
    private static final int PAGE_SIZE = 60;
    /**
     * No limit of its own: the cache controller then uses its default.
     */
    private static final int CACHE_LIMIT_DEFAULT = 0;

    private final Context mContext;

    private SettingsHelper(Context context) {
        // The application context is kept so that a helper made from an activity does not hold on
        // to that activity.
        mContext = context.getApplicationContext();
    }

    public static SettingsHelper from(Context context) {
        return new SettingsHelper(context);
    }

    /**
     * Same as from: each call builds a new helper, and nothing is shared between them.
     */
    public static SettingsHelper getInstance(Context context) {
        return from(context);
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    /**
     * The number of messages loaded at a time.
     */
    public int getSettings() {
        return PAGE_SIZE;
    }

    public int getCacheLimit() {
        return CACHE_LIMIT_DEFAULT;
    }

    /**
     * Looks the ConfigurationManager up on every call, so each call reads what the manager holds
     * at that moment.
     */
    public Configuration getConfiguration() {
        return Locator.from(mContext).locate(ConfigurationManager.class).getConfiguration();
    }
}
