/*
 * Shows the push notification settings screen and keeps its controls in sync with stored
 * preferences, badge support, push registration and the loaded push filters. onCreate loads the
 * preference XML, removes or wires the app-icon badge checkbox, attaches the filter screen intent,
 * and hooks the sound and analytics listeners. onResume refreshes summaries and enables the nested
 * "push" screen from the push state. Choosing a sound goes through SoundPreferenceListener, which
 * plays a preview and posts a MediaPlayerStopRunnable on the shared handler to stop it after ten
 * seconds, keeping one preview at a time in stopRunnable. Picking a custom sound file runs a
 * permission check, then the file browser, then file validation in onActivityResult.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.push.NotificationSound;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.PlaceholderStyles;
import unnamed.FileUtils;
import unnamed.NetworkUtils;
import unnamed.ShortcutBadgeHelper;

public class PushSettingsActivity extends PushBaseSettingsActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Shared by the "push_sound" preference and by onActivityResult, so a sound chosen from a file
     * gets the same preview and value handling as one chosen from the list.
     */
    private final SoundPreferenceListener soundListener = new SoundPreferenceListener();
    /**
     * Created at the end of onCreate and used to post the delayed preview stop; onDestroy also
     * reads it.
     */
    private Handler handler;
    /**
     * Stop task for the most recent preview player, or null before any preview; replacePreview
     * runs it before installing a newer one.
     */
    private MediaPlayerStopRunnable stopRunnable;
    /**
     * Set by onFiltersLoaded and read by updateFiltrationPreference, so it must be assigned before
     * that call.
     */
    private FilterAccessor filterAccessor;

    @Analytics
    @Override
    protected void onStart() {
        super.onStart();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The analytics event is skipped when this instance is a DetachedContext; the same guard
        // precedes every event in this class.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(this).logEvent("Settings_Notifications_View", params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preference);
        PreferenceScreen preferences = (PreferenceScreen) findPreference("push");

        // When the badge library reports no support or throws, the checkbox is removed from the
        // screen, which is why later lookups of "enable_counter_on_app_icon" are null-checked or
        // guarded by isBadgeSupported.
        if (isBadgeSupported(this)) {
            setupBadgeCounterListener();
        } else {
            removeBadgePreference(preferences);
        }

        // Filters are read synchronously from the editor's accessor here, so the filtration
        // summary and intent exist before the screen is shown.
        onFiltersLoaded(CommonDataManager.from(this).getPushFilterEditor().getAccessor());
        initPreferences();
        setupSoundPreferenceListener();
        setupClickListeners();

        handler = new Handler();
    }

    @Override
    protected PushFilterChangedObserver createFilterObserver() {
        return PushFilterChangedObserver.createGroupFiltersChangeObserver(getStateHelper());
    }

    @Override
    public void onFiltersLoaded(@NotNull FilterAccessor filterAccessor) {
        this.filterAccessor = filterAccessor;
        updateFiltrationPreference();
    }

    @Override
    public void onFiltersLoadingFailed() {
        Toast.makeText(this, R.string.error_loading_push_filters, Toast.LENGTH_SHORT).show();
    }

    public void removeBadgePreference(PreferenceScreen preferences) {
        final Preference setupBadgeCounter = findPreference("enable_counter_on_app_icon");
        preferences.removePreference(setupBadgeCounter);
    }

    private void setupBadgeCounterListener() {
        final CheckBoxPreference setupBadgeCounter = (CheckBoxPreference) findPreference("enable_counter_on_app_icon");
        setupBadgeCounter.setOnPreferenceChangeListener(this);
    }

    /**
     * Any ShortcutBadgeException from the support check counts as unsupported, so callers get
     * false instead of an exception.
     */
    public static boolean isBadgeSupported(Context context) {
        try {
            return ShortcutBadgeHelper.isBadgeCounterSupported(context);
        } catch (ShortcutBadgeException ignored) { /* ignored */ }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases any preview still playing, then drops its pending timeout so the
        // handler does not run it after the activity is gone.
        if (stopRunnable != null) {
            stopRunnable.run();
        }
        handler.removeCallbacks(stopRunnable);
    }

    protected void setupSoundPreferenceListener() {
        Preference pushSoundPref = findPreference("push_sound");
        pushSoundPref.setOnPreferenceChangeListener(soundListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateState();
        // The nested screen's enabled state follows the current push state each time the activity
        // returns to the foreground.
        setPushEnabled(isPushEnabled());
    }

    private void updateState() {
        updateDontDisturbSummary();
        // The do-not-disturb summary is refreshed every time, while the push screen is rebuilt
        // only when the base class reports an update is needed.
        if (isPushScreenUpdateRequired()) {
            Preference preference = findPreference("push");
            updatePushScreen(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the do-not-disturb keys and the privacy keys react; privacy changes re-render shown
        // notifications so subject or sender hiding applies to them as well.
        switch (key) {
            case "push_dont_disturb":
            case "push_border_from":
            case "push_border_to":
                updateDontDisturbSummary();
                break;
            case "push_privacy_subject":
            case "push_privacy_sender":
                ShowNotificationTask.refreshNotifications(this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //Если нет связи - отображаем ошибку и не меняем настройку
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Reverting the switch to its previous state leaves the setting unchanged; the same is
            // done when push is not registered.
            getPushSwitch().setChecked(!isChecked);
            showNoConnectionError(this);
        } else {
            if (!isPushRegistered()) {
                getPushSwitch().setChecked(!isChecked);
                showNotRegisteredError(getApplicationContext());
            } else {
                //Если этот переключатель на неактивен, то и все связанные с ним настройки тоже
                findPreference("push").setEnabled(isChecked);
                //Если выключаем пуши, то выключаем и отображение бейджей
                if (isBadgeSupported(this)) {
                    CheckBoxPreference badgePreference = (CheckBoxPreference) findPreference("enable_counter_on_app_icon");
                    boolean isBadgeChecked = badgePreference.isChecked();
                    // Badges stay shown only when push is being turned on and the badge checkbox
                    // is checked; for example, turning push off with the checkbox on applies a
                    // count of 0.
                    updateBadgeCount(isChecked && isBadgeChecked);
                }
                // The base handling runs only after both the connectivity and the registration
                // checks pass, and reportState follows it.
                super.onCheckedChanged(buttonView, isChecked);
                reportState(isChecked);
            }
        }
    }

    private void updateFiltrationPreference() {
        // The summary reflects whether filtering is enabled, and the intent passes the accessor
        // itself as the "filters" extra, so the filter screen opens with the filters already
        // loaded.
        Preference pref = getPreferenceScreen().findPreference("push_filtration_screen");
        pref.setSummary(getFiltrationSummary(filterAccessor.isEnabled(), this));

        Intent intent = new Intent(this, PushFilterSettingsActivity.class);
        intent.putExtra("filters", filterAccessor);

        pref.setIntent(intent);
    }

    private void updateDontDisturbSummary() {
        PreferenceScreen screen = (PreferenceScreen) findPreference("push");
        Preference donDisturbPref = findPreference("push_dont_disturb");
        donDisturbPref.setSummary(getDontDisturbSummary(getPreferenceScreen().getSharedPreferences(), this));
        ((BaseAdapter) screen.getRootAdapter()).notifyDataSetChanged();
    }

    private void setPushEnabled(boolean enabled) {
        Preference pushPref = findPreference("push");
        pushPref.setEnabled(enabled);
    }

    public void pickSoundFile() {
        // From API 23 storage access is a runtime permission: if PermissionAccess reports it
        // missing, a request is issued and onRequestPermissionsResult opens the browser after a
        // grant; on older versions it is granted at install, so the browser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            try {
                PermissionAccess access = new PermissionAccess(this, permissions);
                access.checkAccess();
                startSoundFileBrowser();

            } catch (PermissionAccess.PermissionException e) {
                //request permissions
                String[] shortPermissions = Permission.permissionsToNames(this, permissions);
                requestPermissions(shortPermissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
            }
        } else {
            startSoundFileBrowser();
        }
    }

    private void startSoundFileBrowser() {
        Intent intent = new Intent(this, MailFileBrowserActivity.class);
        // The browser allows files, not just folders, limits selection to one, and filters entries
        // with AudioFileFilter, which is serializable so it can travel in the intent.
        intent.putExtra("extra_only_folder", false);
        intent.putExtra("extra_file_filter", new AudioFileFilter());
        intent.putExtra("EXT_SELECTION_COUNT", 1);
        startActivityForResult(intent, RequestCode.GET_SOUND_FILE.id());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the badge checkbox is handled here; returning true lets the framework store the new
        // checked value.
        if (preference.getKey().equals("enable_counter_on_app_icon")) {
            updateBadgeCount((Boolean) newValue);
        }
        return true;
    }

    @Analytics
    public void updateBadgeCount(boolean newValue) {
        CommonDataManager dm = CommonDataManager.from(getApplicationContext());
        try {
            // With the counter enabled the badge shows the unread count across accounts, otherwise
            // 0 clears it; a badge failure is printed and the analytics event is still logged.
            int badgeCount = newValue ? dm.getAccountsUnreadCount() : 0;
            ShortcutBadgeHelper.applyCount(this, badgeCount);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Enable", String.valueOf(newValue));
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(this).logEvent("Settings_UnreadCounter_State", params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //проверяем разрешение
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSoundFileBrowser();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.GET_SOUND_FILE.id()) {
                // The browser returns selected paths under "EXT_FILE_SET"; with selection limited
                // to one, only the first is used.
                ArrayList<String> files = data.getStringArrayListExtra("EXT_FILE_SET");

                if (!files.isEmpty()) {
                    String filePath = files.get(0);
                    File file = new File(filePath);
                    NotificationSound sound = new NotificationSound();
                    // Checks run in order: file validity, size, then playability; the first
                    // failure shows its toast and stops, and the file becomes the notification
                    // sound only if setSoundFile succeeds.
                    if (!sound.verifySoundFile(file)) {
                        Toast.makeText(this, R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
                    } else if (!sound.verifySoundSize(file)) {
                        Toast.makeText(this,
                                String.format(getString(R.string.push_sound_unsupported_size),
                                        1),
                                Toast.LENGTH_SHORT).show();
                    } else if (!sound.verifyCanBePlayed(this, file)) {
                        Toast.makeText(this, R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
                    } else if (sound.setSoundFile(this, file)) {
                        NotificationSoundPreference pref =
                                (NotificationSoundPreference) findPreference("push_sound");
                        // The preference is switched to FILE and the change is routed through
                        // soundListener, so the new file is previewed and its value written like a
                        // list choice.
                        String fileValue = NotificationSound.Sound.FILE.toString();
                        pref.setValue(fileValue);
                        soundListener.onPreferenceChange(pref, fileValue);
                    }
                }
            }

        }
        // Super is called for every result, including cancelled ones and other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean isPrivacySubjectEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_subject", false);
    }

    public static boolean isPrivacySenderEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_sender", false);
    }

    public static void setPrivacySender(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_sender", isEnabled).apply();
    }

    public static void setPrivacySubject(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_subject", isEnabled).apply();
    }

    /**
     * A missing value defaults to SILENT; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    public static BaseSettingsActivity.PushDisturbMode getDisturbMode(Context context) {
        String valueS = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefs_key_push_disturb_mode", BaseSettingsActivity.PushDisturbMode.SILENT.toString());
        return BaseSettingsActivity.PushDisturbMode.valueOf(valueS);
    }

    private void setupClickListeners() {
        // Each click listener logs a "Notifications_Action" event with its own Action value and
        // returns false, so the preference's normal click handling still runs.
        findPreference("push_sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Sound"));
                if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                }
                return false;
            }
        });

        findPreference("push_vibration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Vibration"));
                if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                }
                return false;
            }
        });

        findPreference("push_filtration_screen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Filter"));
                if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                }
                return false;
            }
        });

        Preference pushPrivacySender = findPreference("push_privacy_sender");
        if (pushPrivacySender != null) {
            pushPrivacySender.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Analytics
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("Action", String.valueOf("PrivacySender"));
                    if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                    }
                    return false;
                }
            });
        }

        Preference pushPrivacySubject = findPreference("push_privacy_subject");
        if (pushPrivacySubject != null) {
            pushPrivacySubject.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Analytics
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("Action", String.valueOf("PrivacySubject"));
                    if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                    }
                    return false;
                }
            });
        }

        // The badge checkbox may be absent because onCreate removes it when badges are
        // unsupported, hence the null check.
        Preference enableCounter = findPreference("enable_counter_on_app_icon");
        if (enableCounter != null) {
            enableCounter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Analytics
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("Action", String.valueOf("BadgeCount"));
                    if (!((Object) PushSettingsActivity.this instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getInstance(PushSettingsActivity.this).logEvent("Notifications_Action", params);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Handles sound choice changes: previews the new sound and writes the resulting value to the
     * preference itself.
     */
    class SoundPreferenceListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Values are Sound constant names; FILE plays the stored custom file, and if it cannot
            // be played the default sound is previewed and stored instead, while EMPTY gets no
            // preview.
            NotificationSound.Sound sound = NotificationSound.Sound.valueOf((String) newValue);
            if (sound == NotificationSound.Sound.FILE) {
                NotificationSound defaultSound = new NotificationSound();
                if (!startPlayback(sound)) {
                    Toast.makeText(PushSettingsActivity.this, R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
                    sound = defaultSound.getDefaultSound(PushSettingsActivity.this);
                    playSound(sound);
                }
            } else if (sound != NotificationSound.Sound.EMPTY) {
                playSound(sound);
            }
            ((NotificationSoundPreference) findPreference("push_sound"))
                    .setValue(sound.toString());
            // Returning false keeps the framework from persisting newValue, since the value set
            // above may differ from it, for example the default sound after a FILE failure.
            return false;
        }

        private void playSound(NotificationSound.Sound sound) {
            try {
                MediaPlayer soundPlayer;
                // A player is first created from the first Sound constant's raw resource and
                // registered for the timed stop, then reset and loaded with the chosen sound's
                // resource on the ring stream; the stream type is set before prepare, as
                // MediaPlayer requires, and an IOException leaves no preview.
                soundPlayer = MediaPlayer.create(PushSettingsActivity.this,
                        NotificationSound.Sound.values()[0].getRawId());
                replacePreview(soundPlayer);
                Resources res = getResources();
                soundPlayer.reset();
                AssetFileDescriptor soundFile = res.openRawResourceFd(sound.getRawId());
                if (soundFile != null) {
                    soundPlayer.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(), soundFile.getLength());
                    soundPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    soundPlayer.prepare();
                    soundPlayer.start();
                }
            } catch (IOException ignored) {
                /* ignored */
            }
        }

        private boolean startPlayback(NotificationSound.Sound sound) {
            NotificationSound notificationSound = new NotificationSound();
            // MediaPlayer.create returns null when the source cannot be opened, which tells the
            // caller to fall back; a player that opens is started and handed to replacePreview.
            final MediaPlayer mPlayer = MediaPlayer.create(PushSettingsActivity.this,
                    notificationSound.getSoundUri(PushSettingsActivity.this, sound));
            if (mPlayer == null) {
                return false;
            } else {
                mPlayer.start();
                replacePreview(mPlayer);
                return true;
            }

        }

        private void replacePreview(MediaPlayer player) {
            // Only one preview plays at a time: the previous one is stopped and released at once,
            // and the new one is stopped after 10000 ms, that is ten seconds.
            if (stopRunnable != null) {
                stopRunnable.run();
            }
            stopRunnable = new MediaPlayerStopRunnable(player);
            long SOUND_PLAYBACK_STOP_DELAY = 10000;
            handler.postDelayed(stopRunnable, SOUND_PLAYBACK_STOP_DELAY);
        }
    }

    /**
     * Handed to the file browser inside an intent, hence Serializable.
     */
    static class AudioFileFilter implements FileFilter, Serializable {
        private AudioFileFilter() { /* constructor for serialization */ }

        public boolean accept(File pFile) {
            String fileExt = FileUtils.getFileExtension(pFile.getName());
            // Directories pass so the user can navigate into them; files pass only when their
            // extension is a sound extension.
            return pFile.isDirectory() || PlaceholderStyles.isSoundFileExtension(fileExt);
        }
    }

    /**
     * Stops and releases one preview player at most once, whether run from the timeout, onDestroy
     * or replacePreview.
     */
    static class MediaPlayerStopRunnable implements Runnable {
        private final MediaPlayer mPlayer;
        private boolean released;

        private MediaPlayerStopRunnable(MediaPlayer mPlayer) {
            this.mPlayer = mPlayer;
        }

        @Override
        public void run() {
            // The released flag is checked because this can be reached twice, from the timeout and
            // from onDestroy or a newer preview.
            if (mPlayer != null && !released) {
                released = true;
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
        }

    }


}
