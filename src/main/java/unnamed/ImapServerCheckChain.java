/*
 * Runs an IMAP login check as two chained commands. The provider login command given to the
 * constructor yields the login params. On success, an ImapLoginCommand with those params and the
 * account credentials is subscribed as the second step. Every status of both steps is passed
 * unchanged to the registered progress observers.
 */
package unnamed;

import com.sun.mail.imap.IMAPStore;

import java.util.List;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.imap.ImapLoginCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Checks that an account can sign in to its IMAP server: the provider's login parameters are
 * looked up, then the server is logged in to with the given credentials and the session closed
 * again. The result is a status whose data is the check result: "check_result_ok",
 * "check_result_invalid_credentials" or "check_result_error".
 */
@LogConfig(logLevel = Level.D, logTag = "ImapServerCheckChain")
public class ImapServerCheckChain extends CallbackDispatcher {

    private static final Log LOG = Log.getLog(ImapServerCheckChain.class);

    static final String CHECK_RESULT_OK = "check_result_ok";
    static final String CHECK_RESULT_INVALID_CREDENTIALS = "check_result_invalid_credentials";
    static final String CHECK_RESULT_ERROR = "check_result_error";

    private final AccountTokenProvider credentials;
    /**
     * Filled by addObservers; each observer receives the raw result object of every step, whatever
     * its status.
     */
    private final ObserverList<Object> observers = new ObserverList<Object>();

    public ImapServerCheckChain(AccountTokenProvider credentials, ImapProviderLoginCommand providerLoginCommand) {
        this.credentials = credentials;
        // The starting result, which stays in place when the provider lookup fails and the login
        // step never runs.
        setResult(new CommandStatus.ERROR<String>(CHECK_RESULT_ERROR));
        subscribe(providerLoginCommand, new ResultCallback2<ImapProviderLoginCommand, Object>() {
            @Override
            public void onResult(ControlPort controlPort, ImapProviderLoginCommand command, Object result) {
                observers.notifyObservers(result);
                if (result instanceof CommandStatus.OK) {
                    // On OK the status data is the login params for the provider.
                    ImapLoginParams params = (ImapLoginParams) ((CommandStatus<?>) result).getData();
                    // The login step is subscribed on the control port that delivered the first
                    // result.
                    controlPort.subscribe(new ImapLoginCommand(params, ImapServerCheckChain.this.credentials), new LoginResultHandler());
                }
            }
        });
    }

    public void addObservers(List<ProgressObserver<Object>> list) {
        for (ProgressObserver<Object> observer : list) {
            observers.addObserver(observer);
        }
    }

    private class LoginResultHandler implements ResultCallback2<ImapLoginCommand, Object> {

        @Override
        public void onResult(ControlPort controlPort, ImapLoginCommand command, Object result) {
            observers.notifyObservers(result);
            if (result instanceof CommandStatus.OK) {
                // On success the data is the open IMAPStore. It is closed at once because only the
                // login mattered, and then the OK result is set.
                closeStore((IMAPStore) ((CommandStatus<?>) result).getData());
                setResult(new CommandStatus.OK<String>(CHECK_RESULT_OK));
            } else if (result instanceof CommandStatus.NO_AUTH) {
                setResult(new CommandStatus.ERROR<String>(CHECK_RESULT_INVALID_CREDENTIALS));
            } else {
                setResult(new CommandStatus.ERROR<String>(CHECK_RESULT_ERROR));
            }
        }

        private void closeStore(IMAPStore store) {
            try {
                store.close();
            } catch (MessagingException e) {
                // A close failure is only logged; the exception is caught, so the OK result is
                // still set after it.
                LOG.w("Could not close the checked store", e);
            }
        }
    }
}
