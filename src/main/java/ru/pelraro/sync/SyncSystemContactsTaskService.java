/*
 * Runs as a background job that copies the app's stored contacts into the system contacts
 * provider. runJob checks the account from the job extras, both contacts permissions and the
 * provider, then asks whether that account supports the address book; only then does it run
 * syncAccounts inside a BaseRequest. syncAccounts either sends each account's rows from
 * Contact.CONTENT_URI through loadContacts and buildContactItems into ContactManager.syncContacts,
 * or wipes the account's system data. A per-account marker kept in the account's user data records
 * whether a sync has completed; syncAccountContacts reads it and then writes it.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseRequest;
import unnamed.ContactItem;
import unnamed.ContactManager;
import unnamed.JobParams;

/**
 * Job that synchronizes the contacts of every account in the system with the system contacts
 */

@LogConfig(logLevel = Level.D, logTag = "SyncSystemContactsTaskService")
public class SyncSystemContactsTaskService extends AbstractJobService {

    @Override
    protected int runJob(JobParams params) {
        // The account is required even though syncAccounts later walks every account, because it
        // decides the address-book feature check below.
        Account account = params.getExtras().getParcelable("bundle_account");
        if (account == null) {
            throw new IllegalArgumentException("task cannot be executed without account");
        }
        Context context = getApplicationContext();
        // Both read and write permissions are needed; lacking either one, or lacking the provider,
        // gives the same result code 2.
        if (Permission.READ_CONTACTS.isGranted(context) && Permission.WRITE_CONTACTS.isGranted(context)) {
            if (!ContactManager.isContactsProviderAvailable(context)) {
                return 2;
            }
            boolean contactsFeatureAvailable = CommonDataManager.from(getApplicationContext()).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK);
            if (contactsFeatureAvailable) {
                // compute returns 0 after the sync, and returnOnError(1) sets the value get()
                // yields on error, so the job result is 0 or 1 from here.
                int error = new BaseRequest<Integer, Context>(context) {
                    @Override
                    protected Integer compute(Context param) {
                        // The sync setting is read when compute runs and decides between copying
                        // and wiping for all accounts at once.
                        boolean syncEnabled = BaseSettingsActivity.isSyncEnabled(param);
                        SyncSystemContactsTaskService.this.syncAccounts(param, syncEnabled);
                        return 0;
                    }
                }
                        .returnOnError(1)
                        .get();
                return error;
            } else {
                // An account without the address-book feature reports 0 and no contacts are
                // touched.
                return 0;
            }
        } else {
            return 2;
        }
    }

    /**
     * Every account of type "tormail.pelraro.ru" is handled, not only the one from the job extras.
     * With sync disabled, each account's system contacts and settings are removed and its marker
     * is reset to 0.
     */
    private void syncAccounts(Context context, boolean syncEnabled) {
        for (Account account : Authenticator.getInstance(context.getApplicationContext()).getAccounts("tormail.pelraro.ru")) {
            if (syncEnabled) {
                List<Contact> contacts = loadContacts(getApplicationContext(), account.name);
                syncAccountContacts(account, contacts);
            } else {
                // Delete all contact groups and contacts
                ContactManager.deleteRawContacts(context, account);
                ContactManager.deleteAccountSettings(context, account);
                // Clean the account sync marker
                setSyncMarker(context, account, 0);
            }
        }
    }

    private void syncAccountContacts(Account account, List<Contact> contacts) {
        // Marker 0 is both the unset value and the value written after a wipe, so turning sync
        // back on makes ungrouped contacts visible again.
        if (getSyncMarker(account) == 0) {
            // It's first time to updating contact list and sync contacts, so all contact should be visible
            ContactManager.setUngroupedVisible(getApplicationContext(), account, true);
        }
        ContactManager.syncContacts(getApplicationContext(), account.name, buildContactItems(account.name, contacts), 0);
        // Set marker that current account syncronized
        setSyncMarker(getApplicationContext(), account, 1);
    }

    private List<ContactItem> buildContactItems(String accountName, List<Contact> contacts) {
        List<ContactItem> items = new ArrayList<>();
        for (Contact contact : contacts) {
            // The String hashCode of account name plus email is widened to long, so the id is the
            // same on each run for the same pair, may be negative, and two contacts with the same
            // email in one account share an id; a null email is concatenated as "null".
            long id = (accountName + contact.getEmail()).hashCode();
            String imgUrl = AvatarUrlCreator.createUrl(getApplicationContext(), contact.getEmail(), contact.getName(), AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
            List<ContactItem.ContactField> fields = new ArrayList<>();
            for (Phone phone : contact.getPhones()) {
                // Each phone becomes one field with its number and type; a contact without phones
                // gets an empty list.
                fields.add(new ContactItem.ContactField(phone.getPhoneNumber(), phone.getType()));
            }
            items.add(ContactItem.create(null, contact.getName(), contact.getLastName(), contact.getNick(),
                    contact.getEmail(), imgUrl, id, fields));
        }
        return items;
    }

    private static List<Contact> loadContacts(Context context, String accountName) {
        // readContact looks these columns up by name, so each one it reads must stay in this
        // projection.
        String[] projection = {"_id", "email",
                "name", "lastname",
                "display_name", "priority", "account"};
        String selection = "account = ?";
        String[] selectionArgs = {accountName};
        Cursor cursor = context.getContentResolver().
                query(Contact.CONTENT_URI, projection, selection, selectionArgs, null);
        List<Contact> contacts = new ArrayList<>();
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop adds
            // nothing; a null cursor also yields an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                contacts.add(readContact(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return contacts;
    }

    private static Contact readContact(Cursor cursor) {
        // getColumnIndex returns -1 for a column that is not in the projection.
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        return new Contact(email, name, lastName, displayName, priority, account);
    }

    private long getSyncMarker(Account account) {
        String marker = Authenticator.getInstance(getApplicationContext()).getUserData(account, "ru.pelraro.android.sync.marker");
        // A null or empty value reads as 0, as for a new account; any other value must parse as a
        // long, or parseLong throws NumberFormatException.
        return !TextUtils.isEmpty(marker) ? Long.parseLong(marker) : 0;
    }

    private static void setSyncMarker(Context context, Account account, long marker) {
        // The marker is stored as a decimal string, so 1 becomes "1", the form getSyncMarker
        // parses back.
        Authenticator.getInstance(context.getApplicationContext()).setUserData(account, "ru.pelraro.android.sync.marker", Long.toString(marker));
    }


}
