package unnamed;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Asks the system to run the sync adapter of an authority for one account.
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
        Bundle extras = getParams().getExtras() != null ? getParams().getExtras() : new Bundle();
        ContentResolver.requestSync(getParams().getAccount(), getParams().getAuthority(), extras);
        return Boolean.TRUE;
    }
}
