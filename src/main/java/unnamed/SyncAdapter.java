package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.JobDispatcher;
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

    static final String SYSTEM_CONTACTS_TAG = ContactsContract.AUTHORITY;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Context context = getContext().getApplicationContext();
        if (ContactsContract.AUTHORITY.equals(authority) || BaseSettingsActivity.isSyncEnabled(context)) {
            scheduleSystemContactsSync(context, account);
        }
    }

    private void scheduleSystemContactsSync(Context context, Account account) {
        Bundle jobExtras = new Bundle();
        jobExtras.putParcelable("bundle_account", account);
        JobDispatcher dispatcher = new JobDispatcher(context);
        ScheduledJob job = dispatcher.newJobBuilder()
                .setTag(SYSTEM_CONTACTS_TAG)
                .setService(SyncSystemContactsTaskService.class)
                .setRecurring(false)
                .setExtras(jobExtras)
                .build();
        dispatcher.scheduleUsingDirectIntent(job);
    }
}
