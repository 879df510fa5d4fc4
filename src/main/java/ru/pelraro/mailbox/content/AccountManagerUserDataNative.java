/*
 * Implements AccountManagerUserData by forwarding each read and write of an account's user data to
 * the platform AccountManager.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountManagerUserDataNative implements AccountManagerUserData {

    private final Context mContext;

    public AccountManagerUserDataNative(Context context) {
        mContext = context;
    }

    @Override
    public String getUserData(Account account, String key) {
        // Fetched from the application context on every call, not from the stored context itself.
        return AccountManager.get(mContext.getApplicationContext()).getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        AccountManager.get(mContext.getApplicationContext()).setUserData(account, key, value);
    }
}
