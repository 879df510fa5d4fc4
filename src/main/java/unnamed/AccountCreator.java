/*
 * Collects user data with addUserData, then create hands account, password and data to the wrapper
 * in one addAccountExplicitly call; nothing is written before create.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Adds an account with its password and user data to the account manager in one step.
 */
public class AccountCreator {

    protected final AccountManagerWrapper mAccountManager;
    protected final Account mAccount;
    protected final String mPassword;
    protected final Bundle mUserData = new Bundle();

    public AccountCreator(AccountManagerWrapper accountManager, Account account, String password) {
        mAccountManager = accountManager;
        mAccount = account;
        mPassword = password;
    }

    public AccountCreator addUserData(String key, String value) {
        // A repeated key replaces the earlier value; returning this lets calls be chained.
        mUserData.putString(key, value);
        return this;
    }

    /**
     * False when the account manager refused the account, for instance because it exists already.
     */
    public boolean create() {
        return mAccountManager.addAccountExplicitly(mAccount, mPassword, mUserData);
    }
}
