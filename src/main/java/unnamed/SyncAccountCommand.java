/*
 * Triggers a sync for one account. When the authority matches a known job tag, it schedules that
 * job once by direct intent, with the account added to its extras. Otherwise it asks
 * ContentResolver to sync the authority. Either way it returns TRUE as soon as the request is
 * made.
 */
package unnamed;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.server.ContentProvider;
import ru.pelraro.mailbox.content.JobDispatcher;

/**
 * Asks the system to run the sync adapter of an authority for one account; a job tag (see
 * {@link ContentProvider}) is run as a job instead, with the account in its extras.
 */
public class SyncAccountCommand extends CommandResult<SyncAccountCommand.SyncCommandEmailParams, Boolean> {

    public static class SyncCommandEmailParams {

        private final Account mAccount;

        private final String mAuthority;

        private final Bundle mExtras;

        public SyncCommandEmailParams(Account account, String authority, Bundle extras) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras;
        }

        public Account getAccount() {
            return mAccount;
        }

        public String getAuthority() {
            return mAuthority;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    private final Context mContext;

    public SyncAccountCommand(Context context, SyncCommandEmailParams params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean onExecute() {
        // Null extras are replaced by an empty bundle, so both paths always get one.
        Bundle extras = getParams().getExtras() != null ? getParams().getExtras() : new Bundle();
        ContentProvider job = findJob(getParams().getAuthority());
        if (job != null) {
            // A copy is made, so putting the account in does not change the caller's bundle.
            Bundle jobExtras = new Bundle(extras);
            jobExtras.putParcelable("bundle_account", getParams().getAccount());
            JobDispatcher dispatcher = new JobDispatcher(mContext);
            dispatcher.scheduleUsingDirectIntent(dispatcher.newJobBuilder()
                    .setTag(job.getTag())
                    .setService(job.getService())
                    .setRecurring(false)
                    .setExtras(jobExtras)
                    .build());
        } else {
            ContentResolver.requestSync(getParams().getAccount(), getParams().getAuthority(), extras);
        }
        // TRUE only means the request was handed off; it says nothing about whether the sync or
        // job ran.
        return Boolean.TRUE;
    }

    private static ContentProvider findJob(String tag) {
        // A linear scan in which the first provider whose tag equals the authority wins. A null
        // authority matches none and falls through to requestSync.
        for (ContentProvider provider : ContentProvider.values()) {
            if (provider.getTag().equals(tag)) {
                return provider;
            }
        }
        return null;
    }
}
