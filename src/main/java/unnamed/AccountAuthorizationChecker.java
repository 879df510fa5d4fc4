/*
 * Reports whether an account of the given type has a name equal to the login and user data
 * carrying neither the unauthorized marker nor the removal marker; the domain and resource-type
 * arguments are not read.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;

/**
 * Tells whether an account with the given login exists and is neither unauthorized nor marked for removal.
 */
public class AccountAuthorizationChecker implements BaseAccountPickerFragment.AccountChecker {

    @Override
    public boolean isAccountAuthorized(Context context, String login, String domain, Authenticator.Type serviceResourceType, String domainProviderAccountType) {
        final AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        for (Account availableAccount : am.getAccountsByType(domainProviderAccountType)) {
            // The name match is case-sensitive, and a missing user-data value counts as authorized
            // because equals is called on the constant.
            if (availableAccount.name.equals(login)
                    && !"value_unauthorized".equals(am.getUserData(availableAccount, "key_unauthorized"))
                    && !"remove_it".equals(am.getUserData(availableAccount, "mark_to_remove"))) {
                return true;
            }
        }
        return false;
    }
}
