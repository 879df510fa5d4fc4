/*
 * Decides from the device's account list whether a sign-in can be skipped. Checker is the
 * replaceable test. DefaultChecker looks up the login among accounts of one fixed account type and
 * inspects two user-data markers on the matching account.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;

/**
 * Tells a sign-in screen whether the login entered is already signed in on this device, in which
 * case the app switches to it instead of signing in again.
 */
public class LoginChecker {

    /**
     * Only nested and static members are used; the class is never instantiated.
     */
    private LoginChecker() {
    }

    public interface Checker {
        boolean isAlreadyLoggedIn(BaseAuthActivity<?> activity, String login, String password, Authenticator.Type type,
                                  String accountType);
    }

    /**
     * An account of that name that is neither unauthorized nor being removed counts as signed in;
     * a sign-in with a new password always goes to the server.
     */
    public static class DefaultChecker implements Checker {

        public DefaultChecker() {
        }

        @Override
        public boolean isAlreadyLoggedIn(BaseAuthActivity<?> activity, String login, String password,
                                         Authenticator.Type type, String accountType) {
            // An empty login cannot match an account, and a non-empty password means new
            // credentials were typed, so both cases report not signed in.
            if (TextUtils.isEmpty(login) || !TextUtils.isEmpty(password)) {
                return false;
            }
            Context context = activity.getApplicationContext();
            AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(context);
            for (Account account : am.getAccountsByType("tormail.pelraro.ru")) {
                // Exact, case-sensitive match on the account name; the first match decides the
                // answer.
                if (account.name.equals(login)) {
                    // Either marker holding its value makes the account count as not signed in; an
                    // absent marker (null) passes.
                    return !"value_unauthorized".equals(am.getUserData(account, "key_unauthorized"))
                            && !"remove_it".equals(am.getUserData(account, "mark_to_remove"));
                }
            }
            return false;
        }
    }
}
