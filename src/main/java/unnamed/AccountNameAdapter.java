/*
 * Abstract list adapter base that gives subclasses an AccountManager and builds a person's display
 * name from the first and last name stored as user data on an account.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountNameAdapter extends BaseAdapter {
    private final AccountManager accountManager;

    public AccountNameAdapter(Context context) {
        accountManager = AccountManager.get(context.getApplicationContext());
    }

    protected AccountManager getAccountManager() {
        return accountManager;
    }

    protected String getAccountDisplayName(String accountName) {
        // Accounts are looked up with the type "tormail.pelraro.ru".
        Account account = new Account(accountName, "tormail.pelraro.ru");

        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");

        // Missing or empty parts are skipped, and the rest are joined with one space. A first name
        // "Ann" and no last name gives "Ann", and neither name gives an empty string.
        List<String> out = new ArrayList<>();
        if(!TextUtils.isEmpty(firstName)) {
            out.add(firstName);
        }
        if(!TextUtils.isEmpty(lastName)) {
            out.add(lastName);
        }
        return TextUtils.join(" ", out);
    }
}
