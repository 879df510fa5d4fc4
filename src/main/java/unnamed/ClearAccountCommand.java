/*
 * A command whose onExecute runs two steps with the context and login from Params, clearing the
 * settings first and then removing the system account; it returns no value.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Finishes the removal of an account whose logout was cut short: its settings are cleared and the
 * system account is removed.
 */
public class ClearAccountCommand extends CommandResult<ClearAccountCommand.Params, Void> {

    public ClearAccountCommand(Params params) {
        super(params);
    }

    @Override
    protected Void onExecute() {
        Context context = getParams().getContext();
        String login = getParams().getLogin();
        BaseSettingsActivity.clearAccountSettings(context, login);
        // removeAccount is asynchronous, and with a null callback nothing reports the outcome, so
        // the command can finish before the account is gone. The account type must match the type
        // the account was added under, or nothing is removed.
        Authenticator.getAccountManager(context).removeAccount(new Account(login, "tormail.pelraro.ru"),
                (AccountManagerCallback) null, (Handler) null);
        return null;
    }

    public static class Params {
        private final Context mContext;
        private final String mLogin;

        public Params(Context context, String login) {
            // Keeps the application context, so Params doesn't hold an Activity alive.
            mContext = context.getApplicationContext();
            mLogin = login;
        }

        public Context getContext() {
            return mContext;
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Params params = (Params) o;
            // Only the login decides equality: two Params for the same login are equal whatever
            // context they carry, and hashCode agrees.
            return mLogin != null ? mLogin.equals(params.mLogin) : params.mLogin == null;
        }

        @Override
        public int hashCode() {
            return mLogin != null ? mLogin.hashCode() : 0;
        }
    }
}
