/*
 * Mirrors an account's mail contacts into the Android contacts provider as batches of
 * ContentProviderOperations, written as a sync adapter. syncContacts first loads the account's raw
 * contacts keyed by source id. For each contact it then queues either an insert of a new raw
 * contact with its data rows, or a delete of all data rows followed by fresh inserts. Last, it
 * queues deletes for raw contacts whose source id is not in the list. Each batch goes out in one
 * applyBatch call, and a failure is logged, not thrown.
 */
package unnamed;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes the mail address book of an account into the system contacts as raw contacts of the
 * account, each known by its source id; contacts that left the address book are removed.
 */
@LogConfig(logLevel = Level.D, logTag = "ContactManager")
public final class ContactManager {

    private static final Log LOG = Log.getLog(ContactManager.class);
    /**
     * The account type in every URI built by asSyncAdapter and in the raw contact query.
     */
    private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

    private ContactManager() {
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER and the account name and type to a URI. Without the flag, the
     * contacts provider only marks deleted rows as DELETED instead of removing them.
     */
    private static Uri asSyncAdapter(Uri uri, String accountName) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
    }

    public static boolean isContactsProviderAvailable(Context context) {
        // True only when the contacts authority resolves; a device may have no contacts provider.
        return context.getPackageManager().resolveContentProvider(ContactsContract.AUTHORITY, 0) != null;
    }

    /**
     * Inserts the contacts not yet in the system, rewrites the data of those that are, and deletes
     * the account's raw contacts that are no longer in the list.
     */
    public static void syncContacts(Context context, String accountName, List<ContactItem> contacts, int groupId) {
        ContentResolver resolver = context.getContentResolver();
        // Loaded once so that each contact is matched by a map lookup rather than a query.
        Map<String, Long> existing = loadRawContacts(resolver, accountName);
        Set<String> kept = new HashSet<>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ContactItem contact : contacts) {
            // The server id as text is the match key; for example, server id 42 matches the raw
            // contact whose SOURCE_ID is 42.
            String sourceId = String.valueOf(contact.getServerId());
            // Recorded whether the contact is inserted or updated, so the cleanup loop below keeps
            // it.
            kept.add(sourceId);
            Long rawContactId = existing.get(sourceId);
            if (rawContactId == null) {
                addContact(operations, accountName, sourceId, contact, groupId);
            } else {
                // An update deletes every data row of the raw contact and re-inserts them all.
                // Names, phones or addresses dropped on the server are removed without any
                // diffing.
                operations.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.Data.CONTENT_URI, accountName))
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactId)})
                        .withYieldAllowed(true)
                        .build());
                // The known id is used here, so the back reference argument of -1 is never read.
                addData(operations, accountName, rawContactId, -1, contact, groupId);
            }
        }
        // Raw contacts of the account whose source id was not in this list are deleted, and their
        // data rows go with them.
        for (Map.Entry<String, Long> entry : existing.entrySet()) {
            if (!kept.contains(entry.getKey())) {
                operations.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, accountName))
                        .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(entry.getValue())})
                        .withYieldAllowed(true)
                        .build());
            }
        }
        // All changes go in one batch. Yields are allowed, so the provider may commit it in parts,
        // and a failure partway can leave only some contacts written.
        apply(resolver, operations);
    }

    public static void deleteRawContacts(Context context, Account account) {
        // Removes every raw contact of the account in one delete; as a sync adapter, the rows are
        // removed rather than flagged.
        context.getContentResolver().delete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, account.name),
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
    }

    public static void deleteAccountSettings(Context context, Account account) {
        // Removes the account's row in the contacts Settings table, the kind of row
        // setUngroupedVisible inserts.
        context.getContentResolver().delete(asSyncAdapter(ContactsContract.Settings.CONTENT_URI, account.name),
                ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
    }

    /**
     * Whether the account's contacts outside any group show in the Contacts app.
     */
    public static void setUngroupedVisible(Context context, Account account, boolean visible) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A batch of one insert, so errors take the same logging path as syncContacts. A value of
        // 1 shows contacts outside every group, and 0 hides them.
        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.Settings.CONTENT_URI, account.name))
                .withValue(ContactsContract.Settings.ACCOUNT_NAME, account.name)
                .withValue(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0)
                .build());
        apply(context.getContentResolver(), operations);
    }

    private static Map<String, Long> loadRawContacts(ContentResolver resolver, String accountName) {
        Map<String, Long> result = new HashMap<>();
        // Queried without the sync adapter marks, and rows flagged DELETED are skipped. A contact
        // deleted on the device but not yet purged is therefore treated as absent and inserted
        // again.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID},
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
                        + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{accountName, ACCOUNT_TYPE}, null);
        // A null cursor yields an empty map, and then every contact is inserted as new.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is SOURCE_ID and column 0 is _ID, as in the projection; two raw
                    // contacts with one source id keep only the last one read.
                    result.put(cursor.getString(1), cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private static void addContact(List<ContentProviderOperation> operations, String accountName, String sourceId,
                                   ContactItem contact, int groupId) {
        // The index the insert will have in the batch, taken before adding it; the data rows refer
        // to it and get the new raw contact id when the batch runs. Example: with 5 operations
        // queued, the insert lands at 5 and its data rows back-reference 5.
        int backReference = operations.size();
        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, accountName))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, sourceId)
                .withYieldAllowed(true)
                .build());
        // -1 tells addData that the id is not known yet, so the back reference is used.
        addData(operations, accountName, -1, backReference, contact, groupId);
    }

    /**
     * Adds the data rows of a raw contact given by id, or by the back reference of its insert when
     * the id is -1.
     */
    private static void addData(List<ContentProviderOperation> operations, String accountName, long rawContactId,
                                int backReference, ContactItem contact, int groupId) {
        Uri dataUri = asSyncAdapter(ContactsContract.Data.CONTENT_URI, accountName);
        // The structured name row is always written, even when both names are null.
        operations.add(dataInsert(dataUri, rawContactId, backReference)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName())
                .build());
        // An empty nick or email is skipped, so no blank rows are written for them.
        if (!TextUtils.isEmpty(contact.getNick())) {
            operations.add(dataInsert(dataUri, rawContactId, backReference)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contact.getNick())
                    .build());
        }
        if (!TextUtils.isEmpty(contact.getEmail())) {
            // The email type is fixed to TYPE_OTHER whatever the source.
            operations.add(dataInsert(dataUri, rawContactId, backReference)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                    .build());
        }
        // One data row per phone; an empty list adds none.
        for (ContactItem.ContactField phone : contact.getPhones()) {
            operations.add(dataInsert(dataUri, rawContactId, backReference)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getValue())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType())
                    .build());
        }
        // A group id of zero or less means no group, and no membership row is added.
        if (groupId > 0) {
            operations.add(dataInsert(dataUri, rawContactId, backReference)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                    .build());
        }
    }

    private static ContentProviderOperation.Builder dataInsert(Uri dataUri, long rawContactId, int backReference) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(dataUri);
        // A known id of 0 or more is written directly. -1 switches to the back reference, which
        // the provider replaces with the id from the insert at that batch index.
        if (rawContactId >= 0) {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        } else {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference);
        }
        return builder;
    }

    private static void apply(ContentResolver resolver, ArrayList<ContentProviderOperation> operations) {
        // An empty batch is skipped, as when the list is empty and the account has no raw
        // contacts.
        if (operations.isEmpty()) {
            return;
        }
        try {
            // Operations run in list order, and data rows depend on an earlier insert through its
            // back reference, so the order built above matters.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            // The failure is only logged, and the method returns normally either way.
            LOG.e("contacts batch failed", e);
        }
    }
}
