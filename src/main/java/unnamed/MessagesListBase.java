/*
 * Bridges headers events to a BaseMessagesController. It exposes the controller's adapter and
 * endless loader. It remembers the last load command for cancellation. It maps each command's
 * status to success or failure callbacks. Once a count is known, the count decides whether the
 * loader row keeps loading.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.GetMoreHeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.RefreshMailHeadersEvent;
import ru.pelraro.fragments.mailbox.UpdateHeadersEvent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

/**
 * Receives the header loads of one list controller: hands the adapter and the loader to the
 * headers events and passes the load states on to the controller.
 */
public class MessagesListBase<T extends MailItem<?>> implements HeadersEvent.HeadersHost<T>,
        UpdateHeadersEvent.HeadersListener<T>, RefreshMailHeadersEvent.RefreshReceiver<T>,
        GetMoreHeadersEvent.MoreHeadersReceiver<T> {

    private final BaseMessagesController<T, ?> mController;
    private CommandResult<?, ?> mCommand;
    /**
     * -1 until a count arrives. While it is negative, onHeadersLoaded leaves the loader state
     * alone.
     */
    private long mCount = -1;

    public MessagesListBase(BaseMessagesController<T, ?> controller) {
        mController = controller;
    }

    @NotNull
    @Override
    public BaseMailMessagesAdapter<T, ?> getAdapter() {
        return mController.getMailsAdapter();
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public EndlessAdapter<? extends CompositeAdapter<?>> getLoader() {
        return (EndlessAdapter) mController.getEndlessAdapter();
    }

    public void onMessagesLoaded(List<T> items) {
        mController.stopRefresh();
        mController.getCallback().onUpdateHeadersComplete(items);
    }

    public void refreshMessages() {
        mController.getCallback().onRefreshHeadersStarted();
    }

    /**
     * Success only reports completion; unlike failure, it does not call stopRefresh.
     */
    public void onLoadSuccess(CommandResult result) {
        mController.getCallback().onRefreshHeadersComplete();
    }

    public void onLoadFailure(CommandResult result) {
        mController.stopRefresh();
        mController.getCallback().onRefreshHeadersComplete();
    }

    /**
     * The status the load command ended with, or null when it gave none.
     */
    protected CommandStatus<?> getCommandStatus(CommandResult result) {
        // A null command and a result that is not a CommandStatus both give null.
        Object status = result == null ? null : result.getResult();
        return status instanceof CommandStatus ? (CommandStatus<?>) status : null;
    }

    @Override
    public void onLoadStarted() {
        refreshMessages();
    }

    /**
     * The loader row stays while the container holds more headers than the list shows.
     */
    @Override
    public void onCountLoaded(long count) {
        mCount = count;
        // For example, a count of 120 with 50 rows shown keeps the loader on, while 50 of 50 turns
        // it off.
        getLoader().setLoading(count > getAdapter().getItemCount());
    }

    @Override
    public void onHeadersLoaded(List<T> headers) {
        if (mCount >= 0) {
            // Compares with the size of the list just delivered, not the adapter's count.
            getLoader().setLoading(mCount > headers.size());
        }
        onMessagesLoaded(headers);
    }

    @Override
    public void setCommand(CommandResult<?, ?> command) {
        // Stored before the status is mapped, so isCancelRequested sees this command while the
        // callbacks run.
        mCommand = command;
        onCommandResult(command);
    }

    @Override
    public boolean isCancelRequested() {
        // False until a command has been set.
        return mCommand != null && mCommand.isCancelled();
    }

    @Override
    public void setResult(CommandResult result) {
        // Unlike setCommand, this does not replace the command used for cancellation.
        onCommandResult(result);
    }

    private void onCommandResult(CommandResult<?, ?> result) {
        if (StatusUtils.statusOK(getCommandStatus(result))) {
            onLoadSuccess(result);
        } else {
            onLoadFailure(result);
        }
    }
}
