package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static ru.pelraro.JobTestSupport.addAccount;
import static ru.pelraro.JobTestSupport.refreshAccountNow;

import android.app.Application;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * G1: the general settings screen starts, and switching a preference there changes what the
 * rest of the code reads through BaseSettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsJobTest {

    private static final String LOGIN = "user@example.test";

    @Test
    public void switchingAPreferenceChangesWhatTheCodeReads() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen is opened for the signed-in account.
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        addAccount(app, profile);
        refreshAccountNow(app, profile);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        CheckBoxPreference snippets = (CheckBoxPreference) settings.findPreference("prefs_key_appearance_snippets");
        CheckBoxPreference avatars = (CheckBoxPreference) settings.findPreference("prefs_key_appearance_avatar");
        boolean snippetsBefore = BaseSettingsActivity.isSnippetsEnabled(app);
        boolean avatarsBefore = BaseSettingsActivity.isAvatarsEnabled(app);
        assertEquals(snippetsBefore, snippets.isChecked());
        assertEquals(avatarsBefore, avatars.isChecked());

        ReflectionHelpers.callInstanceMethod(snippets, "onClick");
        ReflectionHelpers.callInstanceMethod(avatars, "onClick");

        assertEquals(!snippetsBefore, BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(!avatarsBefore, BaseSettingsActivity.isAvatarsEnabled(app));
    }
}
