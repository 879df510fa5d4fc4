/*
 * Screen for picking contacts with phone numbers to share with by SMS. The nested loader queries
 * the contacts provider's Phone data and keeps only rows whose number passes a format check,
 * turning each into a Contact. The selected contacts go into a ShareSmsCommand. onCreate and send
 * log analytics events with Type Sms, but only while the fragment is attached.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.ShareSmsCommand;
import ru.pelraro.mailbox.content.contact.Contact;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.Command;
import unnamed.RegShareChooserFragment;
import unnamed.DetachedContext;

public class RegShareSmsChooserFragment extends RegShareChooserFragment {

    public static class SmsContactLoader extends RegShareChooserFragment.ContactsLoader {

        /**
         * Allows an optional leading "+", then one or more digits, dots, spaces, parentheses or
         * hyphens, and matches() requires the whole string to fit. So "+7 (912) 345-67-89" passes,
         * while "12a" and a lone "+" fail.
         */
        private final Pattern phonePattern = Pattern.compile("^\\+?[0-9. ()-]+?");

        public SmsContactLoader(Context context) {
            super(context);
        }

        boolean isValidPhone(String phone) {
            // The emptiness test runs first, so a null number never reaches the matcher.
            return !TextUtils.isEmpty(phone) && phonePattern.matcher(phone).matches();
        }

        @Override
        public Collection<Contact> parseCursor(Cursor cursor) {
            final String phoneKey = Phone.NUMBER;
            // Insertion order follows the query's name sort, and rows that Contact treats as equal
            // are kept once.
            Set<Contact> contacts = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                // The Phone table has one row per number, so a contact with several numbers yields
                // several rows here.
                String phone = cursor.getString(cursor.getColumnIndex(phoneKey));
                if (isValidPhone(phone)) {
                    Contact contact = new Contact();
                    contact.setId(cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
                    contact.setConnectData(phone);
                    contacts.add(contact);
                }
            }
            return contacts;
        }

        @Override
        public String[] getProjection() {
            return new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        }

        @Override
        public String getSelection() {
            // Null, empty and "-" numbers are removed in SQL; a string of only hyphens would still
            // reach isValidPhone and pass it.
            return Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " != '' AND "
                    + Phone.NUMBER + " != '-' ";
        }

        @Override
        public String getSortOrder() {
            // Names are sorted ascending without regard to case.
            return Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
        }

        @Override
        public Uri getContentUri() {
            return Phone.CONTENT_URI;
        }
    }

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextWrapper context;
        // A detached fragment gets a DetachedContext, which makes the check below skip logging.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Sms"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Social_Links_View", params);
        }
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        return new SmsContactLoader(getActivity());
    }

    @Override
    public Command buildSendCommand(List<Contact> contacts) {
        // The command gets the application context, the mailbox context, the picked contacts and
        // the message type.
        return new ShareSmsCommand(getActivity().getApplicationContext(), new ShareSmsCommand.Params(getMailboxContext(), contacts, getMessageType()));
    }

    @Override
    public int getErrorMessageRes() {
        return R.string.reg_share_sms_error;
    }

    @Override
    public String getHeaderLabel() {
        String key = getString(R.string.extra_sms_fragment_label_key);
        // A label from the launching intent under a resource-defined key takes priority.
        String label = getActivity().getIntent().getStringExtra(key);
        if (label == null) {
            // The fallback label is formatted with the main domain string.
            label = getString(R.string.reg_share_chooser_sms_label, getString(R.string.main_domain));
        }
        return label;
    }

    @Override
    @Analytics
    public void send() {
        // The base send runs before the Type and Action event is logged.
        super.send();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Type", String.valueOf("Sms"));
        params.put("Action", String.valueOf("Send"));
        // Logging happens only when an activity was available.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Social_Links_Action", params);
        }
    }
}
