/*
 * Opens the folder list settings for one account. Its static getAccountName is shared with
 * FiltersSettingsActivity to pick an account by feature when the intent names none.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

import unnamed.FoldersSettingsFragment;

/**
 * Hosts FoldersSettingsFragment for the account named by the extra {@code account_name}; without
 * it, for the current account, or the first one that can edit its folder list when the current
 * one cannot.
 */
public class FoldersSettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a restored fragment is not added a second time.
        if (savedInstanceState == null) {
            String accountName = getIntent().getStringExtra("account_name");
            if (accountName == null) {
                accountName = getAccountName(this, MailFeature.EDIT_FOLDERS_LIST);
            }
            addFragmentToContainer(android.R.id.content, FoldersSettingsFragment.newInstance(accountName));
        }
    }

    /**
     * The current account if it supports the feature, else the first account that does, else the
     * current account.
     */
    static String getAccountName(Context context, MailFeature<Void> feature) {
        // Example: the current account a lacks the feature and the accounts are [a, b], where only
        // b has it, so the result is b. If none has it, the result is a. With no current profile
        // and no match, the result is null, which is passed on to the fragment as is.
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile current = dataManager.getMailboxContext().getProfile();
        if (current != null && dataManager.isFeatureSupported(current.getLogin(), feature)) {
            return current.getLogin();
        }
        for (MailboxProfile profile : dataManager.getAccounts()) {
            if (dataManager.isFeatureSupported(profile.getLogin(), feature)) {
                return profile.getLogin();
            }
        }
        return current != null ? current.getLogin() : null;
    }
}
