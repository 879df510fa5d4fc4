/*
 * Base for all IMAP commands. onExecute runs executeCommand, which needs a connected IMAPStore and
 * otherwise returns a bad session status carrying auth error info for this command type. With a
 * connection, the subclass's executeWithStore does the work and its value is wrapped in an OK
 * status. MessagingException and IOException become an error status and CancelledException a
 * cancelled one, and each outcome is written to the logger params under "result". Subclasses also
 * get a lazily created value converter and folder close helpers that skip folders which are not
 * open.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AuthErrorInfo;
import unnamed.BaseCommand;
import unnamed.CacheControl;
import unnamed.CommandConfig;
import unnamed.CommandTypes;

@CommandConfig(
        name = "IMAP",
        type = CommandTypes.Imap.class
)
@CacheControl(controller = ImapSessionCacheController.class)
@ExecutionPool(pool="IMAP")
@LogConfig(logLevel = Level.D, logTag = "ImapCommand")
public abstract class ImapCommand<P, V> extends BaseCommand<P, Object> implements AuthorizationAwareCommand {

    private ImapValuesConverter valuesConverter;
    private final IMAPStore store;

    @Override
    protected Object onExecute() {
        return executeCommand();
    }

    public ImapCommand(P params, IMAPStore store) {
        super(params);
        this.store = store;
    }

    public IMAPStore getStore() {
        return store;
    }


    protected CommandStatus<?> executeCommand() {
        CommandStatus<?> result;
        try {
            if (!isSessionConnected()) {
                result = new CommandStatus.BAD_SESSION<>(new AuthErrorInfo(null,
                        getCommandAnnotation(), null));
            } else {
                V resultValue = executeWithStore(store);
                getParamsForLogger().put("result", "OK");
                result = new CommandStatus.OK<>(resultValue);
            }
        } catch (MessagingException | IOException e) {
            getParamsForLogger().put("result", e.getClass().toString());
            result = new CommandStatus.ERROR<>();
        } catch (CancelledException e) {
            getParamsForLogger().put("result", "CANCELLED");
            e.printStackTrace();
            result = new CommandStatus.CANCELLED<>();
        }
        return result;
    }

    protected boolean isSessionConnected() {
        return store != null && store.isConnected();
    }

    protected void checkCancelled() throws CancelledException {
        if (isCancelled()) {
            throw new CancelledException();
        }
    }

    /**
     * Synchronized so concurrent callers share one converter created on first use.
     */
    public synchronized ImapValuesConverter getValuesConverter() {
        if (valuesConverter == null) {
            valuesConverter = new ImapValuesConverter();
        }
        return valuesConverter;
    }

    protected abstract V executeWithStore(IMAPStore store) throws MessagingException,
            IOException, CancelledException;

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        // The cast relies on the stored result being the CommandStatus built by executeCommand.
        return (CommandStatus<?>) getResult();
    }

    public static CommandConfig getCommandAnnotation() {
        // Reads the annotation from ImapCommand itself, so every subclass reports the same IMAP
        // config.
        return ImapCommand.class.getAnnotation(CommandConfig.class);
    }

    protected void closeFolder(Folder folder) throws MessagingException {
        closeFolder(folder, false);
    }

    protected void closeFolderAndExpunge(Folder folder) throws MessagingException {
        closeFolder(folder, true);
    }

    private void closeFolder(Folder folder, boolean expunge) throws MessagingException {
        // A folder that is not open is left as is, so these helpers can run in finally blocks even
        // after a failed open.
        if (folder.isOpen()) {
            folder.close(expunge);
        }
    }

    @Override
    public String getNameForEventLogger() {
        return getClass().getSimpleName();
    }

    public static class CancelledException extends Exception {

        private static final long serialVersionUID = 119727198582332879L;

        /**
         * Protected, so only this package and subclasses can create a cancellation.
         */
        protected CancelledException() {
        }
    }
}
