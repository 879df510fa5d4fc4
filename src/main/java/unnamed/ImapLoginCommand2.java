/*
 * Resolves login parameters for one account whose login is the command's parameter. It builds an
 * Android account from the login and decides from its type whether OAuth is used. It then fetches
 * the matching token or password and picks IMAP and SMTP endpoints from the provider settings. Any
 * AuthException along the way becomes a NO_AUTH status carrying the login instead of being thrown.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.imap.Endpoint;
import ru.pelraro.mailbox.cmd.imap.ImapCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Собирает параметры входа (логин, пароль, IMAP и SMTP endpoint'ы) для аккаунта.
 */
@CommandConfig(name = "IMAP", type = CommandTypes.Imap.class)
class ImapLoginCommand2 extends Command<String, CommandStatus<ImapLoginParams>> {

    private final Context context;
    /**
     * Source of account type and token. The three-argument constructor uses an
     * AccountAuthenticatorAdapter over the context.
     */
    private final AccountTokenProvider credentials;
    private final ImapProviderSettings provider;

    @Override
    protected CommandStatus<ImapLoginParams> onExecute() {
        return executeLogin();
    }

    /**
     * @param context
     *            контекст
     * @param login
     *            логин под которым происходит подключение к imap
     */
    public ImapLoginCommand2(Context context, String login, ImapProviderSettings provider) {
        super(login);
        this.context = context;
        this.credentials = new AccountAuthenticatorAdapter(context);
        this.provider = provider;
    }
    
    /**
     * Lets the caller supply its own token provider, as ImapProviderLoginCommand does.
     */
    public ImapLoginCommand2(Context context, String login, AccountTokenProvider credentials, ImapProviderSettings provider) {
        super(login);
        this.context = context;
        this.credentials = credentials;
        this.provider = provider;
    }

    protected CommandStatus<ImapLoginParams> executeLogin() {
        CommandStatus<ImapLoginParams> status;
        try {
            final Account account = buildAccount();
            final boolean oauth = isOauthAccount(account);
            // Builder arguments are evaluated left to right, so the password is fetched before
            // either endpoint is checked. An auth failure while fetching skips the endpoint
            // checks.
            status = new CommandStatus.OK<ImapLoginParams>(ImapLoginParams.builder()
                    .login(getParams()).password(fetchPassword(account, oauth))
                    .incomingEndpoint(selectEndpoint(provider.getImapEndpoints(), oauth))
                    .outgoingEndpoint(selectEndpoint(provider.getSmtpEndpoints(), oauth))
                    .build());
        } catch (AuthException e) {
            // NO_AUTH carries the auth info, not login params, as BaseMailboxCommand reads it.
            status = (CommandStatus) new CommandStatus.NO_AUTH<AuthErrorInfo>(new AuthErrorInfo(getParams(), ImapCommand.getCommandAnnotation(), null));
        }
        return status;
    }

    /**
     * Requires the mechanism to match the account kind. PLAIN or ATOKEN are allowed only without
     * OAuth, XOAUTH2 only with OAuth, and any other mechanism is rejected.
     */
    private void checkAuthMechanism(Endpoint.AuthMechanism authMechanism, boolean oauth) throws AuthException {
        switch(authMechanism) {
        case PLAIN:
        case ATOKEN:
            if(oauth) {
                throw new AuthException("authMechanism is "
                        + authMechanism + " but should use XOAUTH2");
            }
            break;
        case XOAUTH2:
            if(!oauth) {
                throw new AuthException("authMechanism is "
                        + authMechanism + " but should use PLAIN or ATOKEN");
            }
            break;
        default:
            throw new AuthException("unknown authMechanism " + authMechanism + ", need to add appropriate case");
        }

    }

    /**
     * Returns the first SSL endpoint after checking its mechanism; for example, [TLS, SSL] returns
     * the SSL one. If none is SSL, the first endpoint is returned without a mechanism check, so
     * [TLS, NONE] returns TLS. An empty list throws IndexOutOfBoundsException, which is not an
     * AuthException.
     */
    private Endpoint selectEndpoint(List<Endpoint> endpoints, boolean oauth) throws AuthException {
        for (Endpoint endpoint : endpoints) {
            if (endpoint.getAuth() == Endpoint.Auth.SSL) {
                checkAuthMechanism(endpoint.getAuthMechanism(), oauth);
                return endpoint;
            }
        }
        return endpoints.get(0);
    }

    private String fetchPassword(final Account account, boolean oauth) throws AuthException {
        // The oauth flag tells the provider which kind of credential to return.
        String password = credentials.getToken(account, oauth);
        if (password == null) {
            // A null credential removes the stored account before the login fails.
            credentials.removeAccount(account);
            throw new AuthException("Password not found for " + getParams());
        }
        return password;
    }

    private boolean isOauthAccount(Account account) throws AuthException {
        final Authenticator.Type type = credentials.getAccountType(account);
        boolean oauth;
        // OAUTH, YAHOO_OAUTH and OUTLOOK_OAUTH mean OAuth, and DEFAULT means password login. Any
        // other type fails the login.
        switch (type) {
        case OAUTH:
        case YAHOO_OAUTH:
        case OUTLOOK_OAUTH:
            oauth = true;
            break;
        case DEFAULT:
            oauth = false;
            break;
        default:
            throw new AuthException("Account type " + type + " not supported for IMAP login");
        }
        return oauth;
    }

    @NonNull
    private Account buildAccount() {
        // Accounts are identified by the login together with this fixed account type.
        return new Account(getParams(), "tormail.pelraro.ru");
    }

    public AccountTokenProvider getCredentials() {
        return credentials;
    }

    /**
     * Checked exception used inside this command to abort the login; executeLogin turns it into
     * NO_AUTH.
     */
    static class AuthException extends Exception {
        private static final long serialVersionUID = 7593781105084748308L;

        public AuthException(String detailMessage) {
            super(detailMessage);
        }

        public AuthException(Throwable throwable) {
            super(throwable);
        }
    }
}
