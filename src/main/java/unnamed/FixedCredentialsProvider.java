/*
 * Answers every AccountTokenProvider query with the auth type and token given to the constructor,
 * whichever account is asked about.
 */
package unnamed;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;

public class FixedCredentialsProvider implements AccountTokenProvider {
    private final String token;
    private final Authenticator.Type authType;

    public FixedCredentialsProvider(Authenticator.Type authType, String token) {
        this.authType = authType;
        this.token = token;
    }

    @Override
    public Authenticator.Type getAccountType(Account account) {
        return authType;
    }

    @Override
    public String getToken(Account account, boolean doLogin) {
        return token;
    }

    @Override
    public void invalidateToken(Account account) {

    }

    @Override
    public void removeAccount(Account account) {

    }
}
