/*
 * Handles a sync request for an account in one of two ways, chosen by the authority. For any
 * authority other than the contacts provider, it first loads the address book from the server and
 * merges it into the app's contacts. It then schedules the one-off job that writes contacts into
 * the system store, but only if contact sync is enabled in the settings. For the contacts provider
 * authority it only schedules that job. Both steps run in onPerformSync, which the framework calls
 * on the adapter's own thread.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadAddressBookCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.JobDispatcher;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.MergeContacsLocal;
import ru.pelraro.sync.SyncSystemContactsTaskService;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The contacts sync adapter (served by SyncService for "tormail.mail.ru.contacts" and by
 * SyncServiceStub for the system contacts). A sync runs the job that writes the account's address
 * book into the system contacts, or removes it from there when contact sync is off.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncAdapter")
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * The tag of every system-contacts job, whatever the account, is the contacts provider
     * authority.
     */
    static final String SYSTEM_CONTACTS_TAG = ContactsContract.AUTHORITY;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Example: a request for ContactsContract.AUTHORITY skips the download and always schedules.
     * Any other authority downloads first and schedules only when isSyncEnabled returns true.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Context context = getContext().getApplicationContext();
        if (!ContactsContract.AUTHORITY.equals(authority)) {
            downloadAddressBook(context, account);
        }
        if (ContactsContract.AUTHORITY.equals(authority) || BaseSettingsActivity.isSyncEnabled(context)) {
            scheduleSystemContactsSync(context, account);
        }
    }

    /**
     * Brings the account's address book from the server into the app's contacts.
     */
    @SuppressWarnings("unchecked")
    private void downloadAddressBook(Context context, Account account) {
        // Returns without a request when CommonDataManager knows no such account or the
        // address-book feature is off. The scheduling step in onPerformSync still runs afterwards.
        MailboxProfile profile = CommonDataManager.from(context).getAccount(account.name);
        if (profile == null || !CommonDataManager.from(context).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK)) {
            return;
        }
        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        LoadAddressBookCommand command = new LoadAddressBookCommand(context, new ServerCommandEmailParams(mailboxContext));
        // The command's result is read right after execute returns, so the request must have run
        // the command by then.
        BaseMailboxCommand.createRequest(context, mailboxContext, command).execute();
        // Any result other than OK, including none, leaves the app's contacts and the shortcuts
        // unchanged.
        if (command.getResult() instanceof CommandStatus.OK) {
            // The data of the OK status is taken to be the contact list; the cast is unchecked.
            List<Contact> contacts = (List<Contact>) ((CommandStatus<?>) command.getResult()).getData();
            // The server list is merged into the local contacts stored under account.name before
            // the shortcuts are rebuilt.
            new MergeContacsLocal(context, account.name, contacts).mergeContacts();
            // the launcher offers the contacts written to most, next to compose and photo
            new LocalContactsWriter(context).updateShortcuts(
                    new LoadContactsCommand(context, new LoadContactsCommand.ContactsParams(3, true)).execute());
        }
    }

    private void scheduleSystemContactsSync(Context context, Account account) {
        Bundle jobExtras = new Bundle();
        // The account travels to the job in its extras under the key bundle_account.
        jobExtras.putParcelable("bundle_account", account);
        JobDispatcher dispatcher = new JobDispatcher(context);
        // A single, non-recurring run of SyncSystemContactsTaskService, built and then scheduled
        // by the same dispatcher.
        ScheduledJob job = dispatcher.newJobBuilder()
                .setTag(SYSTEM_CONTACTS_TAG)
                .setService(SyncSystemContactsTaskService.class)
                .setRecurring(false)
                .setExtras(jobExtras)
                .build();
        dispatcher.scheduleUsingDirectIntent(job);
    }
}
