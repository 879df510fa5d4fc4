/*
 * Base for commands that collect a set of email addresses and report which of them are known as
 * contacts. A subclass supplies collectEmails, which turns the params values into addresses using
 * the message DAO. request() first drops null. It then checks the remaining addresses against the
 * app's contact content provider, and sends only the ones not found there to the system contacts
 * helper. The result is the union of both sets. The params pair a key with a varargs array and
 * compare the array by content.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

import unnamed.AddressListParser;
import unnamed.CommandStatusUtils;
import unnamed.ParsedAddress;

@ExecutionPool(pool = "DATABASE")
public abstract class GetEmailsInAddressbookBase<T extends GetEmailsInAddressbookBase.AddressbookParams> extends CommandStatusUtils<T, MailMessage, Integer> {
    private Context context;

    public static class AddressbookParams {
        private final String key;
        private final String[] values;

        public AddressbookParams(String key, String... values) {
            this.key = key;
            this.values = values;
        }

        public String[] getValues() {
            // Returns a copy, so callers cannot change the array held in the params. A null array
            // would fail here.
            return Arrays.copyOf(values, values.length);
        }

        public String getKey() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AddressbookParams that = (AddressbookParams) o;

            if (key != null ? !key.equals(that.key) : that.key != null) return false;
            // Compares the arrays element by element. Two params holding different arrays with the
            // same strings are equal, and hashCode uses Arrays.hashCode to match.
            if (!Arrays.equals(values, that.values)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (values != null ? Arrays.hashCode(values) : 0);
            return result;
        }
    }

    public GetEmailsInAddressbookBase(Context context, T params) {
        super(context, MailMessage.class, params);
        this.context = context;
    }

    /**
     * Asks the system contacts helper to match the addresses and keeps each matched contact's
     * email. Duplicate contacts fold into one set entry.
     */
    private Set<String> findContactEmails(Set<String> values) {
        List<Contact> list = SystemContactsProviderHelper.matchEmails(context, values.toArray(new String[0]));
        Set<String> foundEmails = new HashSet<>();
        for (Contact c : list) {
            foundEmails.add(c.getEmail());
        }
        return foundEmails;
    }

    protected Set<String> queryExistingEmails(Set<String> values) {
        // Builds one placeholder per address, then drops the trailing comma. For two addresses,
        // "email IN ( " becomes "email IN ( ? ,? ," and then "email IN ( ? ,?  )", bound to the
        // two values. An empty set would leave no placeholders, which is why request() skips the
        // call in that case.
        StringBuilder queryBuilder = new StringBuilder("email IN ( ");
        for (String name : values) {
            queryBuilder.append("? ,");
        }
        queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        queryBuilder.append(" )");

        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI,
                new String[]{BaseColumns._ID, "email"},
                queryBuilder.toString(),
                values.toArray(new String[0]),
                null);
        Set<String> emails = new HashSet<>();
        try {
            // Reads the email column of every returned row, so the result holds only addresses the
            // provider actually has.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                emails.add(cursor.getString(cursor.getColumnIndex("email")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return emails;
    }

    /**
     * Takes the first address parsed from the From value. If parsing yields nothing, the raw From
     * string is used. A null From gives null, which request() later removes.
     */
    protected String getSenderEmail(MailItem item) {
        String from = null;
        if (item.getFrom() != null) {
            ParsedAddress[] parsedAddresses = AddressListParser.parseToken(item.getFrom());
            if (parsedAddresses.length > 0) {
                from = parsedAddresses[0].getEmail();
            } else {
                from = item.getFrom();
            }
        }
        return from;
    }

    /**
     * Must return a mutable set, because request() removes entries from it.
     */
    protected abstract Set<String> collectEmails(Dao<MailMessage, Integer> dao, String... values) throws SQLException;

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            Set<String> requestedNames = collectEmails(dao, getParams().getValues());
            // Items without a sender give no email to look up.
            requestedNames.remove(null);
            // Wrapping the provider result in a new HashSet gives a set that addAll can extend
            // below.
            Set<String> emails = requestedNames.isEmpty() ? new HashSet<String>()
                    : new HashSet<>(queryExistingEmails(requestedNames));
            // What is left after this are the addresses the app's own provider did not know. Only
            // these go to the system contacts lookup.
            requestedNames.removeAll(emails);
            if (!requestedNames.isEmpty()) {
                Set<String> existingEmails = findContactEmails(requestedNames);
                emails.addAll(existingEmails);
            }
            response = new AsyncDbHandler.CommonResponse<>(emails);
        } catch (IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }
}
