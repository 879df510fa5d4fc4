/*
 * Builds one category per account, titled with its login, holding a list for picking that
 * account's transport type, and applies a choice right away. The list's entries and values are the
 * enum constant names, and its key is the login, so onPreferenceChange can turn the picked value
 * back into the enum and look up the account. A change switches the account's transport, submits a
 * command to store it, and replaces the cached account.
 */
package ru.pelraro.fragments.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import ru.pelraro.mailbox.content.MailboxProfile;

import tormail.mail.ru.R;

import unnamed.SwitchTransportGroupCommand;

public class TransportPreferenceActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {
    @Override
    protected String getScreenTitle() {
        return getString(R.string.transport);
    }

    @Override
    protected void addAccountPreference(PreferenceScreen screen, MailboxProfile profile, int index) {
        PreferenceCategory category = new PreferenceCategory(this);
        // Only the first category uses the layout without top spacing.
        if (index == 0) {
            category.setLayoutResource(R.layout.pref_category_without_top);
        }
        category.setTitle(profile.getLogin());
        screen.addPreference(category);

        ListPreference transportTypePreference = new ListPreference(this);
        CharSequence[] transportTypeNames = getTransportTypeNames();
        // Not persisted to shared preferences; the account itself holds the transport.
        transportTypePreference.setPersistent(false);
        transportTypePreference.setEntries(transportTypeNames);
        transportTypePreference.setEntryValues(transportTypeNames);
        transportTypePreference.setValue(profile.getTransportType().name());
        transportTypePreference.setOnPreferenceChangeListener(this);
        transportTypePreference.setTitle(getString(R.string.transport_type));
        transportTypePreference.setDialogTitle(R.string.transport_type);
        // The login used as key is what onPreferenceChange uses to find the account.
        transportTypePreference.setKey(profile.getLogin());
        transportTypePreference.setSummary(profile.getTransportType().name());
        category.addPreference(transportTypePreference);
    }

    private CharSequence[] getTransportTypeNames() {
        MailboxProfile.TransportType[] types = MailboxProfile.TransportType.values();
        CharSequence[] names = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // valueOf throws on a name that is not a constant, but the values offered are exactly the
        // constant names from getTransportTypeNames.
        MailboxProfile.TransportType transportType = MailboxProfile.TransportType.valueOf(newValue.toString());
        MailboxProfile account = getDataManager().getAccount(preference.getKey()).switchTransport(transportType);
        // The account's row and its system account keep the transport for the next start.
        getDataManager().submitRequest(new SwitchTransportGroupCommand(this, account));
        getDataManager().setAccount(account);
        // Returning true lets the list keep the new value.
        return true;
    }
}
