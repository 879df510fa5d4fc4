/*
 * Opens the server filter settings for one account, choosing the account the same way
 * FoldersSettingsActivity does, but for the FILTERS feature.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;

import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.ui.BaseMailActivity;

import unnamed.FiltersSettingsFragment;

/**
 * Hosts FiltersSettingsFragment for the account named by the extra {@code account_name}; without
 * it, for the current account, or the first one with server filters when the current one has
 * none.
 */
public class FiltersSettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            String accountName = getIntent().getStringExtra("account_name");
            if (accountName == null) {
                accountName = FoldersSettingsActivity.getAccountName(this, MailFeature.FILTERS);
            }
            addFragmentToContainer(android.R.id.content, FiltersSettingsFragment.newInstance(accountName));
        }
    }
}
