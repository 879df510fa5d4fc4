/*
 * Turns one select result into a series of mark commands and stops the series at the first
 * failure. onExecuteCommand handles both the select's result, which it splits into chunks, and
 * each mark command's status. isMarkCommand tells the two apart.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the marks (read, flag) changed locally: the subclass adds the select command that finds
 * the changed items; they go to the server in chunks, one mark command a chunk. The first failing
 * mark command ends the run with its status, so nothing after it (such as clearing the change
 * flags) runs.
 *
 * @param <P> what the run was started with
 * @param <R> the status of a mark command
 * @param <E> the changed items
 */
public abstract class MassMarkCommand<P, R extends CommandStatus<?>, E> extends BaseMailboxCommand {

    /**
     * Largest number of items per mark command. For example, 250 changed items give chunks of 100,
     * 100 and 50.
     */
    static final int CHUNK_SIZE = 100;

    public MassMarkCommand(Context context, MailboxContext mailboxContext, boolean background) {
        super(context, mailboxContext, background);
        // a run that finds no changes has nothing to fail
        setResult(new CommandStatus.OK<>());
    }

    protected abstract CommandResult<?, ? extends R> createCommand(E... items);

    protected abstract boolean isMarkCommand(CommandResult command);

    /**
     * Protected and overridable. The default queues exactly one command for the chunk.
     */
    protected void executeChunk(E... items) {
        addCommand(createCommand(items));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SelectChangedMailsCommand) {
            List<E> items = (List<E>) readChangedItems(result);
            if (items != null) {
                for (int from = 0; from < items.size(); from += CHUNK_SIZE) {
                    List<E> chunk = items.subList(from, Math.min(items.size(), from + CHUNK_SIZE));
                    // The array gets the items' common class rather than Object. A subclass whose
                    // createCommand takes a concrete array type would otherwise get a
                    // ClassCastException. toArray also copies the subList view.
                    executeChunk(chunk.toArray((E[]) Array.newInstance(commonClass(chunk), chunk.size())));
                }
            }
        } else if (isMarkCommand(command) && !(result instanceof CommandStatus.OK)) {
            // Any status other than OK counts as failure, including null.
            setResult(result);
            removeAllCommands();
        }
        return result;
    }

    /**
     * The class every item is an instance of, so the chunk array has the item type.
     */
    private static Class<?> commonClass(List<?> items) {
        // Starts from the first item's class and climbs superclasses until every item fits; an
        // Integer and a Long end at Number. The chunk loop never passes an empty list.
        Class<?> cls = items.get(0).getClass();
        for (Object item : items) {
            while (!cls.isInstance(item)) {
                cls = cls.getSuperclass();
            }
        }
        return cls;
    }

    /**
     * Unwraps the result as MailboxRequest.readChangedIds does, but returns the message objects.
     * Null queues nothing.
     */
    private static List<?> readChangedItems(Object result) {
        Object data = result instanceof CommandStatus ? ((CommandStatus<?>) result).getData() : result;
        if (data instanceof ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse) {
            data = ((ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse<?, ?>) data).getObj();
        }
        if (data instanceof SelectChangedMailsCommand.ChangedMessages) {
            return ((SelectChangedMailsCommand.ChangedMessages) data).getMessages();
        }
        return null;
    }
}
