/*
 * Robolectric tests that check the general settings screen against the static readers on
 * BaseSettingsActivity. Each test first adds the account and refreshes it through JobTestSupport.
 * Only then does it open the screen, directly or from the main screen's account list. Preferences
 * are toggled by calling their onClick through ReflectionHelpers, and rows are clicked with
 * clickRow. Effects that land later, such as rescheduled alarms, are polled with await rather than
 * asserted once. The tests share only the Robolectric application and its default shared
 * preferences.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.clickRow;
import static ru.pelraro.JobTestSupport.findView;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.JobTestSupport;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.SlideStackActivity;

import tormail.mail.ru.R;

/**
 * The general settings screen starts, and switching a preference there changes what the
 * rest of the code reads through BaseSettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsJobTest {

    /**
     * One login for every test, so the account that is added, the keys derived from it and the
     * signature key all point at the same account.
     */
    private static final String LOGIN = "user@example.test";

    @Test
    public void switchingAPreferenceChangesWhatTheCodeReads() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen is opened for the signed-in account.
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        // refreshAccountNow runs before the activity is built, so the screen is created with the
        // account already in place.
        addAccount(app, profile);
        refreshAccountNow(app, profile);
        // setupActivity drives the activity through create, start and resume, so the preferences
        // are inflated and bound before findPreference.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        CheckBoxPreference snippets = (CheckBoxPreference) settings.findPreference("prefs_key_appearance_snippets");
        CheckBoxPreference avatars = (CheckBoxPreference) settings.findPreference("prefs_key_appearance_avatar");
        // The expected state is read from the readers first, so the test holds whatever the
        // defaults are instead of assuming true or false; the checkboxes must agree with it.
        boolean snippetsBefore = BaseSettingsActivity.isSnippetsEnabled(app);
        boolean avatarsBefore = BaseSettingsActivity.isAvatarsEnabled(app);
        assertEquals(snippetsBefore, snippets.isChecked());
        assertEquals(avatarsBefore, avatars.isChecked());

        // onClick is not public on a checkbox preference, so it is called by reflection; it flips
        // and stores the value through the same path a tap takes, without a laid-out list row.
        ReflectionHelpers.callInstanceMethod(snippets, "onClick");
        ReflectionHelpers.callInstanceMethod(avatars, "onClick");

        // Each reader must now return the opposite of its earlier value, for example snippets on
        // before means off after, which shows the screen and the readers use the same keys.
        assertEquals(!snippetsBefore, BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(!avatarsBefore, BaseSettingsActivity.isAvatarsEnabled(app));
    }

    /** The settings screen of the signed-in account, from the settings row of the main screen's account list. */
    private static SettingsActivity openSettings(Application app) {
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile);
        refreshAccountNow(app, profile);
        return JobTestSupport.openSettings();
    }

    @Test
    public void theScreenShowsAndSetsWhatTheCodeReads() {
        Application app = RuntimeEnvironment.getApplication();
        // Read before the screen first stores its defaults: the prefetcher's default is the screen's.
        BaseSettingsActivity.PrefetchAttach prefetch = SettingsActivity.getPrefetchAttach(app);
        // The screen is opened only after the reader has been called, so the reader's default is
        // taken before the screen stores anything.
        SettingsActivity settings = openSettings(app);
        // getValue gives the stored string, which is compared with the enum constant's name(), so
        // the list values must be the PrefetchAttach constant names.
        assertEquals(((ListPreference) settings.findPreference("prefs_key_prefetch_attach")).getValue(), prefetch.name());

        // The ad switch of the debug section is the one the ad loaders read.
        assertTrue(BaseSettingsActivity.isAdvertisingEnabled(app));
        // The switch is looked up by its key as it stands and toggled by the same reflective
        // click; one click must turn advertising off.
        ReflectionHelpers.callInstanceMethod(settings.findPreference("dont_use_this_password_jgeVjtimgjvjxm"), "onClick");
        assertFalse(BaseSettingsActivity.isAdvertisingEnabled(app));
    }

    @Test
    public void aPollPeriodSetOnTheScreenReschedulesLocalPushes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // openSettings adds the account and makes it current before the screen is returned, so the
        // poll-period row is present.
        SettingsActivity settings = openSettings(app);
        ((EditTextPreference) settings.findPreference("ru.pelraro.key_pref_push_poll_time_override")).setText("120");

        // Rescheduling happens later, so await polls for up to 20000 ms instead of checking once.
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await("local pushes not rescheduled every 120 s", 20000, () -> {
            // Every scheduled alarm is scanned. A match must carry the local-pushes service tag in
            // its PendingIntent's saved intent and repeat every 120 × 1000 = 120000 ms, so an
            // alarm still on another period does not count.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if ("tormail.mail.ru.local_pushes".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("extra_service_tag"))
                        && alarm.getIntervalMs() == 120000L) {
                    return true;
                }
            }
            return false;
        });
    }
    @Test
    public void helpOpensTheSupportPageOrSaysThereIsNoBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile);
        refreshAccountNow(app, profile);
        SettingsActivity settings = JobTestSupport.openSettings();

        // No browser on the device: a toast says so.
        assertEquals(null, clickRow(settings, "help_link"));
        // The null result above means the row started no activity; the toast must then read
        // exactly the no_browser_to_open_link string.
        assertEquals(app.getString(R.string.no_browser_to_open_link), ShadowToast.getTextOfLatestToast());

        // With a browser the support page opens in it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.support_url)));
        // A ResolveInfo for a test browser is registered for exactly the support URL view intent,
        // so the package manager now resolves that intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        // The same row now returns the intent it started, which must carry ACTION_VIEW and the
        // support URL as its data.
        Intent opened = clickRow(settings, "help_link");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());
    }

    @Test
    public void aSignatureSetOnTheSettingsScreenIsTheAccountsSignature() {
        Application app = RuntimeEnvironment.getApplication();
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile, "type", "DEFAULT");
        refreshAccountNow(app, profile);
        SettingsActivity settings = JobTestSupport.openSettings();
        // The row's key is derived from the login, so the row found here belongs to this account
        // only.
        String key = AccountSubscriptPreference.getSubscriptKey(LOGIN);
        AccountSubscriptPreference row = (AccountSubscriptPreference) settings.findPreference(key);
        // Before any edit, the row's summary shows the default signature.
        assertEquals(AccountSubscriptPreference.getDefaultSubscript(app), row.getSummary());

        clickRow(settings, key);
        // Clicking the row shows a dialog; ShadowDialog.getLatestDialog returns it, and findView
        // finds its EditText inside the window's decor view.
        EditText text = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals(AccountSubscriptPreference.getDefaultSubscript(app), text.getText().toString());
        text.setText("Regards, User");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the positive button's click before the stored
        // value is read.
        shadowOf(Looper.getMainLooper()).idle();

        // What a new message of the account takes as its signature.
        assertEquals("Regards, User", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(key, AccountSubscriptPreference.getSubscript(app, LOGIN)));
        // The row's summary must also show the new text.
        assertEquals("Regards, User", row.getSummary());
    }
}
