/*
 * Runs one mailbox sync as a chain of commands and returns the loaded mail list as its status. The
 * constructor gets the loading command from the subclass through createSyncCommand. It wraps that
 * command in a MailItemsSyncChain, runs it on a priority handler chosen from the request
 * initiator, and starts with a NOT_EXECUTED result. The chain first counts offline changes. While
 * some remain, it collects changed folder and thread ids, pushes the changes with sync commands
 * and counts again, for at most five rounds. It then queues the loader plus commands built from
 * the collected ids, and onExecute wraps the chain's gathered mail result into the returned
 * status.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedThreadsRepresentationsCommand;
import ru.pelraro.mailbox.cmd.database.SelectOfflineChangesCount;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.mailbox.serverapi.request.SyncCacheController;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@CacheControl(controller = SyncCacheController.class)
@ExecutionPool(pool = "SYNC")
@LogConfig(logLevel = Level.D, logTag = "SyncMailItemsCommand")
public abstract class SyncMailItemsCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends StatusUtils implements Copyable<SyncMailItemsCommand> {

    /**
     * Kept for getRequestInitiator, which the subclasses' duplicate methods use. It also chose the
     * chain's priority in the constructor.
     */
    private final RequestInitiator initiator;
    /**
     * Optional callback for the main load. When it is null, onCommandCompleted skips all cache
     * notification.
     */
    private final LoadCallback<T> cache;
    @Nullable
    private final MailItemsSyncChain<T, P> syncChain;

    @NotNull
    protected AppsFlyerParams createResult(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        return new AppsFlyerParams();
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        // Delegates with a null cache, so the main load notifies no callback.
        this(context, params, initiator, null);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params,
                                RequestInitiator initiator, @Nullable LoadCallback<T> cache) {
        super(context, params);
        this.initiator = initiator;
        // the formatted start message is not written anywhere
        String.format("%s started. Request type: %s, range %d:%d, containerId: %s, account: %s",
                getClass().getSimpleName(),
                initiator,
                params.getOffset(),
                params.getLimit(),
                params.getContainerId(),
                params.getMailboxContext().getProfile());
        // createSyncCommand is called inside this constructor. An override therefore runs before
        // the subclass's own fields are initialised and must rely only on its arguments.
        final MailsLoaderCommand<T, ID, P> loadCommand = createSyncCommand(context, params, initiator);
        this.cache = cache;
        syncChain = createSyncChain(context, params, loadCommand, this.cache);
        // Background requests get a LOW-priority handler, and manual and standard ones get MEDIUM.
        // Any other initiator makes toPriority throw, so construction fails.
        syncChain.setExecutor(RequestArbitor.from(getContext().getApplicationContext()).createPriorityHandler(toPriority(initiator)));
        // The result starts as NOT_EXECUTED, and cancel overwrites it with CANCELLED.
        setResult(new CommandStatus.NOT_EXECUTED());
    }

    protected MailItemsSyncChain<T, P> createSyncChain(Context context, LoadMailsParams<ID> params, MailsLoaderCommand<T, ID, P> loadCommand, LoadCallback<T> cache) {
        // The per-profile thread preference decides whether the chain begins with a
        // ThreadsSettingsSaveCompositeCommand.
        final boolean threadsEnabled = ThreadPreferenceActivity.shouldSyncThreads(context, params.getMailboxContext().getProfile());
        return new MailItemsSyncChain<T, P>(context, params.getMailboxContext(), loadCommand, cache, threadsEnabled);
    }

    public RequestInitiator getRequestInitiator() {
        return initiator;
    }

    public abstract MailsLoaderCommand<T, ID, P> createSyncCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator);

    @Override
    public CommandStatus<?> onExecute() {
        // The chain's own status decides the outcome, and only OK statuses get their data
        // replaced.
        Object status =  syncChain.execute();
        if (status instanceof CommandStatus.OK) {
            // NOT_MODIFIED is tested inside the OK branch so that its kind survives. Both kinds
            // are rebuilt to carry the chain's accumulated MailsResult instead of the data the
            // chain returned. Failure and cancel statuses pass through unchanged.
            if (status instanceof CommandStatus.NOT_MODIFIED) {
                status = new CommandStatus.NOT_MODIFIED(syncChain.result);
            } else {
                status = new CommandStatus.OK(syncChain.result);
            }
        }
        return (CommandStatus<?>)status;
    }

    public LoadCallback<T> getSyncCache() {
        return cache;
    }

    @Override
    public void cancel() {
        // Synchronized so that the chain cancel, the base cancel and the CANCELLED result happen
        // as one step for other code synchronizing on this command.
        synchronized (this) {
            if (syncChain != null) {
                syncChain.cancel();
            }
            super.cancel();
            // Set last so CANCELLED is the final result, after anything super.cancel may have set.
            setResult(new CommandStatus.CANCELLED());
        }
    }

    @Override
    @NotNull
    protected Object onPostExecuteRequest(NetworkCommand.HttpResponse httpResponse) throws NetworkCommand.PostExecuteException {
        return createResult(httpResponse);
    }

    static class MailItemsSyncChain<T extends Identifier<String>, P extends Identifier<?>> extends SyncCommandChain {
        /**
         * Handed unchanged to the SyncCommandChain constructor, together with the context and
         * mailbox context.
         */
        private static final Class<?>[] commandClasses = new Class<?>[]{
                SyncMovedThreadsCmd.class,
                MarkThreadsSyncCommand.class,
                MarkMailsCommandGroup.class,
                MarkSpamRequest.class,
                MarkNoSpamRequest.class,
                SyncUnsubscribeMessageRequest.class,
                MoveMessagesWithFlagCommand.class,
                ImapMarkMailsGroup.class,
                MailsLoaderCommand.class
        };

        /**
         * The loader returned by createSyncCommand. It is queued only once handleChangesCount
         * allows loading, and it is the only loader whose completion notifies the cache.
         */
        private final MailsLoaderCommand<T, ?, ?> mainCommand;
        private final LoadCallback<T> cache;
        private boolean accountRequested;
        /**
         * Counts sync rounds started by addSyncCommands. Once it reaches 5, handleChangesCount
         * stops starting new rounds.
         */
        private int syncAttempts = 0;
        /**
         * Receives the data of every loader that finishes OK. onExecute returns it wrapped in the
         * final status.
         */
        private final MailsLoaderCommand.MailsResult<T, P> result = new MailsLoaderCommand.MailsResult<>();
        /**
         * Sorted, duplicate-free ids gathered from changed threads and messages across all rounds.
         * completeSync consumes them and then clears them.
         */
        private final Set<Long> folderIds = new TreeSet<>();
        private final Set<String> threadIds = new TreeSet<>();
        /**
         * Empty until the first sync round, so the failure and recount checks in onExecuteCommand
         * match nothing before then.
         */
        private List<CommandResult<?, ?>> pendingCommands = Collections.emptyList();

        protected MailItemsSyncChain(Context context, MailboxContext mailboxContext, MailsLoaderCommand<T, ?, ?> mainCommand, LoadCallback<T> cache) {
            this(context, mailboxContext, mainCommand, cache, false);
        }

        protected MailItemsSyncChain(Context context, MailboxContext mailboxContext, MailsLoaderCommand<T, ?, ?> mainCommand, LoadCallback<T> cache, boolean threadsEnabled) {
            super(context, mailboxContext, commandClasses);
            this.mainCommand = mainCommand;
            this.cache = cache;
            // With threads enabled, the settings save is added before the first offline-changes
            // count.
            if (threadsEnabled) {
                addCommand(new ThreadsSettingsSaveCompositeCommand(context, mailboxContext));
            }
            // This count starts the whole flow, and its result drives handleChangesCount.
            addCommand(new SelectOfflineChangesCount(getContext(), new MailboxContextParams(getMailboxContext())));
        }

        private void addSyncCommands() {
            // The change commands come from the account's transport, so they depend on the
            // transport and on whether this is a background sync.
            final List<CommandResult<?, ?>> commands = getMailboxContext().getTransport().createSyncChangesCommands(getContext(), getMailboxContext(), isBackgroundSync());
            // A new ArrayList is built so SyncMailboxCommand can be appended without touching the
            // returned list. Because it is last, its completion triggers the next offline-changes
            // count in onExecuteCommand.
            pendingCommands = new ArrayList<>(commands);
            pendingCommands.add(new SyncMailboxCommand(getContext(), getMailboxContext()));
            for (CommandResult<?, ?> command : pendingCommands) {
                addCommand(command);
            }
            // Counted once per round, not once per command.
            syncAttempts++;
        }

        @Override
        public StatusHandlingCommand.StatusListener createCallbacks() {
            // The listener ignores reported statuses. Failures of pending commands are acted on in
            // onExecuteCommand instead.
            return new StatusHandlingCommand.StatusListener() {
                @Override
                public void handleStatus(CommandStatus<?> status, BaseMailboxCommand command) {
                }
            };
        }

        @Override
        @Nullable
        @CheckForNull
        protected <R> R onExecuteCommand(CommandResult<?, R> cmd) {
            // The command runs in the base class first. The branches below only inspect its result
            // and queue follow-up commands, and the result is returned unchanged.
            final R result = super.onExecuteCommand(cmd);
            if (cmd instanceof MailsLoaderCommand) {
                // An OK loader result carries a MailsResult, which goes to onCommandCompleted. A
                // loader that returns a database response instead is treated as a change count.
                if (StatusUtils.statusOK(result)) {
                    final MailsLoaderCommand.MailsResult mailsResult = (MailsLoaderCommand.MailsResult) ((CommandStatus.OK) result).getData();
                    onCommandCompleted(((MailsLoaderCommand<?, ?, ?>) cmd), mailsResult);
                } else if (result instanceof AsyncDbHandler.CommonResponse) {
                    handleChangesCount(((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result));
                }

                // After any loader finishes, whatever its status, the synced-account lookup is
                // requested, and the flag limits it to once per chain.
                requestSyncedAccount();
            } else if (cmd instanceof SelectOfflineChangesCount && result != null) {
                AsyncDbHandler.CommonResponse<MailMessage, Integer> response = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result;
                handleChangesCount(response);
            } else if (cmd instanceof SelectChangedThreadsRepresentationsCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) result;
                // Ids are collected only when some threads changed, so an empty selection adds
                // nothing.
                if (response.getCount() > 0) {
                    addFolderIds(getThreadFolderIds(response.getList()));
                    addThreadIds(getThreadIds(response.getList()));
                }
            } else if (cmd instanceof SelectChangedMessagesCommand && result != null) {
                AsyncDbHandler.CommonResponse<MailMessage, Integer> response = (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result;
                // Message results are used without a count check and supply both folder ids and
                // non-null thread ids.
                addFolderIds(getMessageFolderIds(response.getList()));
                addThreadIds(getMessageThreadIds(response.getList()));
            } else if (cmd instanceof SelectAccountWithSyncedStatus && result != null) {
                AsyncDbHandler.CommonResponse<MailboxProfile, String> response = (AsyncDbHandler.CommonResponse<MailboxProfile, String>) result;
                handleAccountStatus(response);
            }
            // A command of the current round may finish with a status that is neither OK nor
            // NOT_EXECUTED. That status then becomes the chain result and all queued commands are
            // removed, which ends the sync. A failing SyncMailboxCommand therefore aborts the
            // chain instead of triggering a recount, because this branch is tested first.
            if (pendingCommands.contains(cmd) && !StatusUtils.statusOK(result) && !(result instanceof CommandStatus.NOT_EXECUTED)) {
                setResult(result);
                removeAllCommands();
            } else if (!pendingCommands.isEmpty() && cmd == pendingCommands.get(pendingCommands.size() - 1)) {
                // after the last sync command, check again for offline changes
                addCommand(new SelectOfflineChangesCount(getContext(), new MailboxContextParams(getMailboxContext())));
            }
            return result;
        }

        private void requestSyncedAccount() {
            if (!accountRequested) {
                accountRequested = true;
                addCommand(new SelectAccountWithSyncedStatus(getContext(), false));
            }
        }

        private void handleAccountStatus(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
            // When the lookup returns profiles, a sync reset and a mailbox update with that list
            // are queued. A null or empty list queues nothing.
            if (response.getList() != null && !response.getList().isEmpty()) {
                addCommand(new ResetSyncCommand(getContext(), getMailboxContext()));
                addCommand(new UpdateMailboxCommand(getContext(), getMailboxContext(), response.getList()));
            }
        }

        protected void onCommandCompleted(MailsLoaderCommand<?, ?, ?> cmd, MailsLoaderCommand.MailsResult<T, P> mailListResult) {
            // Every loader that completes OK has its data copied into the chain result, not only
            // the main command.
            this.result.copyFrom(mailListResult);
            // The identity check means only the main loader feeds the cache, and only when a cache
            // was given.
            if (cmd == mainCommand && cache != null) {
                cache.onLoadStarted();
                // The cache is attached as the listener of each merge event source between the
                // started and finished calls.
                for (MergeEventSource<T> eventSource : this.result.getMergeLog()) {
                    eventSource.setListener(cache);
                }
                cache.onLoadFinished();
            }
        }

        /**
         * Trace: a count of 3 with 0 attempts starts round 1, and syncAttempts becomes 1. If
         * changes keep appearing, rounds continue until syncAttempts is 5. The next count, even a
         * count of 2, then loads with those changes still pending. A negative count matches
         * neither branch, so nothing is queued.
         */
        private void handleChangesCount(AsyncDbHandler.CommonResponse<MailMessage, Integer> response) {
            // no pending changes, or too many sync rounds: load the mails
            if (response.getCount() == 0 || (response.getCount() > 0 && syncAttempts >= 5)) {
                if (response.getCount() == 0) {

                }
                // mainCommand is queued before the per-change commands that completeSync adds.
                addCommand(mainCommand);
                completeSync();
            } else if (response.getCount() > 0 && syncAttempts < 5) {
                // Both selects are queued before this round's sync commands, so the ids of the
                // changes being pushed get collected. The thread select is keyed by the profile's
                // login.
                addCommand(new SelectChangedThreadsRepresentationsCommand(getContext(), new SelectChangedThreadsRepresentationsCommand.AccountParams(getMailboxContext().getProfile().getLogin())));
                addCommand(new SelectChangedMessagesCommand(getContext(), new MailboxContextParams(getMailboxContext())));
                addSyncCommands();
            }
        }

        protected void addFolderIds(List<Long> ids) {
            folderIds.addAll(ids);
        }

        protected void addThreadIds(List<String> ids) {
            threadIds.addAll(ids);
        }

        protected Collection<Long> getFolderIds() {
            return folderIds;
        }

        protected void completeSync() {
            // Builds the per-change commands from all ids gathered so far, then empties both sets
            // so a later call does not repeat them.
            addCommandsForChanges();
            clearChangeIds();
        }

        private void addCommandsForChanges() {
            for (CommandResult command : mainCommand.createCommands(folderIds, threadIds)) {
                addCommand(command);
            }
        }

        private void clearChangeIds() {
            threadIds.clear();
            folderIds.clear();
        }

        private List<Long> getThreadFolderIds(List<MailThreadRepresentation> threads) {
            // The TreeSet drops duplicate folder ids and sorts them before they are returned as a
            // list.
            final Set<Long> folderIds = new TreeSet<>();
            for (MailThreadRepresentation thread : threads) {
                folderIds.add(thread.getFolderId());
            }
            return new ArrayList<>(folderIds);
        }

        private List<Long> getMessageFolderIds(List<MailMessage> messages) {
            final Set<Long> folderIds = new TreeSet<>();
            for (MailMessage message : messages) {
                folderIds.add(message.getFolderId());
            }
            return new ArrayList<>(folderIds);
        }

        private List<String> getMessageThreadIds(List<MailMessage> messages) {
            final Set<String> threadIds = new TreeSet<>();
            for (MailMessage message : messages) {
                // Messages without a thread id contribute no thread id.
                if (message.getMailThreadId() != null) {
                    threadIds.add(message.getMailThreadId());
                }
            }
            return new ArrayList<>(threadIds);
        }

        private List<String> getThreadIds(List<MailThreadRepresentation> threads) {
            final Set<String> threadIds = new TreeSet<>();
            for (MailThreadRepresentation thread : threads) {
                // Each representation contributes the id of its mail thread.
                threadIds.add(thread.getMailThread().getId());
            }
            return new ArrayList<>(threadIds);
        }
    }

    public Priority toPriority(RequestInitiator initiator) {
        // BACKGROUND maps to LOW, and MANUAL and STANDARD map to MEDIUM. Any other value throws
        // IllegalArgumentException. A null initiator fails in the switch itself with a
        // NullPointerException.
        switch (initiator) {
            case BACKGROUND:
                return Priority.LOW;
            case MANUAL:
            case STANDARD:
                return Priority.MEDIUM;
            default:
                throw new IllegalArgumentException("Unexpected request initiator: " + initiator);
        }
    }
}
