/*
 * Base params for commands that act for one account: they keep the account's MailboxContext and
 * send its login as the GET param "email". equals and hashCode compare params by what each
 * HttpMethod extracts from them, so two params objects that would produce the same request count
 * as equal.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a server command run for one account: the session of that account goes with the
 * request, and the account's login is sent as "email".
 */
public class ServerCommandEmailParams {

    /**
     * Transient, so Java serialization skips it. It is null when the params were made from a login
     * alone.
     */
    private final transient MailboxContext mMailboxContext;

    @Param(method = HttpMethod.GET, name = "email", useGetter = true, getterName = "getLogin")
    private final String mLogin;

    public ServerCommandEmailParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
        // The login is read once, at construction, so a later change to the profile does not
        // change these params.
        mLogin = mailboxContext.getProfile().getLogin();
    }

    /**
     * For requests made without a MailboxContext; getMailboxContext then returns null.
     */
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

    /**
     * Two params are equal when they are of one class and send the same request params.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Both objects are of the same class here, and they are compared per HTTP method, so a
        // difference in either GET or POST params makes them unequal.
        for (HttpMethod method : HttpMethod.values()) {
            if (!method.parse(this).equals(method.parse(o))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Combines the per-method values in the order of HttpMethod.values(), the same order
        // equals walks, so equal params give equal hashes.
        for (HttpMethod method : HttpMethod.values()) {
            result = 31 * result + method.parse(this).hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{login=" + mLogin + "}";
    }
}
