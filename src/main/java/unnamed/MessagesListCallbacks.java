/*
 * Connects the message list's load and refresh callbacks to the controller's decor, swipe-refresh
 * layout and search headers accessor. Loaded items set the decor's loaded count before the base
 * class handles them, and swipe refresh is turned on afterwards. After a success or failure result
 * with an OK status, the search controller's offline offset is cleared.
 */
package unnamed;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

public class MessagesListCallbacks<T extends MailItem<?>> extends MessagesListBase<T> {

    private BaseMessagesController<T, ?> controller;

    public MessagesListCallbacks(final BaseMessagesController<T, ?> controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public void onMessagesLoaded(List<T> newItems) {
        controller.getMailsDecor().setLoadedCount((long) newItems.size());
        super.onMessagesLoaded(newItems);
        controller.getSwipeRefreshLayout().setEnabled(true);
    }

    @Override
    public void refreshMessages() {
        // The base refresh runs first, then the controller starts refreshing and the decor is told
        // a refresh began.
        super.refreshMessages();
        controller.startRefresh();
        controller.getMailsDecor().onRefreshStarted();
    }

    @Override
    public void onLoadFailure(CommandResult result) {
        super.onLoadFailure(result);
        resetOffsetIfOk(result);
    }

    @Override
    public void onLoadSuccess(CommandResult result) {
        // Unlike the failure path, the base handler isn't called here; the only work is the offset
        // reset.
        resetOffsetIfOk(result);
    }

    /**
     * A null status leaves the offset unchanged. The headers accessor has to be a
     * SearchHeadersController, or the cast throws ClassCastException.
     */
    private void resetOffsetIfOk(final CommandResult result) {
        CommandStatus<?> commandStatus = getCommandStatus(result);
        if (commandStatus != null) {
            if(StatusUtils.statusOK(commandStatus)) {
                ((SearchHeadersController)controller.getHeadersAccessor()).resetOffset();
            }
        }
    }
}
