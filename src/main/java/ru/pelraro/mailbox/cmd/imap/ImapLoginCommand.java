/*
 * Logs an IMAP store in with the login and password from ImapLoginParams, and turns a rejected
 * login into a NO_AUTH status instead of an exception. onExecute calls the overridden
 * executeCommand, which wraps super.executeCommand, and executeWithStore hands the store to login.
 * login creates a store when none was given and retries connects that fail for reasons other than
 * authentication. Bad credentials surface as the unchecked LoginFailedException, which
 * executeCommand catches and maps.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountTokenProvider;
import unnamed.AuthErrorInfo;
import unnamed.CommandConfig;
import unnamed.ImapLoginParams;
import unnamed.MailTransportType;

@LogConfig(logLevel = Level.V, logTag = "ImapLoginCommand")
public class ImapLoginCommand extends ImapCommand<ImapLoginParams, IMAPStore> {
    
    /**
     * Told to remove the account after a successful connect, and to invalidate its token after an
     * authentication failure.
     */
    private final AccountTokenProvider accountTokenProvider;

    @Override
    protected IMAPStore executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return login(store);
    }

    @Override
    protected Object onExecute() {
        return executeCommand();
    }

    /**
     * Without a store, login builds one from the params' transport settings.
     */
    public ImapLoginCommand(ImapLoginParams params, AccountTokenProvider accountTokenProvider) {
        super(params, null);
        this.accountTokenProvider = accountTokenProvider;
    }

    public ImapLoginCommand(ImapLoginParams params, AccountTokenProvider accountTokenProvider, IMAPStore store) {
        super(params, store);
        this.accountTokenProvider = accountTokenProvider;
    }

    protected IMAPStore login(IMAPStore store) throws MessagingException, CancelledException {
        // An empty or null password fails at once, before any network work, and ends as NO_AUTH
        // through executeCommand.
        if (TextUtils.isEmpty(getParams().getPassword())) {
            throw new LoginFailedException();
        }
        if (store == null) {
            store = (IMAPStore) MailTransportType.IMAP.create(getParams()).getStore(MailTransportType.IMAP.getTransportName(getParams()));
        }
        String login = getParams().getLogin();
        int counter = 0;
        // Allows up to five connect attempts, with a 500 ms pause after each failure that is not
        // an authentication failure. For example, five network errors in a row cost about 2.5 s of
        // pauses and then reach the MessagingException below. A store that is already connected
        // skips the loop and reaches it too.
        while (!store.isConnected() && counter < 5) {
            try {
                store.connect(getParams().getIncomingEndpoint().getHost(), login, getParams().getPassword());
                accountTokenProvider.removeAccount(new Account(login, "tormail.pelraro.ru"));
                return store;
            } catch (AuthenticationFailedException e) {
                accountTokenProvider.invalidateToken(new Account(login, "tormail.pelraro.ru"));
                throw new LoginFailedException(e);
            } catch (MessagingException e) {
                pause(500); // wait a little before retrying
                counter++;
            }
        }
        throw new MessagingException("Could not login to " + getParams().getIncomingEndpoint().getHost());
    }

    /**
     * An interrupt during the pause becomes CancelledException, which ends the retry loop.
     */
    private void pause(int interval) throws CancelledException {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            throw new CancelledException();
        }
    }

    /**
     * Always reports a connected session, whatever the store's state.
     */
    @Override
    protected boolean isSessionConnected() {
        return true;
    }

    @Override
    protected CommandStatus<?> executeCommand() {
        CommandStatus<?> status;
        try {
            status = super.executeCommand();
        } catch (LoginFailedException e) { // this authorization method can throw RuntimeException
            final AuthErrorInfo authErrorInfo = new AuthErrorInfo(getParams().getLogin(), getClass().getAnnotation(CommandConfig.class), getParams().getPassword());
            status = new CommandStatus.NO_AUTH<>(authErrorInfo);
        }
        return status;
    }

    /**
     * Unchecked, so it can leave login, whose signature declares only MessagingException and
     * CancelledException. The wrapping constructor copies the cause's message.
     */
    static class LoginFailedException extends RuntimeException {

        private static final long serialVersionUID = 2480605357299778145L;

        public LoginFailedException() {
            super();
        }

        public LoginFailedException(final Exception e) {
            super(e.getMessage(), e);
        }
    }

}
