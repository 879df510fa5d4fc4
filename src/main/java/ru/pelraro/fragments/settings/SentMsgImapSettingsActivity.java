/*
 * Builds a settings screen with, for each account given that supports saving sent messages, a
 * checkbox deciding whether sent messages are saved to the IMAP server, and logs each change. Each
 * checkbox stores its value under a key built from the login, which isSaveSentEnabled reads back.
 * onPreferenceChange derives the login's domain from that key for the analytics event.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

/**
 * Contains list of settings for sent messages saving to imap server.
 */
public class SentMsgImapSettingsActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.save_sent_messages_imap_setting);
    }

    @Override
    protected void addAccountPreference(PreferenceScreen screen, MailboxProfile profile, int index) {
        CommonDataManager dataManager = CommonDataManager.from(this);
        // Accounts without the feature get neither a category nor a checkbox.
        if (!dataManager.isFeatureSupported(profile.getLogin(), MailFeature.SAVE_SENT_MESSAGES_SETTINGS)) {
            return;
        }
        PreferenceCategory accountPreferenceCategory = new PreferenceCategory(this);
        // Only the first category on the screen uses the layout without top spacing.
        if (screen.getPreferenceCount() == 0) {
            accountPreferenceCategory.setLayoutResource(R.layout.pref_category_without_top);
        }
        accountPreferenceCategory.setTitle(profile.getLogin());
        screen.addPreference(accountPreferenceCategory);
        CheckBoxPreference saveSentImapPreference = new CheckBoxPreference(this);
        saveSentImapPreference.setKey(getPreferenceKey(profile));
        // The checkbox default comes from getSaveSentDefault, while isSaveSentEnabled falls back
        // to true when no value is stored.
        saveSentImapPreference.setDefaultValue(getSaveSentDefault(getApplicationContext(), profile.getLogin()));
        saveSentImapPreference.setOnPreferenceChangeListener(this);
        saveSentImapPreference.setTitle(getString(R.string.save_sent_messages_imap_setting));
        accountPreferenceCategory.addPreference(saveSentImapPreference);
    }

    private static String getPreferenceKey(MailboxProfile aProfile) {
        return buildPreferenceKey(aProfile.getLogin());
    }

    public static String buildPreferenceKey(String login) {
        return "imap_save_sent_messages_" + login;
    }

    public static boolean isSaveSentEnabled(Context context, String profileLogin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = buildPreferenceKey(profileLogin);
        return prefs.getBoolean(key, true);
    }

    @Override
    @Analytics
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        Map<String, String> params = new LinkedHashMap<>();
        DomainExtractor domainExtractor = new DomainExtractor();
        // Throws IllegalArgumentException unless the key holds exactly one '@', and this runs
        // before the return, so a login without one fails the change.
        String domain = domainExtractor.extractDomain(preference);
        params.put("domain", String.valueOf(domain));
        boolean isDomainCheckEnabled = domainExtractor.isDomainCheckEnabled();
        params.put("value", String.valueOf(newValue));
        // isDomainCheckEnabled returns false, so only the DetachedContext check decides whether
        // the event is logged.
        if (!((Object) this instanceof DetachedContext) && !isDomainCheckEnabled) {
            AnalyticsLoggerProvider.getInstance(this).logEvent("Settings_imap_sent_Event", params);
        }
        return true;
    }

    public static class DomainExtractor {

        public String extractDomain(Preference preference) {
            String key = preference.getKey();
            String[] split = key.split("@");
            if (split.length == 2) {
                return split[split.length - 1];
            } else {
                throw new IllegalArgumentException("splitResult : " + Arrays.toString(split) + "; key : " + key);
            }
        }

        public boolean isDomainCheckEnabled() {
            return false;
        }
    }
}
