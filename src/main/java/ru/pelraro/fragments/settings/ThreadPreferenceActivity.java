/*
 * Keeps a threads flag for each account in the default shared preferences, under
 * "threads_enabled_" plus the login, and lists one check box for each account that supports
 * threads. A tap does not write the flag: onPreferenceChange sends the value through the data
 * manager and rejects the change, so the box moves only when the stored key changes and
 * onSharedPreferenceChanged copies the value in. A flag that was never stored reads as on.
 * ThreadsPreferenceChangeListener turns changes to these keys into logins for other code.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

/**
 * The threads setting, kept per account in the default preferences: whether the account shows
 * its mail as threads, and when that was last changed. The screen lists the accounts that have
 * threads; a change is saved on the server first and then here.
 */
public class ThreadPreferenceActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * The login follows this prefix in the key, so dropping the prefix's length from a key gives
     * back the login.
     */
    private static final String PREF_THREADS_ENABLED = "threads_enabled_";
    private static final String PREF_THREADS_TIME = "threads_time_";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.threads_setting);
    }

    /**
     * Accounts without threads get no category. The box shows the stored value and asks the
     * server for its own, which is stored in turn.
     */
    @Override
    protected void addAccountPreference(PreferenceScreen screen, MailboxProfile profile, int index) {
        CommonDataManager dataManager = CommonDataManager.from(this);
        if (!dataManager.isFeatureSupported(profile.getLogin(), MailFeature.THREADS)) {
            return;
        }
        PreferenceCategory category = new PreferenceCategory(this);
        // The count is zero only for the first supported account, because unsupported accounts
        // return above without adding anything.
        if (screen.getPreferenceCount() == 0) {
            category.setLayoutResource(R.layout.pref_category_without_top);
        }
        category.setTitle(profile.getLogin());
        screen.addPreference(category);
        CheckBoxPreference threadsPreference = new CheckBoxPreference(this);
        threadsPreference.setKey(getEnabledPrefKey(profile));
        // written only by the save, after the server took the value
        threadsPreference.setPersistent(false);
        threadsPreference.setChecked(isThreadsEnabled(this, profile));
        threadsPreference.setOnPreferenceChangeListener(this);
        threadsPreference.setTitle(getString(R.string.threads_setting));
        category.addPreference(threadsPreference);
        dataManager.requestThreadsSettingSync(new BaseMailboxContext(profile));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The key is the prefix plus the login. For "threads_enabled_user", dropping the 16 prefix
        // characters leaves "user".
        String login = preference.getKey().substring(PREF_THREADS_ENABLED.length());
        // The cast relies on the new value being a Boolean, which a CheckBoxPreference gives.
        getDataManager().setThreadsEnable(login, (Boolean) newValue, null);
        // the box follows the stored value once it is saved
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Preference preference = findPreference(key);
        // Any check box whose key changed is set from storage. A missing value reads as on, the
        // same default isThreadsEnabled uses.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(sharedPreferences.getBoolean(key, true));
        }
    }

    public static String getEnabledPrefKey(MailboxProfile profile) {
        return PREF_THREADS_ENABLED + profile.getLogin();
    }

    public static String getTimePrefKey(String login) {
        return PREF_THREADS_TIME + login;
    }

    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        // Off when there is no profile or the account lacks the threads feature, whatever is
        // stored. Otherwise the stored flag decides, and it is on when never set.
        return profile != null && CommonDataManager.from(context).isFeatureSupported(profile.getLogin(), MailFeature.THREADS)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getEnabledPrefKey(profile), true);
    }

    /**
     * Whether the sync of this account loads threads.
     */
    public static boolean shouldSyncThreads(Context context, MailboxProfile profile) {
        return isThreadsEnabled(context, profile);
    }

    /**
     * Turns threads on for the current account, on the server and then here.
     */
    public static void enableThreads(Context context) {
        // With no current account, nothing is sent.
        MailboxProfile profile = CommonDataManager.from(context).getMailboxContext().getProfile();
        if (profile != null) {
            CommonDataManager.from(context).setThreadsEnable(profile.getLogin(), true, null);
        }
    }

    /**
     * Tells which account's threads setting changed.
     */
    public abstract static class ThreadsPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key is checked for null before the prefix test. Keys under "threads_time_" do
            // not match this prefix, so time changes are not reported. For example,
            // "threads_enabled_user" calls onThreadsPreferenceChanged("user").
            if (key != null && key.startsWith(PREF_THREADS_ENABLED)) {
                onThreadsPreferenceChanged(key.substring(PREF_THREADS_ENABLED.length()));
            }
        }

        protected abstract void onThreadsPreferenceChanged(String login);
    }
}
