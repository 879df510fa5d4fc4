/*
 * Screen for picking contacts with email addresses to share with. The nested loader queries the
 * contacts provider's Email data and turns each row with an address into a Contact. The selected
 * contacts go into a ShareMailCommand. onCreate and send log analytics events with Type Email, but
 * only while the fragment is attached to an activity.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.ShareMailCommand;
import ru.pelraro.mailbox.content.contact.Contact;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.Command;
import unnamed.RegShareChooserFragment;
import unnamed.DetachedContext;

public class RegShareEmailChooserFragment extends RegShareChooserFragment {

    /**
     * Supplies the query parts to the base ContactsLoader and converts the resulting cursor rows.
     */
    public static class EmailContactLoader extends RegShareChooserFragment.ContactsLoader {

        public EmailContactLoader(Context context) {
            super(context);
        }

        @Override
        public Collection<Contact> parseCursor(Cursor cursor) {
            final String emailKey = ContactsContract.CommonDataKinds.Email.DATA;
            // A LinkedHashSet keeps the query's display-name order and drops rows that Contact
            // treats as equal.
            Set<Contact> contacts = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                String email = cursor.getString(cursor.getColumnIndex(emailKey));
                // Empty addresses are skipped here as well, even though the selection already
                // filters them in SQL.
                if (!TextUtils.isEmpty(email)) {
                    Contact contact = new Contact();
                    // The Phone column constants name the shared contact columns, so they also
                    // resolve on the Email table.
                    contact.setId(cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
                    contact.setConnectData(email);
                    contacts.add(contact);
                }
            }
            return contacts;
        }

        @Override
        public String[] getProjection() {
            return new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Email.DATA};
        }

        @Override
        public String getSelection() {
            // Rows whose address is null, empty or a single "-" are excluded.
            return Email.DATA + " IS NOT NULL AND " + Email.DATA + " != '' AND " + Email.DATA + " != '-'";
        }

        @Override
        public String getSortOrder() {
            // Names are sorted ascending without regard to case.
            return Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        @Override
        public Uri getContentUri() {
            return Email.CONTENT_URI;
        }
    }

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextWrapper context;
        // When the fragment is detached, a DetachedContext is used instead, and the instanceof
        // check below then skips logging.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Social_Links_View", params);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new EmailContactLoader(getActivity());
    }

    @Override
    public Command buildSendCommand(List<Contact> contacts) {
        // The command receives the application context, together with the mailbox context, the
        // chosen contacts and the message type.
        return new ShareMailCommand(getActivity().getApplicationContext(),
                new ShareMailCommand.Params(getMailboxContext(), contacts, getMessageType()));
    }

    @Override
    public int getErrorMessageRes() {
        return R.string.reg_share_mail_error;
    }

    @Override
    @Analytics
    public void send() {
        // The base send runs first; the Type and Action analytics event is logged afterwards.
        super.send();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Email"));
        params.put("Action", String.valueOf("Send"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Social_Links_Action", params);
        }
    }

    @Override
    public String getHeaderLabel() {
        String key = getString(R.string.extra_email_fragment_label_key);
        // A label passed in the launching intent under a resource-defined key wins; the default is
        // used only when that extra is missing.
        String label = getActivity().getIntent().getStringExtra(key);
        if (label == null) {
            // The default label is formatted with the main domain string.
            label = getString(R.string.reg_share_chooser_mail_label, getString(R.string.main_domain));
        }
        return label;
    }
}
