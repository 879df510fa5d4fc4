package unnamed;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Collects user data for an account and writes it on save: a new account is added with its
 * password and the data; for an account that exists already the password and each value are set.
 */
public class AccountDataEditor {

    private final AccountManagerWrapper mAccountManager;
    private final Account mAccount;
    private final String mPassword;
    private final Bundle mUserData = new Bundle();

    public AccountDataEditor(AccountManagerWrapper accountManager, Account account, String password) {
        mAccountManager = accountManager;
        mAccount = account;
        mPassword = password;
    }

    public AccountDataEditor put(String key, String value) {
        mUserData.putString(key, value);
        return this;
    }

    public void save() {
        if (!mAccountManager.addAccountExplicitly(mAccount, mPassword, mUserData)) {
            mAccountManager.setPassword(mAccount, mPassword);
            for (String key : mUserData.keySet()) {
                mAccountManager.setUserData(mAccount, key, mUserData.getString(key));
            }
        }
    }
}
