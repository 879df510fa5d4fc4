/*
 * Reads the device's shared contacts store and turns its rows into Contact objects that carry an
 * email. Each public lookup follows the same two-stage path: a first query collects raw contact
 * ids into a "raw_contact_id IN (...)" clause, and a second query on the Data table fetches the
 * email, structured-name and nickname rows for those ids. getContacts then folds each raw
 * contact's rows into one Contact, closes the cursor and drops contacts without an email. Raw
 * contacts of the 'tormail.pelraro.ru' account type are left out in most paths; getSystemContacts
 * can include them, and matchEmails does not filter by account.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AddressbookSuggestion;

@LogConfig(logTag = "SystemContactsProviderHelper", logLevel = Level.D)
public class SystemContactsProviderHelper {

    /**
     * Column positions in the five-column projection used by the Data queries: 0 is the raw
     * contact id, 1 the mimetype, and 2 to 4 the generic data1 to data3 columns. Several names
     * share a position because each data kind stores its values in the same generic columns, so
     * position 2 holds an email address on email rows and a nickname on nickname rows.
     */
    public static final int COLUMN_DATA1 = 2;
    public static final int COLUMN_DATA2 = 3;
    public static final int COLUMN_DATA3 = 4;
    public static final int COLUMN_EMAIL_ADDRESS = 2;
    public static final int COLUMN_FAMILY_NAME = 4;
    public static final int COLUMN_GIVEN_NAME = 3;
    public static final int COLUMN_FULL_NAME = 2;
    public static final int COLUMN_NICK_NAME = 2;
    public static final int COLUMN_MIMETYPE = 1;
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_EMAIL_TYPE = 3;


    /**
     * Returns device contacts that have a non-empty email. When the flag is false, raw contacts
     * whose account_type is 'tormail.pelraro.ru' are left out.
     */
    public static List<Contact> getSystemContacts(Context context, boolean selectTormailContacts) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };

        // The id list and the mimetype filter are inlined into the selection as text, so no
        // selection arguments are passed and the row order is left to the provider.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, getWhereString(context,
                selectTormailContacts), null, null);

        // A null cursor from the resolver gives an empty list instead of an exception.
        if (cursor == null) {
            return new ArrayList<Contact>();
        }
        return getContacts(cursor);
    }

    /**
     * Groups Data rows by raw contact id, so an email row and a name row of the same raw contact
     * fill one object: rows (7, email, "ann@x") and (7, name, "Ann", "Lee") become one Contact. A
     * repeated kind for the same id calls the same setter again on that object. The cursor is
     * closed in finally even when reading fails, so callers must not use it afterwards.
     */
    private static List<Contact> getContacts(Cursor cursor) {
        Map<Long, Contact> contactMap = new HashMap<Long, Contact>();

        try {
            while (cursor != null && cursor.moveToNext()) {
                Long contactId = cursor.getLong(COLUMN_ID);
                Contact contact = contactMap.get(contactId);
                if (contact != null) {
                    setValue(contact, cursor);
                } else {
                    contact = new Contact();
                    contactMap.put(contactId, contact);
                    setValue(contact, cursor);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // The map's values come out in HashMap order, so the returned list has no defined
        // ordering.
        return removeEmptyEmails(contactMap.values());
    }

    /**
     * Removing through the iterator of the map's values view also deletes the entry from the
     * backing map; the survivors are then copied into a new list.
     */
    private static List<Contact> removeEmptyEmails(Collection<Contact> contacts) {
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (TextUtils.isEmpty(contact.getEmail())) {
                iterator.remove();
            }
        }
        return new ArrayList<Contact>(contacts);
    }

    /**
     * Builds the selection for getSystemContacts. With the flag true the raw-contacts query has no
     * selection and every raw contact id is listed; with it false, raw contacts of the named
     * account type are skipped. Example: ids 3 and 9 give "raw_contact_id IN ( 3,9," before
     * appendMimeTypeSelection trims and closes it.
     */
    private static String getWhereString(Context context, boolean withModeCheckHidden) {
        Cursor cursor = null;
        String clause = withModeCheckHidden ? null : "(account_type IS NULL OR account_type != 'tormail.pelraro.ru')";
        StringBuilder whereString = new StringBuilder();
        whereString.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
        try {
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    clause, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Every id is followed by a comma; appendMimeTypeSelection removes the final
                    // character afterwards.
                    whereString.append(String.valueOf(cursor.getLong(0))).append(",");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        appendMimeTypeSelection(whereString);
        return whereString.toString();
    }

    /**
     * Copies one Data row into the contact according to its mimetype; rows of any other type are
     * ignored, although the selections built here only let these three types through.
     */
    private static void setValue(Contact contact, Cursor cursor) {
        String mimeType = cursor.getString(COLUMN_MIMETYPE);
        switch (mimeType) {
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                contact.setEmail(cursor.getString(COLUMN_EMAIL_ADDRESS));
                break;
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                // Given and family name come from positions 3 and 4, which are data2 and data3 on
                // a structured-name row.
                contact.setName(cursor.getString(COLUMN_GIVEN_NAME));
                contact.setLastName(cursor.getString(COLUMN_FAMILY_NAME));
                break;
            case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                contact.setNick(cursor.getString(COLUMN_NICK_NAME));
                break;
            default:
                break;

        }
    }

    /**
     * Turns a cursor of contact ids at position 0 into "contact_id IN ( a,b) AND (account_type IS
     * NULL OR account_type != 'tormail.pelraro.ru')" for a RawContacts query, and closes the
     * cursor.
     */
    private static String buildWhereContactIdString(Cursor cursor) {
        StringBuilder whereString = new StringBuilder();
        whereString.append(ContactsContract.Data.CONTACT_ID).append(" IN ( ");
        try {
            while (cursor.moveToNext()) {
                whereString.append(String.valueOf(cursor.getLong(0))).append(",");
            }
        } finally {
            cursor.close();
        }
        // The prefix keeps the length above one, so this always drops one character: the trailing
        // comma, or the space after "(" when the cursor was empty, which gives "IN ()".
        if (whereString.length() > 1) {
            whereString.setLength(whereString.length() - 1);
        }
        whereString.append(")");
        whereString.append(" AND (account_type IS NULL OR ").append("account_type").append(" != '").append(
                "tormail.pelraro.ru").append("')");
        return whereString.toString();
    }

    /**
     * Builds the same kind of id list from raw contact ids at position 0, for a Data query; a null
     * cursor gives an empty list.
     */
    private static String buildWhereRawContactIdString(Cursor cursor) {
        StringBuilder whereString = new StringBuilder();
        whereString.append(ContactsContract.Data.RAW_CONTACT_ID).append(" IN ( ");
        try {
            while (cursor != null && cursor.moveToNext()) {
                whereString.append(String.valueOf(cursor.getLong(0))).append(",");
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        appendMimeTypeSelection(whereString);
        return whereString.toString();
    }

    /**
     * Closes the id list the caller started and limits rows to structured-name, email and nickname
     * items, the only kinds setValue reads. The length check always removes one character, either
     * the last comma or the space after "(".
     */
    private static void appendMimeTypeSelection(StringBuilder whereString) {
        if (whereString.length() > 1) {
            whereString.setLength(whereString.length() - 1);
        }
        whereString.append(")");
        whereString.append(" AND ");
        whereString.append(ContactsContract.Data.MIMETYPE).append(" IN ('");
        whereString.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).append("','");
        whereString.append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("','");
        whereString.append(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).append("')");
    }

    /**
     * First stage of getSudggestions. The contacts filter URI matches contacts against the prefix,
     * with the row count capped at number through the limit query parameter. Their contact ids
     * then select the raw contacts outside the excluded account type, and the returned cursor
     * lists those raw contact ids.
     */
    private static Cursor getRawContactsId(ContentResolver cr, String prefix, int number) {
        Cursor cursor = cr.query(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(prefix))
                        .buildUpon()
                        .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(number)).build(),
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        return cr.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID}, buildWhereContactIdString(cursor), null, null);
    }

    /**
     * Returns Contacts with an email whose contact matched the prefix through the provider's
     * filter. number bounds the matched contacts, not the raw contacts, so one contact with
     * several raw contacts can give several entries.
     */
    public static List<Contact> getSudggestions(Context context, String prefix, int number) {
        final ContentResolver cr = context.getContentResolver();
        Cursor rawContactIdCursor = getRawContactsId(cr,
                prefix, number);

        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, buildWhereRawContactIdString(rawContactIdCursor), null, null);

            return getContacts(cursor);
    }

    /**
     * Selects email rows whose address matches any of the LIKE patterns, outside the excluded
     * account type, and turns their raw contact ids into an IN clause. The limit is appended to
     * the sort order, so at most number email rows are read, highest raw contact id first. A raw
     * contact with two matching emails is listed twice, which IN tolerates.
     */
    private static String getWhereStringFromRawContacts(ContentResolver cr, String[] selectionArgs, int number) {
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA};

        Cursor rawContactIdCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, getWhereString(selectionArgs),
                selectionArgs, ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + String.valueOf(number));
        return buildWhereRawContactIdString(rawContactIdCursor);
    }

    /**
     * Works like getWhereStringFromRawContacts but matches addresses exactly through IN, with no
     * account filter and no limit; ordering by raw contact id only affects the order of the id
     * list.
     */
    private static String getWhereInStringFromRawContacts(ContentResolver cr, String[] selectionArgs) {
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA};

        Cursor rawContactIdCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, getWhereInString(selectionArgs),
                selectionArgs, ContactsContract.Data.RAW_CONTACT_ID);
        return buildWhereRawContactIdString(rawContactIdCursor);
    }

    /**
     * The patterns in selectionArgs are bound as given, so callers supply any wildcard, for
     * example "ann%". The first query finds the matching raw contacts; this one loads their name,
     * email and nickname rows, and each resulting Contact is wrapped with the given type.
     */
    public static List<AddressbookSuggestion> getEmailStartWithSudggestions(Context context, String[] selectionArgs, int number, AddressbookAutoCompleteAdapter.SudggestionType type) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                getWhereStringFromRawContacts(cr, selectionArgs, number), null, null);
        List<Contact> contacts = getContacts(cursor);
        List<AddressbookSuggestion> suggestions = new ArrayList<AddressbookSuggestion>();
        for (Contact contact : contacts) {
            suggestions.add(new AddressbookSuggestion(contact, type));
        }
        return suggestions;
    }

    /**
     * Finds the raw contacts that own one of the given addresses exactly, with no account-type
     * filter, and returns them merged as in getContacts.
     */
    public static List<Contact> matchEmails(Context context, String[] selectionArgs) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};

        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                getWhereInStringFromRawContacts(cr, selectionArgs), null, null);
        return new ArrayList<Contact>(getContacts(cursor));
    }

    /**
     * With two patterns this builds: mimetype ='<email item type>' AND (account_type IS NULL OR
     * account_type != 'tormail.pelraro.ru') AND ( data1 LIKE ?  OR data1 LIKE ? ). One placeholder
     * per argument keeps the count equal to selectionArgs.length, which the query needs for
     * binding.
     */
    private static String getWhereString(String[] selectionArgs) {
        StringBuilder whereClause = new StringBuilder();

        whereClause.append(ContactsContract.Data.MIMETYPE).append(" ='").append(
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("' AND ");
        whereClause.append("(account_type IS NULL OR ").append("account_type").append(" != '").append("tormail.pelraro.ru").append("') AND ");
        whereClause.append("( ");
        for (int i = 0; i < selectionArgs.length; i++) {
            whereClause.append(ContactsContract.CommonDataKinds.Email.DATA).append(" ").append("LIKE ? ");
            if (i != selectionArgs.length - 1) {
                whereClause.append(" OR ");
            }
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Two addresses give "mimetype ='<email item type>' AND data1 IN (  ?, ? )"; the number of
     * placeholders must match selectionArgs.length for the query to bind them.
     */
    private static String getWhereInString(String[] selectionArgs) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(ContactsContract.Data.MIMETYPE).append(" ='").append(
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).append("' AND ");
        whereClause.append(ContactsContract.CommonDataKinds.Email.DATA).append(" IN ( ");
        for (int i = 0; i < selectionArgs.length; i++) {
            whereClause.append(" ?");
            if (i != selectionArgs.length - 1) {
                whereClause.append(",");
            }
        }
        whereClause.append(" )");
        return whereClause.toString();
    }

}
