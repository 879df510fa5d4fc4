package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The threads setting, kept per account in the default preferences: whether the account shows
 * its mail as threads, and when that was last changed.
 */
public class ThreadPreferenceActivity extends BaseSettingsActivity {

    private static final String PREF_THREADS_ENABLED = "threads_enabled_";
    private static final String PREF_THREADS_TIME = "threads_time_";

    public static String getEnabledPrefKey(MailboxProfile profile) {
        return PREF_THREADS_ENABLED + profile.getLogin();
    }

    public static String getTimePrefKey(String login) {
        return PREF_THREADS_TIME + login;
    }

    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        return profile != null && CommonDataManager.from(context).isFeatureSupported(profile.getLogin(), MailFeature.THREADS)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getEnabledPrefKey(profile), true);
    }

    /**
     * Whether the sync of this account loads threads.
     */
    public static boolean isSyncDue(Context context, MailboxProfile profile) {
        return isThreadsEnabled(context, profile);
    }

    /**
     * Turns threads on for the current account.
     */
    public static void enableThreads(Context context) {
        MailboxProfile profile = CommonDataManager.from(context).getMailboxContext().getProfile();
        if (profile != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(getEnabledPrefKey(profile), true)
                    .putLong(getTimePrefKey(profile.getLogin()), System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Tells which account's threads setting changed.
     */
    public abstract static class ThreadsPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key != null && key.startsWith(PREF_THREADS_ENABLED)) {
                onThreadsPreferenceChanged(key.substring(PREF_THREADS_ENABLED.length()));
            }
        }

        protected abstract void onThreadsPreferenceChanged(String login);
    }
}
