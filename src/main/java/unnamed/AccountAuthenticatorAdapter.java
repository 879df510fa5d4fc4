/*
 * Adapts a wrapper obtained from Authenticator to AccountTokenProvider. It reads the account type,
 * password or auth token from per-account storage, and it sets or clears an unauthorized marker in
 * user data.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;

class AccountAuthenticatorAdapter implements AccountTokenProvider {
    private final AccountManagerWrapper authenticator;

    public AccountAuthenticatorAdapter(Context context) {
        this.authenticator = Authenticator.getAccountManagerWrapper(context);
    }

    @Override
    public Authenticator.Type getAccountType(Account account) {
        // Enum.valueOf throws IllegalArgumentException when the stored type text matches no
        // constant, and NullPointerException when it is absent.
        return Authenticator.Type.valueOf(authenticator.getUserData(account, "type"));
    }

    @Override
    public String getToken(Account account, boolean oauth) {
        return !oauth ? authenticator.getPassword(account) : authenticator.getAuthToken(account, "ru.pelraro.oauth2.direct_access");
    }

    @Override
    public void invalidateToken(Account account) {
        authenticator.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    @Override
    public void removeAccount(Account account) {
        authenticator.setUserData(account, "key_unauthorized", null);
    }
}
