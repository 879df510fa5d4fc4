/*
 * Serves contacts and their phones through a content provider backed by ContactsHelper's database.
 * Each request URI is matched to one route code: all contacts, one contact by id, the contacts of
 * one account, search, or the phones of one contact. Each CRUD method switches on that code,
 * builds the table, selection and arguments, runs plain SQLite calls, and rejects unmatched URIs
 * with IllegalArgumentException. Account and email are read from fixed path segments, and phone
 * rows are tied to a contact through a sub-select on account and email. Writes notify observers of
 * the request URI, and query cursors watch that URI.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.List;

import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommonUtils;

@LogConfig(logTag = "ContactsProvider", logLevel = Level.V)
public class ContactsProvider extends OrmContentProvider {

    /**
     * Unmatched URIs give NO_MATCH, which falls to the default branch of every switch below.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int ALL = 1;
    private static final int ID = 2;
    private static final int ALL_FOR_ACCOUNT = 3;
    private static final int SEARCH = 4;
    private static final int PHONES_FOR_CONTACT = 5;
    public static final String CONTACTS_AUTHORITY = "tormail.mail.ru.contacts";

    static {
        // Each route is registered under two pattern spellings; "#" matches a numeric segment and
        // "*" any single segment, so a phone URI has the form contact_phones/<account>/<email>.
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "/", ALL);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "#", ID);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "account/*", ALL_FOR_ACCOUNT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "search/*", SEARCH);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + Phone.URI_PART + "/*/*", PHONES_FOR_CONTACT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/", ALL);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "#", ID);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "account/*", ALL_FOR_ACCOUNT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "search/*", SEARCH);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, Phone.URI_PART + "/*/*", PHONES_FOR_CONTACT);
    }

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        return new ContactsHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // The search and account routes report the list type, like the full table; only the
        // numeric id route is a single item.
        switch (sUriMatcher.match(uri)) {
        case ALL:
        case ALL_FOR_ACCOUNT:
        case SEARCH:
            return Contact.CONTENT_TYPE;
        case ID:
            return Contact.CONTENT_ITEM_TYPE;
        case PHONES_FOR_CONTACT:
            return Phone.CONTENT_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notify(Uri uri) {
        // A null observer means that every registered observer of the URI, including cursors from
        // query, is told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
        case ALL:
            // The selection limits which contacts are deleted, and only phones of contacts that no
            // longer exist are deleted.
            count = db.delete(Contact.TABLE_NAME, selection, selectionArgs);
            db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " NOT IN (SELECT " + Contact._ID + " FROM "
                    + Contact.TABLE_NAME + ")", null);
            break;
        case ID:
            // The same id string removes the contact row and every phone row whose contact column
            // holds it.
            String contactId = getContactId(uri);
            count = db.delete(Contact.TABLE_NAME, Contact._ID + " = ?", new String[] { contactId });
            db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " = ?", new String[] { contactId });
            break;
        case ALL_FOR_ACCOUNT:
            // Restricts the delete to the account from the URI's second segment, then ANDs the
            // caller's selection.
            count = db.delete(Contact.TABLE_NAME, Contact.COL_NAME_ACCOUNT + " = ?"
                    + (selection == null ? "" : " AND " + selection),
                    CommonUtils.concatStrings(selectionArgs, new String[] { getContactAccount(uri) }));
            break;
        case PHONES_FOR_CONTACT:
            String email = getContactEmail(uri);
            String account = getContactAccount(uri);
            // The sub-select resolves the contact id from account and email, so the arguments must
            // stay in that order to match its two placeholders.
            count = db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " = " + getContactIdSelect(),
                    new String[] { account, email });
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when nothing was deleted.
        notify(uri);

        return count;
    }

    private String getContactIdSelect() {
        return "(SELECT " + Contact._ID + " FROM " + Contact.TABLE_NAME + " WHERE "
                + Contact.COL_NAME_ACCOUNT + " = ? AND " + Contact.COL_NAME_EMAIL + " = ?" + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (initialValues == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }
        // Copies the values so that adding the contact column for a phone does not change the
        // caller's object.
        ContentValues values = new ContentValues(initialValues);
        // Ids are always generated by the database, so a supplied _id is refused for both contacts
        // and phones.
        if (values.containsKey(Contact._ID)) {
            throw new IllegalArgumentException("Content Values for contact shouldn't contain " + Contact._ID + "key");
        }
        Uri resultUri;
        switch (sUriMatcher.match(uri)) {
        case ALL:
            resultUri = insertContact(uri, values);
            break;
        case PHONES_FOR_CONTACT:
            resultUri = insertPhone(uri, values);
            break;
        default:
            throw new IllegalArgumentException("Cant insert to the uri " + uri);
        }
        return resultUri;
    }

    /**
     * Returns 0 when no contact has this account and email, and insertPhone then stores that 0 as
     * the phone's contact.
     */
    private long findContactId(String account, String email) {
        SQLiteDatabase db = getDataBaseHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(Contact.TABLE_NAME, new String[] { Contact._ID }, Contact.COL_NAME_ACCOUNT + " = ? AND "
                    + Contact.COL_NAME_EMAIL + " = ?", new String[] { account, email }, null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Uri insertContact(Uri uri, ContentValues values) {
        final SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, which the check below turns into an
        // SQLException.
        long rowId = db.insert(Contact.TABLE_NAME, "", values);
        if (rowId > 0) {
            // Appends the row id to the base URI, so row 42 gives <authority>/42, which the id
            // route matches.
            Uri insertedContactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, rowId);
            notify(insertedContactUri);
            return insertedContactUri;
        }
        throw new SQLException("Error while inserting " + uri + " with content values " + values);
    }

    private Uri insertPhone(Uri uri, ContentValues values) {
        String email = getContactEmail(uri);
        String account = getContactAccount(uri);
        long contactId = findContactId(account, email);
        values.put(Phone.COL_NAME_CONTACT, contactId);
        final SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        long rowId = db.insert(Phone.TABLE_NAME, "", values);
        if (rowId > 0) {
            // The returned URI appends the phone row id to the request URI, while observers of the
            // request URI itself are notified.
            Uri insertedPhoneUri = ContentUris.withAppendedId(uri, rowId);
            notify(uri);
            return insertedPhoneUri;
        }
        throw new SQLException("Error while inserting " + uri + " with content values " + values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String sqlTableName;
        String sqlSelection;
        String sqlSelectionArgs[];
        switch (sUriMatcher.match(uri)) {

        case ALL:
            sqlTableName = Contact.TABLE_NAME;
            // Empty so that the caller's selection, if any, is used alone.
            sqlSelection = "";
            sqlSelectionArgs = selectionArgs;
            break;
        case ALL_FOR_ACCOUNT:
            sqlTableName = Contact.TABLE_NAME;
            sqlSelectionArgs = CommonUtils.concatStrings(selectionArgs,
                    new String[] { getContactAccount(uri) });
            sqlSelection = Contact.COL_NAME_ACCOUNT + " = ?";
            break;
        case ID:
            sqlTableName = Contact.TABLE_NAME;
            sqlSelectionArgs = CommonUtils
                    .concatStrings(selectionArgs, new String[] { getContactId(uri) });
            sqlSelection = Contact._ID + " = ?";
            break;
        case PHONES_FOR_CONTACT:
            sqlTableName = Phone.TABLE_NAME;
            sqlSelection = Phone.COL_NAME_CONTACT + " = " + getContactIdSelect();
            sqlSelectionArgs = CommonUtils.concatStrings(selectionArgs, new String[] { getContactAccount(uri),
                    getContactEmail(uri) });
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }

        /* join the uri selection with the user selection */
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(sqlSelection)) {
                // For example, the account route with the selection "priority > ?" becomes
                // "account = ? AND priority > ?".
                sqlSelection = sqlSelection + " AND " + selection;
            } else {
                sqlSelection = selection;
            }
        }

        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        Cursor res = db.query(sqlTableName, projection, sqlSelection, sqlSelectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI so that notify calls on it make the cursor's
        // observers reload.
        res.setNotificationUri(getContext().getContentResolver(), uri);
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }
        String sqlSelection;
        String sqlSelectionArgs[] = selectionArgs;
        // Only the full-table and account routes can be updated; id and phone URIs are rejected,
        // and the update always targets the contact table.
        switch (sUriMatcher.match(uri)) {
        case ALL:
            // The caller's selection is used unchanged, and a null selection updates every contact
            // row.
            sqlSelection = selection;
            break;
        case ALL_FOR_ACCOUNT:
            sqlSelection = Contact.COL_NAME_ACCOUNT
                    + " = ?"
                    + (selection == null ? "" : " AND " + selection);
            sqlSelectionArgs = CommonUtils.concatStrings(sqlSelectionArgs, new String[] { getContactAccount(uri) });
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int updatedCount = getDataBaseHelper().getWritableDatabase()
                .update(Contact.TABLE_NAME, values, sqlSelection, sqlSelectionArgs);
        notify(uri);
        return updatedCount;
    }

    private String getContactId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 1) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        // Takes the last segment, for example "42" for <authority>/42.
        return pathSegments.get(pathSegments.size() - 1);
    }

    private String getContactAccount(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 2) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        return pathSegments.get(1);
    }

    private String getContactEmail(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 3) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        return pathSegments.get(2);
    }
}
