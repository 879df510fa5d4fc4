package ru.pelraro.mailbox.content;

import android.accounts.Account;

/**
 * Reads and writes a string value stored under a key for an Android Account.
 */
public interface AccountManagerUserData {

    public String getUserData(Account account, String key);

    public void setUserData(Account account, String key, String value);
}
