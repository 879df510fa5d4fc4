package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a server command run for one account: the session of that account goes with the
 * request, and the account's login is sent as "email".
 */
public class ServerCommandEmailParams {

    private final transient MailboxContext mMailboxContext;

    @Param(method = HttpMethod.GET, name = "email", useGetter = true, getterName = "getLogin")
    private final String mLogin;

    public ServerCommandEmailParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
        mLogin = mailboxContext.getProfile().getLogin();
    }

    public ServerCommandEmailParams(String login) {
        mMailboxContext = null;
        mLogin = login;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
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
        ServerCommandEmailParams that = (ServerCommandEmailParams) o;
        return mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null;
    }

    @Override
    public int hashCode() {
        return mLogin != null ? mLogin.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{login=" + mLogin + "}";
    }
}
