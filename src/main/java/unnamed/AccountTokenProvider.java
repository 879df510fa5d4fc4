/*
 * Per-account token access: fetch or force-refresh a token, invalidate it, remove the account, and
 * report its authenticator type.
 */
package unnamed;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;

public interface AccountTokenProvider {
    void removeAccount(Account account);

    String getToken(Account account, boolean forceRefresh);

    void invalidateToken(Account account);

    Authenticator.Type getAccountType(Account account);
}
