package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.CommandFactory;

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
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "tormail.pelraro.ru"), "secret", new Bundle());
        MailboxProfile profile = new MailboxProfile(LOGIN, "secret");
        CommandFactory.create(new RefreshAccounts(app, Collections.singletonList(profile))).execute();
        CommonDataManager.from(app).setAccount(profile);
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
