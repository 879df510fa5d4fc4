/*
 * Base settings screen that fills a preference screen with one entry per mail account and keeps it
 * current. Subclasses supply the title and decide how each account becomes a preference. onCreate
 * loads the XML hierarchy, fills the list once, and then registers an observer on the shared data
 * manager. Both observer callbacks rebuild the list, and onDestroy unregisters the observer.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

import tormail.mail.ru.R;

public abstract class BaseAccountPreferenceActivity extends BaseSettingsActivity {

    // Rebuilds the account list whenever the accounts data changes
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.accounts") {

        @Override
        public void onChanged() {
            populateAccounts();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled the same way as a change, with a full rebuild.
            onChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before populateAccounts, which looks up the account screen by its key in this
        // hierarchy.
        addPreferencesFromResource(R.xml.account_preference);
        setTitle(getScreenTitle());
        populateAccounts();
        getCommonDataManager().registerObserver(accountsObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCommonDataManager().unregisterObserver(accountsObserver);
    }

    protected void populateAccounts() {
        PreferenceScreen accountPreferenceScreen = (PreferenceScreen) findPreference("account_preference_screen");
        // Clearing first stops repeated rebuilds from duplicating entries, and with no accounts
        // the screen stays empty.
        accountPreferenceScreen.removeAll();
        List<MailboxProfile> accountProfiles = CommonDataManager.from(getApplicationContext()).getAccounts();
        for (int i = 0; i < accountProfiles.size(); i++) {
            MailboxProfile account = accountProfiles.get(i);

            // i is the account's position in the returned list, so the third account gets index 2.
            addAccountPreference(accountPreferenceScreen, account, i);
        }
    }

    protected abstract String getScreenTitle();

    protected abstract void addAccountPreference(PreferenceScreen accountPreferenceScreen, MailboxProfile account, int index);

    protected CommonDataManager getCommonDataManager() {
        return ((MailApplication) getApplicationContext()).getDataManager();
    }
}
