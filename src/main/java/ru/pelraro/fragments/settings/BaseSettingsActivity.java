/*
 * Serves two roles. As an activity, it keeps list summaries current while the screen is in front
 * and tells its registered destroy listeners when the screen goes away. As a set of static getters
 * and setters, it is where other code reads and writes app settings. Almost every value lives in
 * the default shared preferences under a fixed key, with a default from resources or a constant
 * when the key is absent; some values are plain constants, and the thread and PIN values come from
 * ThreadPreferenceActivity and ProtectionSettingsActivity. Writes use apply(), and several getters
 * are aliases of others.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SendSettingsService;

import tormail.mail.ru.R;

import unnamed.ActivityDestroyListenerRegistry;

/**
 * Base of the settings screens, and the one place the app reads its settings from: every value is
 * kept in the default shared preferences under the key of its preference.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseSettingsActivity")
public abstract class BaseSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityDestroyListenerRegistry {

    /**
     * Stored by name under prefs_key_prefetch_attach and parsed back with valueOf, so renaming a
     * constant breaks values already saved.
     */
    public enum PrefetchAttach {
        ALWAYS, WIFI, NEVER
    }

    public enum PushDisturbMode {
        SILENT, DONT_SHOW
    }

    private static final long SPLASH_DELAY = 1500L;
    /**
     * Four seconds, returned both as the undo window and as the snackbar duration, so a snackbar
     * with an undo action stays up exactly as long as undo is allowed.
     */
    private static final long UNDO_TIMEOUT = 4000L;
    private static final long DB_SHRINK_DELAY = 500L;
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private static final long RATE_DIALOG_PERIOD = 7L * 24 * 60 * 60 * 1000;
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long CONFIGURATION_UPDATE_PERIOD = 24L * 60 * 60 * 1000;

    /**
     * Filled by addActivityDestroyListener, then called once and emptied in onDestroy.
     */
    private final List<PreferenceManager.OnActivityDestroyListener> mDestroyListeners =
            new ArrayList<PreferenceManager.OnActivityDestroyListener>();

    /**
     * Every getter and setter here uses this one file, the default shared preferences, which is
     * also the file the framework preference screens bind their keys to.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front, so summaries follow changes made on it;
        // onPause undoes this.
        prefs(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no change is delivered once pausing has begun; this
        // must mirror the registration in onResume.
        prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Preferences with an open dialog (TimePreference) close it here.
     */
    @Override
    protected void onDestroy() {
        // A copy, as a listener may remove itself while it is told.
        for (PreferenceManager.OnActivityDestroyListener listener
                : new ArrayList<PreferenceManager.OnActivityDestroyListener>(mDestroyListeners)) {
            listener.onActivityDestroy();
        }
        // Emptied so the list holds no listener, and through them no preference, once the activity
        // is gone.
        mDestroyListeners.clear();
        super.onDestroy();
    }

    @Override
    public void addActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener) {
        mDestroyListeners.add(listener);
    }

    @Override
    public void removeActivityDestroyListener(PreferenceManager.OnActivityDestroyListener listener) {
        mDestroyListeners.remove(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key not shown on this screen, and instanceof is false
        // for null, so changes to other settings are ignored.
        Preference preference = findPreference(key);
        // This is the framework ListPreference, so the package's own ListPreference subclasses
        // match it too.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    // Set-up hooks of the settings screens

    protected void initBaseScreen() {
        setRequestedOrientation(getScreenOrientation(this));
    }

    /**
     * Every list preference shows its current entry as its summary.
     */
    protected void initBaseSummaries() {
        // The adapter's count is read again on every pass. Only ListPreference items get a
        // summary; the others keep theirs.
        for (int i = 0; i < getPreferenceScreen().getRootAdapter().getCount(); i++) {
            Object item = getPreferenceScreen().getRootAdapter().getItem(i);
            if (item instanceof ListPreference) {
                ((ListPreference) item).setSummary(((ListPreference) item).getEntry());
            }
        }
    }

    /**
     * Empty hooks: a subclass overrides the ones its screen needs, and the others do nothing.
     */
    protected void initBaseCategories() {
    }

    protected void setupBasePreferences() {
    }

    protected void setupAddressBookFallback() {
    }

    protected void setupBaseListeners() {
    }

    protected CommonDataManager getDataManager() {
        // The cast holds only while the application object is a MailApplication, and throws
        // ClassCastException otherwise.
        return ((MailApplication) getApplicationContext()).getDataManager();
    }

    protected void showNoNetworkMessage(BaseSettingsActivity activity) {
        // The snackbar goes on the content view of the activity passed in, which need not be this
        // one.
        Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                R.string.no_network_connection, Snackbar.LENGTH_LONG).show();
    }

    protected String getPushSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.settings_state_on : R.string.settings_state_off);
    }

    protected String getFilterStateSummary(boolean enabled, Context context) {
        // Same on and off strings as getPushSummary.
        return context.getString(enabled ? R.string.settings_state_on : R.string.settings_state_off);
    }

    protected boolean getSaveSentDefault(Context context, String login) {
        // Ignores both arguments and always returns true.
        return true;
    }

    protected long getDbShrinkDelay(Context context) {
        return DB_SHRINK_DELAY;
    }

    protected Boolean isDebugModeEnabled(Context context) {
        // Same key that ClearDebugModeNotificationReceiver sets to false; getBoolean gives false
        // when the key is absent, so the boxed result is never null.
        return prefs(context).getBoolean("key_pref_log_debug_mode", false);
    }

    protected String getFileLogHost(Context context) {
        // Falls back to the default host from resources when nothing is stored.
        return prefs(context).getString("prefs_key_file_log_host", context.getString(R.string.logdebugmode_default_host));
    }

    protected static String getLogStoragePath(Context context) {
        // getExternalFilesDir returns null while shared storage is unavailable, so the internal
        // files dir becomes the default; a path stored under prefs_key_file_log_directory wins
        // over both.
        File dir = context.getExternalFilesDir(null);
        return prefs(context).getString("prefs_key_file_log_directory", (dir != null ? dir : context.getFilesDir()).getAbsolutePath());
    }

    protected String getFileLogDirectory(Context context) throws IOException {
        File file = new File(getLogDirectory(context));
        // mkdirs runs only when the directory is absent. A false result means it could not be
        // made, and that becomes an IOException instead of a path that does not exist.
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("Cannot create " + file);
        }
        // The canonical form resolves links and relative parts, and can itself throw IOException.
        return file.getCanonicalPath();
    }

    // Values read by the rest of the app

    public static String getLogDirectory(Context context) {
        return getLogStoragePath(context);
    }

    /**
     * The screens follow the device; no setting fixes their orientation.
     */
    public static int getScreenOrientation(Context context) {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static long getSplashDelay(Context context) {
        return SPLASH_DELAY;
    }

    public static long getUndoTimeout(Context context) {
        return UNDO_TIMEOUT;
    }

    public static long getSnackbarDuration(Context context) {
        return UNDO_TIMEOUT;
    }

    public static float getImageScale(Context context) {
        // Display density, for example 1.0 at 160 dpi and 2.0 at 320 dpi.
        return context.getResources().getDisplayMetrics().density;
    }

    public static long getRateDialogPeriod(Context context) {
        return RATE_DIALOG_PERIOD;
    }

    public static int getLaunchCount(Context context) {
        // Stored as a long and narrowed to int, so a count above Integer.MAX_VALUE would wrap; 0
        // when never set.
        return (int) prefs(context).getLong("launch_count", 0L);
    }

    public static long getLastConfigurationUpdateTime(Context context) {
        // 0 when never set.
        return prefs(context).getLong("last_configuration_update_time", 0L);
    }

    public static void setLastConfigurationUpdateTime(Context context, long time) {
        prefs(context).edit().putLong("last_configuration_update_time", time).apply();
    }

    public static void setConfigTimestamp(Context context, long timestamp) {
        prefs(context).edit().putLong("config_timestamp", timestamp).apply();
    }

    public static boolean isPushEnabled(Context context) {
        // The default comes from resources when the key has never been written.
        return prefs(context).getBoolean("push", context.getResources().getBoolean(R.bool.push_preference_default));
    }

    public static boolean isSyncEnabled(Context context) {
        return prefs(context).getBoolean("addressbook_sync", context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
    }

    public static boolean isAvatarsEnabled(Context context) {
        return prefs(context).getBoolean("prefs_key_appearance_avatar", context.getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value));
    }

    public static boolean isLargeAvatars(Context context) {
        // Follows the avatar switch; no separate setting for large avatars is read.
        return isAvatarsEnabled(context);
    }

    public static boolean isSnippetsEnabled(Context context) {
        return prefs(context).getBoolean("prefs_key_appearance_snippets", true);
    }

    public static boolean isAdsEnabled(Context context) {
        // The inverse of readAdsHidden, whose default of false means ads are on until the flag is
        // set.
        return !readAdsHidden(context);
    }

    public static boolean isAdvertisingEnabled(Context context) {
        return isAdsEnabled(context);
    }

    public static boolean readAdsHidden(Context context) {
        return prefs(context).getBoolean("dont_use_this_password_jgeVjtimgjvjxm", false);
    }

    public static boolean arePlatesEnabled(Context context) {
        return prefs(context).getBoolean("prefs_key_plates_enabled", true);
    }

    public static boolean c(Context context) {
        // Same value as arePlatesEnabled.
        return arePlatesEnabled(context);
    }

    public static boolean isAddContactFooterForced(Context context) {
        return prefs(context).getBoolean("prefs_key_add_contact_footer_forced", false);
    }

    public static boolean isFacebookPlateDone(Context context) {
        return prefs(context).getBoolean("facebook_like_result", false);
    }

    public static void setFacebookLikeResult(Context context, boolean result) {
        prefs(context).edit().putBoolean("facebook_like_result", result).apply();
    }

    public static boolean isGooglePlateDone(Context context) {
        return prefs(context).getBoolean("plus_one_result", false);
    }

    public static void setPlusOneResult(Context context, boolean result) {
        prefs(context).edit().putBoolean("plus_one_result", result).apply();
    }

    public static boolean isSettingsPlateDone(Context context) {
        return prefs(context).getBoolean("settings_plate_done", false);
    }

    public static boolean isThreadsMode(Context context) {
        // Reads the profile of the current mailbox context, so the answer belongs to the account
        // in use; the three methods below only call this one.
        return ThreadPreferenceActivity.isThreadsEnabled(context, CommonDataManager.from(context).getMailboxContext().getProfile());
    }

    public static boolean isThreadsEnabled(Context context) {
        return isThreadsMode(context);
    }

    public static boolean isThreadModeEnabled(Context context) {
        return isThreadsMode(context);
    }

    public static boolean isThreadsOn(Context context) {
        return isThreadsMode(context);
    }

    public static PrefetchAttach getPrefetchAttach(Context context) {
        // NEVER when nothing is stored; valueOf throws IllegalArgumentException if the stored name
        // matches no constant.
        return PrefetchAttach.valueOf(prefs(context).getString("prefs_key_prefetch_attach", PrefetchAttach.NEVER.name()));
    }

    public static int getLocalPushesFetchPeriodSeconds(Context context) {
        String period = prefs(context).getString("ru.pelraro.key_pref_push_poll_time_override", "");
        // Empty or unset gives 0. Any other text must be a decimal integer or Integer.parseInt
        // throws NumberFormatException; for example "60" gives 60.
        return TextUtils.isEmpty(period) ? 0 : Integer.parseInt(period);
    }

    public static boolean isArchiveEnabled(Context context) {
        return prefs(context).getBoolean("prefs_key_archive", false);
    }

    public static boolean isPinProtectionEnabled(Context context) {
        return ProtectionSettingsActivity.isPinEnabled(context);
    }

    public static long getLastUnlockTime(Context context) {
        return ProtectionSettingsActivity.getLastEnteredTime(context);
    }

    public static void resetPin(Context context) {
        // Both switches go off through one editor and one apply, so they change together.
        prefs(context).edit().putBoolean("app_protection_pin_enable", false)
                .putBoolean("app_protection_fingerprint_enable", false).apply();
        // The last entered time kept by ProtectionSettingsActivity is reset as well.
        ProtectionSettingsActivity.resetLastEnteredTime(context);
    }

    public static boolean isDontDisturbEnabled(Context context) {
        return prefs(context).getBoolean("push_dont_disturb", false);
    }

    /**
     * Today's start of the quiet hours, in milliseconds.
     */
    public static long getSilentStartTime(Context context) {
        // Stored in the form made by TimePreference.encodeTime(hour, minute); 22:00 by default.
        return toTodayMillis(prefs(context).getLong("push_border_from", TimePreference.encodeTime(22, 0)));
    }

    /**
     * Today's end of the quiet hours, in milliseconds.
     */
    public static long getSilentEndTime(Context context) {
        // Defaults to 9:00, earlier in the day than the default start, so with the defaults the
        // end is less than the start and the quiet window spans midnight.
        return toTodayMillis(prefs(context).getLong("push_border_to", TimePreference.encodeTime(9, 0)));
    }

    private static long toTodayMillis(long encodedTime) {
        // Uses today's date in the default time zone, and only the hour and minute come from the
        // stored value: 22:00 becomes today at 22:00:00.000. Seconds and milliseconds are zeroed
        // so the result does not depend on the moment of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TimePreference.decodeHour(encodedTime));
        calendar.set(Calendar.MINUTE, TimePreference.decodeMinute(encodedTime));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void initDefaults(Context context) {
        // With readAgain false, the XML defaults are applied only once and never overwrite values
        // already set.
        PreferenceManager.setDefaultValues(context, R.xml.preference, false);
    }

    public static void setDefaultsInitialized(Context context, boolean initialized) {
        prefs(context).edit().putBoolean("defaults_initialized", initialized).apply();
    }

    /**
     * Removes the settings that were kept for the given account.
     */
    public static void clearAccountSettings(Context context, String login) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Keys are matched by suffix: for login x1, a key push_x1 is removed and push_x2 is kept.
        // getAll returns a snapshot, so removing through the editor does not disturb the loop.
        for (String key : preferences.getAll().keySet()) {
            if (key.endsWith("_" + login)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Sends the push settings of every account to the server.
     */
    public static void updatePushSettings(Context context) {
        // One service call sends the settings of every account, whichever setting changed; the two
        // methods below only call this one.
        context.startService(new Intent(context, SendSettingsService.class).setAction("send_all_accounts_settings"));
    }

    public static void updateNotificationSettings(Context context) {
        updatePushSettings(context);
    }

    public static void updateSoundSettings(Context context) {
        updatePushSettings(context);
    }
}
