/*
 * Base for header events tied to one container id. After an async command ends,
 * updateOnAsyncComplete reads the container's count from a refresh loader and reports it to the
 * listener. Then, only if the command's status marks a real change, it reads up to a limit of
 * cached headers, passes them to the listener and its adapter, and completes the event. getResult
 * finds that status either directly on the command or inside a SimultaneousCommandGroup. When
 * access to the folder currently shown is denied, the receiver's adapter is cleared.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.Command;
import unnamed.CommandResult;
import unnamed.HeadersEventSource;
import unnamed.SimultaneousCommandGroup;
import unnamed.SyncMailItemsCommand;
import unnamed.WrappedCommand;

@LogConfig(logLevel = Level.D, logTag = "ThreadsLoader")
public abstract class OrdinaryHeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersHost<T>> extends HeadersEvent<T, ID, V> {
	protected static final int ABSENT_CONTAINER = -1;
	private static final long serialVersionUID = -8199591804066656994L;
	private final ID mContainerId;

	protected OrdinaryHeadersEvent(HeadersEventSource<V> receiver, EntityManagerFactory<T, ID> factory, ID containerId) {
        super(receiver, factory);
        mContainerId = containerId;
    }

	public ID getContainerId() {
		return mContainerId;
	}

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder parent) {
        super.onFolderAccessDenied(callBack, parent);
        // The receiver or data manager may already be gone, in which case there is nothing to
        // clear.
        V headersHost = getReceiver();
        CommonDataManager manager = getDataManager();
        // Only the folder currently on screen resets the adapter, so a denial for another folder
        // leaves the shown list untouched.
        if (headersHost != null && manager != null && manager.getCurrentFolderId() == parent.getId()) {
            headersHost.getAdapter().reset();
        }
    }

    protected void updateOnAsyncComplete(CommandResult<?, ?> command, UpdateHeadersEvent.UpdateListener<T> updateListener, int limit) {
        try {
            List<T> items;
            // The count is read before the status check, so the listener gets it even when the
            // headers are unchanged.
            int serverCount = getCurrentContainerCounter();
            updateListener.onCountLoaded(serverCount);
            // Headers are reloaded and pushed to the adapter only on a real change; the event
            // itself is completed by onCommandComplete whatever the status.
            if (needUpdate(command)) {
                items = getMailHeaders(limit);
                updateListener.onHeadersLoaded(items);
                updateListener.getAdapter().setItems(items);
                onEventComplete();
            }
        } catch (AccessibilityException ignored) {}
    }

    /**
     * Reads from the cache rather than the server, skipping the authorization and PIN checks;
     * limit caps how many items come back.
     */
    protected List<T> getMailHeaders(int limit) throws AccessibilityException {
        EntityManager.EntityLoader<List<T>, ?> loader = getFactory().create(getDataManager())
                .getFromCache(getContainerId())
                .withoutAuthorizedAccessCheck()
                .withoutPinAccessCheck();
        return loader.limit(limit).load();
    }

    /**
     * Counts through a refresh loader for the same container, also without the authorization and
     * PIN checks.
     */
    protected int getCurrentContainerCounter() throws AccessibilityException {
        EntityManager.EntityLoader<Void, ?> loader =
                        getFactory().create(getDataManager())
                        .refresh(getContainerId())
                        .withoutAuthorizedAccessCheck()
                        .withoutPinAccessCheck();
        return loader.countOf();
    }

	/**
	 * A status of type NOT_MODIFIED gives false even when it is also an OK instance, and a null
	 * status fails the instanceof and gives false.
	 */
	protected boolean needUpdate(CommandResult command){
		CommandStatus<?> result = getResult(command);
		return !command.isCancelled() && (result instanceof CommandStatus.OK) && !(result instanceof CommandStatus.NOT_MODIFIED);
	}

	// For a command group, the status of its (possibly wrapped) sync command is used
	protected CommandStatus<?> getResult(CommandResult command) {
		if(command instanceof SimultaneousCommandGroup) {
			SimultaneousCommandGroup group = (SimultaneousCommandGroup) command;
			Map<CommandResult<?,?>, Object> results = group.getResults();
			for (Map.Entry<CommandResult<?, ?>, Object> e : results.entrySet()) {
				CommandResult<?,?> cmd = e.getKey();
                if(cmd instanceof WrappedCommand) {
                    cmd = ((WrappedCommand) cmd).getCommand();
                }

				if(cmd instanceof SyncMailItemsCommand) {
					// The first matching entry in the map's iteration order decides the status.
					return (CommandStatus<?>) e.getValue();
				}
			}
			// A group with no sync command gives null, which needUpdate treats as no change.
			return null;
		} else {
			return (CommandStatus<?>) command.getResult();
		}
	}
}
