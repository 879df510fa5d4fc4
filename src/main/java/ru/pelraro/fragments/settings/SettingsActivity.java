/*
 * Builds the main settings screen from an XML preference resource and wires click and change
 * listeners. Those listeners log analytics events, upload file logs, schedule database shrinking
 * and save credentials to Google Smart Lock. onCreate loads and configures the preferences,
 * onStart and onStop connect and disconnect the shared apiClient, and onResume refreshes summaries
 * and enables feature entries only when some account supports the matching MailFeature. Changes to
 * shared preferences arrive in onSharedPreferenceChanged, which dispatches by key to reconfigure
 * logging, contacts sync, the shrink scheduler, the image cache or local pushes. The address-book
 * checkbox is kept in line with the READ_CONTACTS permission across resume, preference changes and
 * the permission result.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.ContactsContract;
import android.support.annotation.Keep;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.SignalIndicatorManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.DbShrinkService;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.logger.SendLogsService;

import tormail.mail.ru.R;

import unnamed.ConfigurationManager;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.DebugUrlBuilder;
import unnamed.DebugModeNotifier;
import unnamed.PackageRequests;
import unnamed.LocalPushesCommand;
import unnamed.CompatDialog;
import unnamed.MailImageLoader;
import unnamed.NetworkUtils;

/**
 * Relies on inherited helpers such as setupBasePreferences, getLogStoragePath, getFileLogHost,
 * getDbShrinkDelay and isDebugModeEnabled for storage, defaults and base wiring.
 */
public class SettingsActivity extends BaseSettingsActivity {

    /**
     * Built in onCreate with only the credentials API, connected in onStart and disconnected in
     * onStop; SmartLockClickListener checks isConnected before using it.
     */
    private GoogleApiClient apiClient;

    @Analytics
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded first, because every setup step below looks up its preference by
        // key through findPreference.
        addPreferencesFromResource(R.xml.preference);
        setupPreferences();
        initBaseScreen();
        initBaseSummaries();
        initBaseCategories();
        // Runs after the resource is loaded so that the "accounts" category and its entries can be
        // found and removed.
        removeAccountPreferences();
        // Only built here; the connection is opened in onStart, so Smart Lock saves are not
        // possible until the activity has started.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // LinkedHashMap keeps the logged parameters in insertion order: Archive, Settings_Pin,
        // TouchID.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Archive", String.valueOf(isArchiveEnabled()));
        params.put("Settings_Pin", String.valueOf(isPinEnabled()));
        params.put("TouchID", String.valueOf(isFingerPrintEnabled()));
        // The cast to Object keeps this instanceof check legal however DetachedContext relates to
        // this class; analytics is skipped when the activity is a DetachedContext.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Settings_View", params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    /**
     * Re-run on every resume and after each permission result, so the checkbox follows both
     * account features and the current permission state.
     */
    private void updateAddressBookPreference() {
        boolean contactsSyncAllowed = isFeatureEnabled(MailFeature.ADDRESS_BOOK);
        boolean permissionGranted = Permission.READ_CONTACTS.isGranted(this);
        boolean canRequestPermission = !Permission.READ_CONTACTS.cannotBeRequested(this);

        // Example: an account supports ADDRESS_BOOK, but the permission is denied and can no
        // longer be requested, so enabled is false and the box is forced unchecked.
        boolean enabled = contactsSyncAllowed && (permissionGranted || canRequestPermission);
        CheckBoxPreference addressBookPref = (CheckBoxPreference) findPreference("addressbook_sync");
        addressBookPref.setEnabled(enabled);
        if (!enabled) {
            addressBookPref.setChecked(false);
        } else {
            // When the checkbox is enabled but the permission is not yet granted, a stored checked
            // state is still cleared, so it only shows as checked once the permission is actually
            // held.
            addressBookPref.setChecked(addressBookPref.isChecked() && permissionGranted);
        }
    }

    private void removeAccountPreferences() {
        // The security, delete-account and phone-number entries are hidden whenever
        // hasMyComAccount returns false.
        if (!CommonDataManager.from(getApplicationContext()).hasMyComAccount(this)) {
            removePreferenceFromCategory("accounts", "security");
            removePreferenceFromCategory("accounts", "delete_account");
            removePreferenceFromCategory("accounts", "change_phone_number");
        }
    }

    /**
     * A missing category or key makes this a no-op, so calling it for an entry already removed is
     * harmless.
     */
    private void removePreferenceFromCategory(String category, String preferenceKey) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
        if (preferenceCategory != null) {
            Preference preference = preferenceCategory.findPreference(preferenceKey);
            if (preference != null) {
                preferenceCategory.removePreference(preference);
            }
        }
    }

    /**
     * Called from onCreate once the XML is loaded. The snippets, avatar and blind-copy steps call
     * findPreference without a null check, so those keys must exist in the resource.
     */
    protected void setupPreferences() {
        setupBasePreferences();
        setupAddressBookFallback();
        setupBaseListeners();
        setupSendFileLogsPreference();
        setupHelpLinkPreference();
        setupDbShrinkPreference();
        setupSmartLockPreferences();
        setupAvatarPreference();
        setupSnippetsPreference();
        setupAdsPreference();
        setupBlindCopyPreference();
        setupTestPreference();
        setupSignalIndicatorPreference();
        setupSubscriptPreferences();
    }

    /**
     * Adds one AccountSubscriptPreference per account. Each one is keyed through
     * getSubscriptKey(login), so every account's value is stored under its own key.
     */
    private void setupSubscriptPreferences() {
        PreferenceCategory category = (PreferenceCategory) findPreference("subscript");
        for (MailboxProfile profile : CommonDataManager.from(getApplicationContext()).getAccounts()) {
            AccountSubscriptPreference preference = new AccountSubscriptPreference(this, profile.getLogin());
            preference.setKey(AccountSubscriptPreference.getSubscriptKey(profile.getLogin()));
            preference.setTitle(profile.getLogin());
            preference.setDialogTitle(R.string.prefs_subscript_title);
            category.addPreference(preference);
        }
    }

    private void setupSnippetsPreference(){
        findPreference("prefs_key_appearance_snippets").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("State", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(SettingsActivity.this).logEvent("MessageList_Snippets_State", params);
                }
                // Returning true lets the preference persist newValue; the listener only observes
                // the change.
                return true;
            }
        });
    }

    private void setupBlindCopyPreference(){
        findPreference("blind_copy").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Action",String.valueOf(newValue));
                // newValue is logged through String.valueOf, so a checkbox change is sent as
                // "true" or "false".
                if (!((Object) SettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(SettingsActivity.this).logEvent("Settings_bcc_Action", params);
                }
                return true;
            }
        });
    }

    private void setupTestPreference() {
        // The listener is attached only when this key is present in the loaded resource.
        Preference pref = findPreference("tratatata");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Crashes the app on purpose
                    throw new IllegalStateException();
                }
            });
        }
    }

    private void setupAvatarPreference(){
        // Same pattern as the snippets listener: logs the new state and accepts the change.
        findPreference("prefs_key_appearance_avatar").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("State", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(SettingsActivity.this).logEvent("MessageList_Avatars_State", params);
                }
                return true;
            }
        });
    }

    private void setupAdsPreference(){
        Preference pref = findPreference("dont_use_this_password_jgeVjtimgjvjxm");
        // Null-checked because this key may be absent from the resource; without it no listener is
        // attached.
        if(pref != null){
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @Analytics
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("State", String.valueOf(newValue));
                    if (!((Object) SettingsActivity.this instanceof DetachedContext)) {
                        AnalyticsLoggerProvider.getAnalyticsLogger(SettingsActivity.this).logEvent("Settings_Ads_Action", params);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The upload runs only when the network is available, the logs folder exists and it holds at
     * least one byte. An existing but empty folder does nothing and shows no message.
     */
    private void setupSendFileLogsPreference() {
        Preference pref = findPreference("prefs_key_send_file_logs");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (!NetworkUtils.isNetworkAvailable(SettingsActivity.this)) {
                        showNoNetworkMessage(SettingsActivity.this);
                    } else {
                        // Existence is checked before emptiness because getDirectorySize lists the
                        // folder's contents.
                        if (!isLogDirectoryExisting()) {
                            Toast.makeText(SettingsActivity.this, R.string.file_log_dir_wrong, Toast.LENGTH_SHORT).show();
                        } else if (!isLogDirectoryEmpty()) {
                            String successText = getString(R.string.file_log_send_ok);
                            String failText = getString(R.string.file_log_send_fail);
                            try {
                                // Log.sendFileLog receives the success and failure texts so it can
                                // report the outcome itself. An IOException thrown synchronously
                                // is swallowed, so no message is shown in that case.
                                Log.sendFileLog(SettingsActivity.this, new DeviceLogInfo(SettingsActivity.this),
                                        getFileLogHost(SettingsActivity.this), successText, failText
                                        );
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void setupDbShrinkPreference() {
        Preference pref = findPreference("db_shrink");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The Handler is created inside a click callback on the UI thread, so the
                    // Runnable runs on the main looper after getDbShrinkDelay milliseconds.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getBaseContext(), DbShrinkService.class);
                            // The service is started through the application context rather than
                            // the activity.
                            getApplicationContext().startService(intent);
                        }
                    }, getDbShrinkDelay(getApplicationContext()));

                    return true;
                }
            });
        }
    }

    private void setupSignalIndicatorPreference() {
        Preference indicatorPref = findPreference("is_signal_indicator");
        if (indicatorPref != null) {
            // The listener is installed only on test builds; otherwise the checkbox just persists
            // its value without touching SignalIndicatorManager.
            if (SignalIndicatorManager.isTestBuild()) {
                indicatorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Assumes a boolean preference: newValue is cast to Boolean and forwarded
                        // to the located SignalIndicatorManager.
                        Locator.from(SettingsActivity.this.getApplication()).locate(SignalIndicatorManager.class).setEnabled((Boolean) newValue);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Each of the three entries gets its own SmartLockClickListener with a fixed login and
     * password pair. Only the first uses the real current account; the other two use literal test
     * values.
     */
    private void setupSmartLockPreferences() {
        Preference saveToSmartLockPref = findPreference("save_to_smart_lock");
        if (saveToSmartLockPref != null) {
            // The password is read once here, so a password stored after the screen was built is
            // not seen until the activity is recreated.
            String currentLogin = getCurrentLogin();
            saveToSmartLockPref.setOnPreferenceClickListener(new SmartLockClickListener(currentLogin, getStoredPassword(currentLogin)));
        }

        Preference saveFakeAccountPref = findPreference("save_wrong_account_to_smart_lock");
        if (saveFakeAccountPref != null) {
            saveFakeAccountPref.setOnPreferenceClickListener(new SmartLockClickListener("wrong_account", "123"));
        }

        Preference saveWrongPasswordPref = findPreference("save_account_with_wrong_pass");
        if (saveWrongPasswordPref != null) {
            saveWrongPasswordPref.setOnPreferenceClickListener(new SmartLockClickListener("test_account@demo.example", "123"));
        }
    }

    private String getStoredPassword(String currentLogin) {
        AccountManager manager = AccountManager.get(getApplicationContext());
        // Looks up the password for an Account with this login and the given account type.
        // AccountManager.getPassword returns null when no password is stored.
        return manager.getPassword(new Account(currentLogin, "tormail.pelraro.ru"));
    }

    private void setupHelpLinkPreference() {
        Preference helpPref = findPreference("help_link");
        if (helpPref != null) {
            helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Always returns true after delegating, so the preference's own intent is
                    // never launched by the framework as a second action.
                    openHelpLink(preference);
                    return true;
                }
            });
        }
    }

    @Analytics
    private void openHelpLink(Preference preference) {
        PackageRequests.PackageRequestFactory packageRequests = PackageRequests.create(getBaseContext());
        // returnOnError(null) turns a resolution failure into null. So when no app can handle the
        // intent, a toast is shown instead of calling startActivity with an unresolvable intent.
        ComponentName component = packageRequests.resolveComponent(preference.getIntent()).returnOnError(null).get();
        if (component == null) {
            Toast.makeText(getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(preference.getIntent());
        }

        // The event is logged with empty parameters whether or not the link could be opened.
        LinkedHashMap<String, String> eventParams = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Settings_Help_Action", eventParams);
        }
    }

    /**
     * Recursively sums file lengths. Example: logs/ holding a.txt (100 bytes) and sub/b.txt (50
     * bytes) gives 100 + 50 = 150.
     */
    private long getDirectorySize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += getDirectorySize(file);
            }
        }
        return size;
    }

    /**
     * "Empty" means a total size of zero bytes, so a folder holding only zero-length files also
     * counts as empty.
     */
    private boolean isLogDirectoryEmpty() {
        String logDirectory = getLogStoragePath(this);
        File folder = new File(logDirectory + "/logs");

        long size = getDirectorySize(folder);
        return size == 0;
    }

    /**
     * A null storage path yields false; otherwise the "logs" subfolder must exist and be a
     * directory.
     */
    private boolean isLogDirectoryExisting() {
        boolean result = false;
        String logDirectory = getLogStoragePath(this);
        if (logDirectory != null) {
            File folder = new File(logDirectory + "/logs");
            if (folder.exists() && folder.isDirectory()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled states are recomputed on every resume, since accounts or permissions may have
        // changed while the screen was hidden.
        updateSummaries();
        setFeaturePreferenceEnabled("folders", MailFeature.EDIT_FOLDERS_LIST);
        setFeaturePreferenceEnabled("filters", MailFeature.FILTERS);
        setFeaturePreferenceEnabled("name_and_avatar", MailFeature.USER_DATA);
        setFeaturePreferenceEnabled("threads", MailFeature.THREADS);
        updateAddressBookPreference();
    }

    private void setFeaturePreferenceEnabled(String preferenceKey, MailFeature feature) {
        boolean enabled = isFeatureEnabled(feature);
        Preference pref = findPreference(preferenceKey);
        // findPreference is assumed to return non-null for every key passed in from onResume.
        pref.setEnabled(enabled);
    }

    // True if at least one account supports the feature
    private boolean isFeatureEnabled(MailFeature feature) {
        // Example: with two accounts, if only the second supports FILTERS the OR yields true. With
        // no accounts the loop does not run and the result stays false.
        CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
        boolean enabled = false;
        for (MailboxProfile profile : dataManager.getAccounts()) {
            enabled |= dataManager.isFeatureSupported(profile.getLogin(), feature, this);
        }
        return enabled;
    }

    private void updateSummaries() {
        updatePushSummary();
        updatePrefetchAttachSummary();
        updateShowImagesSummary();
        updateLogPreferences();
    }

    /**
     * Shows the current file log level name as the summary and fills the directory and host text
     * fields. The directory field is left as it was when reading the directory fails and returns
     * null.
     */
    private void updateLogPreferences() {
        ListPreference pref = (ListPreference) findPreference("prefs_key_file_log_level");
        if (pref != null) {
            pref.setSummary(Level.valueToName(Log.getFileLogLevel()));
        }

        EditTextPreference filePref = (EditTextPreference) findPreference("prefs_key_file_log_directory");
        String logDir = readLogDirectory(this);
        if ((filePref != null) && (logDir != null)) {
            filePref.setText(logDir);
        }

        EditTextPreference httpHost = (EditTextPreference) findPreference("prefs_key_file_log_host");
        if (httpHost != null) {
            httpHost.setText(getFileLogHost(this));
        }
    }

        @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Read once before dispatching; the log-level and log-directory branches are skipped when
        // it is null.
        String logDir = readLogDirectory(this);

        if (key.equals("addressbook_sync")) {
            updateAddressBookSync(sharedPreferences);
        } else if (key.equals("prefs_key_prefetch_attach")) {
            updatePrefetchAttachSummary();
        } else if (key.equals("show_images_settings_pref")) {
            updateShowImagesSummary();
        } else if (key.equals("prefs_key_file_log_level") && logDir != null) {
            ListPreference pref = (ListPreference) findPreference("prefs_key_file_log_level");
            if (pref != null) {
                Level fileLogLevel = Level.valueOf(pref.getValue());
                Log.setFileLogLevel(fileLogLevel.getValue());
                Log.configFileLogger(this, getLogStoragePath(this), logDir);

                updateLogPreferences();
            }
        } else if (key.equals("prefs_key_file_log_directory") && logDir != null) {
            // The edited text is passed as the first argument, with the directory from
            // readLogDirectory as the second.
            EditTextPreference pref = (EditTextPreference) findPreference("prefs_key_file_log_directory");
            String log_dir = pref.getText();
            Log.configFileLogger(this, log_dir, logDir);
        } else if (key.equals("key_pref_log_debug_mode")) {
            // The notification is shown or cancelled to match the stored debug-mode flag. When the
            // flag is off, the checkbox is also unchecked if it still shows checked.
            Boolean isEnabled = isDebugModeEnabled(this);

            if (isEnabled) {
                DebugModeNotifier notifier = new DebugModeNotifier(this);
                notifier.showNotification();
            } else {
                DebugModeNotifier notifier = new DebugModeNotifier(this);
                notifier.cancelNotification();

                CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference("key_pref_log_debug_mode");
                if (checkBoxPref.isChecked()) {
                    checkBoxPref.setChecked(false);
                }
            }
            if (isEnabled) {
                // the HTTP handler sends nothing until it knows the log host
                configureDebugLogger();
            }
            // Runs after configureDebugLogger on the enable path, so the HTTP logger already has
            // its URL when debug mode turns on.
            Log.enableDebugMode(isEnabled);
        } else if (key.equals("ru.pelraro.preference_host_logdebugmode") || key.equals("ru.pelraro.preference_scheme_logdebugmode")) {
            // A change of the debug host or scheme rebuilds the logger URL from the current
            // values.
            configureDebugLogger();
        } else if (key.equals("db_shrink_alarm")) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference("db_shrink_alarm");
            MailApplication app = (MailApplication) getApplicationContext();

            if (pref.isChecked()) {
                // The shrink scheduler lives on the application object, so it keeps running after
                // this screen closes.
                app.enableShrinkScheduler();
            } else {
                app.disableShrinkScheduler();
            }
        } else if ("ru.pelraro.avatar_reload_period_override".equals(key)) {
            MailApplication application = (MailApplication) getApplicationContext();
            MailImageLoader loader = application.getImageLoader();
            // Invalidating and then refreshing the image loader cache makes a new avatar reload
            // period take effect.
            loader.getCache().invalidate();
            loader.getCache().refresh();
        } else if ("ru.pelraro.key_pref_push_poll_time_override".equals(key)) {
            ConfigurationManager configurationManager = Locator.from(this).locate(ConfigurationManager.class);
            // The command is built from the current configuration and submitted so that local
            // pushes pick up the new poll time.
            LocalPushesCommand command = new LocalPushesCommand(this, configurationManager.getConfiguration());
            CommonDataManager.from(this).submitRequest(command);
        }
    }

    /**
     * An IOException is printed and turned into null; callers treat null as "no log directory" and
     * skip their log updates.
     */
    private String readLogDirectory(Context context) {
        String logDir = null;
        try {
            logDir = getFileLogDirectory(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logDir;
    }

    private void updateAddressBookSync(SharedPreferences sharedPreferences) {
        // Falls back to the resource default R.bool.prefs_addressbook_sync when the key has never
        // been stored.
        boolean checked = sharedPreferences.getBoolean("addressbook_sync", getResources().getBoolean(R.bool.prefs_addressbook_sync));
        // The permission is requested only when the box was just checked and it should be
        // requested. Otherwise, when the permission is held, a system contacts sync starts whether
        // the box was checked or unchecked.
        if (checked && Permission.READ_CONTACTS.shouldBeRequested(this)) {
            Permission.READ_CONTACTS.request(this, RequestCode.GET_CONTACTS_PERMISSION);
        } else if (Permission.READ_CONTACTS.isGranted(this)) {
            requestSystemContactsSync();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not inspected; any permission result re-evaluates the checkbox.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateAddressBookPreference();
        // Once the permission is granted, the app's own contacts authority is synced. A denial
        // unchecks the box so the stored value matches the missing permission.
        if (Permission.READ_CONTACTS.isGranted(this)) {
            requestContactsSync();
        } else {
            setAddressBookSyncChecked(false);
        }
    }

    private void setAddressBookSyncChecked(boolean checked) {
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("addressbook_sync");
        preference.setChecked(checked);
    }

    private void requestContactsSync() {
        CommonDataManager application = CommonDataManager.from(getApplicationContext());
        application.requestUrgentSync("tormail.mail.ru.contacts");
    }

    private void requestSystemContactsSync() {
        CommonDataManager application = CommonDataManager.from(getApplicationContext());
        application.requestUrgentSync(ContactsContract.AUTHORITY);
    }

    private void updatePushSummary() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Defaults to true when the "push" key has never been stored.
        boolean isPushOn = prefs.getBoolean("push", true);
        Preference pref = findPreference("push");
        pref.setSummary(getPushSummary(isPushOn, this));
    }

    private void updatePrefetchAttachSummary() {
        ListPreference pref = (ListPreference) findPreference("prefs_key_prefetch_attach");
        // The summary is the display label of the current value; ListPreference.getEntry returns
        // null when the value matches no entry.
        pref.setSummary(pref.getEntry());
    }

    private void updateShowImagesSummary() {
        ListPreference pref = (ListPreference) findPreference("show_images_settings_pref");
        pref.setSummary(pref.getEntry());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes other than the two handled here are ignored after the superclass has seen them.
        switch (RequestCode.from(requestCode)) {
            case VALIDATE_PIN_BEFORE_ENTER_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // Protection settings open only after the PIN check reports RESULT_OK.
                    startProtectionSettings();
                }
                break;
            // Receives the outcome of the resolution started in saveCredentials.
            case SAVE_SMART_LOCK_ACCOUNT:
                if(resultCode == RESULT_OK){
                    Toast.makeText(this,"Credentials saved",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,"Canceled by user",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void startProtectionSettings() {
        startActivity(new Intent(this, ProtectionSettingsActivity.class));
    }
    /**
     * A null password stores the login alone, as chosen by the "Only login" button.
     */
    private void saveCredentials(String login,String password){
        Credential credential = new Credential.Builder(login).setPassword(password).build();
        PendingResult<Status> pr = Auth.CredentialsApi.save(apiClient, credential);
        pr.setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result result) {
                // Success shows a toast. A status with a resolution launches it under
                // SAVE_SMART_LOCK_ACCOUNT, so onActivityResult reports the user's choice. Any
                // other failure shows "Save failed".
                Status status = result.getStatus();
                if(status.isSuccess()) {
                    Toast.makeText(SettingsActivity.this,"Credentials saved",Toast.LENGTH_SHORT).show();
                } else {
                    if(status.hasResolution()) {
                        try {
                            status.startResolutionForResult(SettingsActivity.this, RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
                        } catch (IntentSender.SendIntentException ignored) {
                            Toast.makeText(SettingsActivity.this,"Save failed",Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SettingsActivity.this,"Save failed",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Supplies device details to the log upload. The fixed serialVersionUID pins the serialized
     * form's version for this class.
     */
    static class DeviceLogInfo extends SendLogsService.LogDeviceInfo {
        private static final long serialVersionUID = -6177240006569394971L;
        private final DeviceInfo mDeviceInfo;

        private DeviceLogInfo(Context context) {
            mDeviceInfo = new DeviceInfo(context);
        }

        @Override
        public void appendDeviceInfoQueryParameters(Uri.Builder builder) {
            // Delegates to DeviceInfo, which appends its query parameters to the upload URI
            // builder.
            mDeviceInfo.appendQueryParameters(builder);
        }
    }

  /**
   * Builds the HTTP log endpoint from DebugUrlBuilder with the "logdebugmode" suffix plus
   * platform-specific parameters, then hands the full URL string to the HTTP logger. Called when
   * debug mode turns on and when its host or scheme changes.
   */
  private void configureDebugLogger() {
    DebugUrlBuilder urlBuilder = new DebugUrlBuilder(this, "logdebugmode");
    Uri.Builder builder = urlBuilder.getUrlBuilder();
    urlBuilder.getPlatformSpecificParams(builder);
    Log.configureHttpLogger(builder.build().toString(), getApplicationContext());
  }

  private String getCurrentLogin() {
    // Returns the login of the profile in the current mailbox context.
    return CommonDataManager.from(getApplicationContext()).getMailboxContext().getProfile().getLogin();
  }

  @Keep
  private boolean isArchiveEnabled() {
    return ProtectionSettingsActivity.isArchiveEnabled(this);
  }

  @Keep
  private boolean isPinEnabled() {
    return ProtectionSettingsActivity.isPinEnabled(this);
  }

  @Keep
  private boolean isFingerPrintEnabled() {
    return ProtectionSettingsActivity.isFingerprintEnabled(this);
  }

    /**
     * Holds one login and password pair; a click asks whether to save it with or without the
     * password.
     */
    class SmartLockClickListener implements Preference.OnPreferenceClickListener {

        private final String login;
        private final String password;

        private SmartLockClickListener(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Without a connected apiClient the dialog is not shown and only a toast appears,
            // because saveCredentials needs a live connection.
            if (apiClient.isConnected()) {
                new CompatDialog.Builder(SettingsActivity.this)
                        .setTitle("Save to SmartLock")
                        .setMessage("Save account \"" + login + "\" to SmartLock?")
                        .setPositiveButton("With Pass", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveCredentials(login, password);
                            }
                        })
                        .setNegativeButton("Only login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveCredentials(login, null);
                            }
                        })
                        .createAndShow();
            } else {
                Toast.makeText(SettingsActivity.this, "GoogleAliClient not connected yet", Toast.LENGTH_SHORT).show();
            }
            // Returns true in both branches, so the click counts as handled even when nothing was
            // saved.
            return true;
        }
    }
}
