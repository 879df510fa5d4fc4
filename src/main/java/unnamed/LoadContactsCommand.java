/*
 * Command that builds the contact list for the params it is given. Contacts from the app's own
 * content provider are combined with device contacts. Duplicates collapse through a set, the
 * result is sorted by the comparator below and cut to the requested limit. Merging also logs an
 * analytics event with the formatted count of device contacts.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

public class LoadContactsCommand extends CommandResult<LoadContactsCommand.ContactsParams, List<Contact>> {

    private final Context context;

    public LoadContactsCommand(Context context, ContactsParams params) {
        super(params);
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    @Override
    protected List<Contact> onExecute() {
        return loadContacts();
    }

    protected List<Contact> loadContacts() {

        final List<Contact> contactsFromDB = queryContacts();

        final List<Contact> systemContacts = new ArrayList<Contact>();

        // Device contacts are added only with the permission granted; otherwise only stored
        // contacts remain.
        if (Permission.READ_CONTACTS.isGranted(context)) {
            systemContacts.addAll(SystemContactsProviderHelper.getSystemContacts(context, false));
        }

        List<Contact> contacts = mergeContacts(contactsFromDB, systemContacts);

        // A limit of 0 or less returns everything; e.g. limit 10 over 4 contacts keeps all 4,
        // limit 2 keeps the first 2 of the sorted list.
        int limit = getParams().getLimit();

        if (limit > 0 && contacts.size() > 0) {
            // subList returns a view backed by the merged list rather than a copy.
            contacts = contacts.subList(0, limit >= contacts.size() ? contacts.size() : limit);
        }
        return contacts;
    }

    /**
     * Reads every row of Contact.CONTENT_URI; a null cursor yields an empty list, and the cursor
     * is closed even when reading throws.
     */
    private List<Contact> queryContacts() {
        List<Contact> resultContacts = null;
        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{"_id", "email", "name",
                            "lastname", "display_name", "account", "priority"},
                    null, null, null);
            if (cur != null) {
                resultContacts = new ArrayList<Contact>(cur.getCount());
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    resultContacts.add(readContact(cur));
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return resultContacts == null ? new ArrayList<Contact>() : resultContacts;
    }

    /**
     * Columns are looked up by name on each row, matching the projection requested in
     * queryContacts.
     */
    private static Contact readContact(Cursor c) {
        final String email = c.getString(c.getColumnIndex("email"));
        final String name = c.getString(c.getColumnIndex("name"));
        final String lastName = c.getString(c.getColumnIndex("lastname"));
        final String displayName = c.getString(c.getColumnIndex("display_name"));
        final String account = c.getString(c.getColumnIndex("account"));
        final int priority = c.getInt(c.getColumnIndex("priority"));
        return new Contact(email, name, lastName, displayName, priority, account);
    }

    /**
     * Which duplicates collapse depends on Contact's equals and hashCode; the set gives no order,
     * so the sort fixes it.
     */
    @Analytics
    private List<Contact> mergeContacts(List<Contact> contacts,
                                        List<Contact> systemContacts) {
        final Set<Contact> uniqueContacts = new HashSet<Contact>();
        uniqueContacts.addAll(contacts);
        uniqueContacts.addAll(systemContacts);
        final List<Contact> contactsMerged = new ArrayList<Contact>(uniqueContacts);
        Collections.sort(contactsMerged, new ContactComparator(getParams().isSortByPriority()));

        uniqueContacts.clear();

        final Context c = getContext();
        final Map<String, String> keyVals = new LinkedHashMap<String, String>();

        ContactsFragment.ContactFormatter sContactsFormatter = null;
        sContactsFormatter = new ContactsFragment.ContactFormatter("50");
        keyVals.put("size", String.valueOf(sContactsFormatter.format(systemContacts.size())));
        boolean e = sContactsFormatter.isEnabled();

        // The event is logged only when the context is not a DetachedContext and the formatter
        // reports disabled; without the permission the logged count comes from an empty list.
        if (!(c instanceof DetachedContext) && !e) {
            AnalyticsLoggerProvider.getAnalyticsLogger(c)
                    .log("Addr_Book_System_State", keyVals);
        }

        return contactsMerged;
    }

    /**
     * Default params mean no limit and name order without priority.
     */
    public static class ContactsParams {
        private final int limit;
        private final boolean sortByPriority;

        public ContactsParams() {
            limit = 0;
            sortByPriority = false;
        }

        public ContactsParams(int limit, boolean sortByPriority) {
            this.limit = limit;
            this.sortByPriority = sortByPriority;
        }

        public int getLimit() {
            return limit;
        }

        public boolean isSortByPriority() {
            return sortByPriority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof ContactsParams)) return false;

            ContactsParams params_ = (ContactsParams) o;

            return limit == params_.limit && sortByPriority == params_.sortByPriority;
        }

        /**
         * Same scheme as Boolean.hashCode; e.g. limit 5 with priority gives 5*31+1231 = 1386.
         */
        @Override
        public int hashCode() {
            int result = limit;
            result = 31 * result + (sortByPriority ? 1231 : 1237);
            return result;
        }
    }

    /**
     * Orders by descending priority when enabled, then by last name or, when that is null, display
     * name ignoring case, then by email ignoring case.
     */
    static class ContactComparator implements Serializable, Comparator<Contact> {
        private static final long serialVersionUID = 1752426154794947812L;
        private final boolean mSortByPriority;

        public ContactComparator(boolean sortByPriority) {
            mSortByPriority = sortByPriority;
        }

        @Override
        public int compare(Contact lhs, Contact rhs) {
            if (mSortByPriority && lhs.getPriority() != rhs.getPriority()) {
                // Higher priority sorts first: lhs 3 against rhs 1 gives 1-3 = -2, so lhs comes
                // earlier.
                return (rhs.getPriority() - lhs.getPriority());
            }

            final String lhsName = (lhs.getLastName() != null ? lhs.getLastName() : lhs.getDisplayName());
            final String rhsName = (rhs.getLastName() != null ? rhs.getLastName() : rhs.getDisplayName());
            int result = lhsName.compareToIgnoreCase(rhsName);
            if (0 == result) {
                result = lhs.getEmail().compareToIgnoreCase(rhs.getEmail());
            }
            return result;
        }
    }
}
