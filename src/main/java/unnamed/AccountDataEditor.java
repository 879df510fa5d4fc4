/*
 * Works as an upsert: save tries the add first and writes the password and each value on its own
 * only when the add is refused.
 */
package unnamed;

import android.accounts.Account;

/**
 * Collects user data for an account and writes it on save: a new account is added with its
 * password and the data; for an account that exists already the password and each value are set.
 */
public class AccountDataEditor extends AccountCreator {

    public AccountDataEditor(AccountManagerWrapper accountManager, Account account, String password) {
        super(accountManager, account, password);
    }

    public AccountDataEditor put(String key, String value) {
        addUserData(key, value);
        return this;
    }

    public void save() {
        // On the update path each value goes through setUserData, so a wrapper's per-key hook
        // fires once per key; keys this editor never set keep their old values.
        if (!create()) {
            mAccountManager.setPassword(mAccount, mPassword);
            for (String key : mUserData.keySet()) {
                mAccountManager.setUserData(mAccount, key, mUserData.getString(key));
            }
        }
    }
}
