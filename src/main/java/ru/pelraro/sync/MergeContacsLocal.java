/*
 * Reconciles one account's contacts with a content provider. Rows whose email is in the given list
 * are updated and lose their phones, and new emails are inserted. After that, the phones of every
 * listed contact are inserted, and rows whose email is no longer listed are deleted. Operations
 * collect in one shared list that is sent in batches through applyBatch, and a
 * resource-invalidated notice is then posted to the main thread. mergeContacts is the entry point,
 * and it empties the contact set when done.
 */
package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MergeContacsLocal")
public class MergeContacsLocal {

    private final String account;
    /**
     * Built from a HashSet, so contacts that are equal under Contact's equality collapse into one.
     */
    private final Set<Contact> contacts;
    /**
     * A batch is sent only once it exceeds this size, so it can hold 51 operations, or 52 when an
     * update and a phone delete are added together.
     */
    private final int batchSize = 50;
    private Context context;

    public MergeContacsLocal(Context context, String account, List<Contact> contacts) {
        this.context = context;
        this.account = account;
        this.contacts = new HashSet<>(contacts);
    }

    /**
     * Queries the account's rows (_id and email) and merges against them. Any exception from the
     * query or the merge is caught and dropped, and the cursor is closed in every case.
     */
    public void mergeContacts() {
        Cursor cursor = null;
        try {
            final Uri uri = Contact.CONTENT_URI.buildUpon()
                    .appendPath("account")
                    .appendPath(account)
                    .build();
            cursor = context.getContentResolver().query(
                    uri, new String[]{"_id", "email"},
                    null, null, null);
            mergeExisting(cursor);
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        contacts.clear();
    }

    private Set<String> collectEmails() {
        final Set<String> emails = new HashSet<>();
        for (Contact c : contacts) {
            emails.add(c.getEmail());
        }
        return emails;
    }

    /**
     * Order matters: the first applyBatch flushes all updates, old-phone deletes and contact
     * inserts before addPhones runs. Phones are therefore inserted only after their contact row
     * exists and the old phones are gone. The same cursor is read twice, by readEmails and by
     * deleteMissing, and each rewinds it to the first row.
     */
    private void mergeExisting(Cursor c) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        final Set<String> emails = readEmails(c);
        for (Contact contact : contacts) {
            // Matching is by exact email string: a listed contact whose email equals a stored
            // row's becomes an update plus a delete of that row's phones.
            if (emails.contains(contact.getEmail())) {
                ops.add(buildUpdate(contact));
                ops.add(buildPhoneDelete(contact));
                flushIfFull(ops);
            } else {
                ops.add(buildInsert(contact));
            }
            flushIfFull(ops);
        }
        emails.clear();
        applyBatch(ops);
        addPhones(ops);
        deleteMissing(c, ops);
        applyBatch(ops);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NotifyDataSetInvalidatedEvent(context));
    }

    private void addPhones(ArrayList<ContentProviderOperation> ops) {
        for (Contact contact : contacts) {
            for (Phone phone : contact.getPhones()) {
                ops.add(buildPhoneInsert(phone));
                flushIfFull(ops);
            }
        }
    }

    /**
     * Column 0 is _id from the query projection; each stored row whose email is not in the given
     * list is deleted by that id.
     */
    private void deleteMissing(Cursor c, ArrayList<ContentProviderOperation> ops) {
        final Set<String> emails = collectEmails();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (!emails.contains(c.getString(c.getColumnIndex("email")))) {
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Contact.CONTENT_URI, c.getLong(0))).build());
                flushIfFull(ops);
            }
        }
    }

    private void flushIfFull(ArrayList<ContentProviderOperation> ops) {
        if (ops.size() > batchSize) {
            applyBatch(ops);
        }
    }

    /**
     * An empty list sends nothing. On a remote or operation failure the stack trace is printed,
     * and because the list is cleared in finally, the failed operations are dropped rather than
     * kept for the next call.
     */
    private void applyBatch(ArrayList<ContentProviderOperation> ops) {
        if (ops.size() == 0) {
            return;
        }
        try {
            context.getContentResolver().applyBatch("tormail.mail.ru.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            ops.clear();
        }
    }

    /**
     * A null cursor yields an empty set, so every listed contact is then inserted.
     */
    private Set<String> readEmails(Cursor c) {
        Set<String> result = new HashSet<>();
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex("email")));
            }
        }
        return result;
    }

    /**
     * Updates by email within the account's URI, writing the same columns as buildInsert.
     */
    private ContentProviderOperation buildUpdate(Contact contact) {
        return ContentProviderOperation
                .newUpdate(Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath(account).build())
                .withSelection("email = ?", new String[]{contact.getEmail()})
                .withValue("account", account)
                .withValue("email", contact.getEmail())
                .withValue("display_name", contact.getDisplayName())
                .withValue("name", contact.getName())
                .withValue("lastname", contact.getLastName())
                .withValue("priority", contact.getPriority())
                .withValue("email_words", contact.getEmailWords())
                .withValue("name_words", contact.getNameWords())
                .build();
    }

    private ContentProviderOperation buildInsert(Contact contact) {
        return ContentProviderOperation.newInsert(Contact.CONTENT_URI)
                .withValue("account", account)
                .withValue("email", contact.getEmail())
                .withValue("display_name", contact.getDisplayName())
                .withValue("name", contact.getName())
                .withValue("lastname", contact.getLastName())
                .withValue("priority", contact.getPriority())
                .withValue("email_words", contact.getEmailWords())
                .withValue("name_words", contact.getNameWords())
                .build();
    }

    /**
     * Phone rows are addressed by account plus the email of the phone's own contact.
     */
    private ContentProviderOperation buildPhoneInsert(Phone phone) {
        return ContentProviderOperation
                .newInsert(Contact.CONTENT_URI.buildUpon().appendPath("contact_phones").appendPath(account).appendPath(phone.getContact().getEmail()).build())
                .withValue("type", phone.getType())
                .withValue("phone_number", phone.getPhoneNumber())
                .build();
    }

    /**
     * Deletes every phone stored under this contact's email for the account.
     */
    private ContentProviderOperation buildPhoneDelete(Contact contact) {
        return ContentProviderOperation
                .newDelete(Contact.CONTENT_URI.buildUpon().appendPath("contact_phones").appendPath(account).appendPath(contact.getEmail()).build())
                .build();
    }

    /**
     * Posted to the main looper and holds the application context. It invalidates the contacts URI
     * of the currently active profile, not of account, and does nothing when there is no mailbox
     * context or profile.
     */
    static class NotifyDataSetInvalidatedEvent implements Runnable {
        private final Context mContext;

        private NotifyDataSetInvalidatedEvent(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            final CommonDataManager dataManager = CommonDataManager.from(mContext);
            final MailboxContext mailboxContext = dataManager.getMailboxContext();
            if (mailboxContext != null) {
                MailboxProfile profile = mailboxContext.getProfile();
                if (profile != null) {
                    dataManager.notifyResourceInvalidated(MailboxProfile.getContentUri(profile.getLogin()).buildUpon()
                            .appendPath("contacts").build());
                }
            }
        }
    }
}
