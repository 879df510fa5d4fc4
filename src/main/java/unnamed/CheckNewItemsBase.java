/*
 * Drives a paged check of one container (a folder or a thread) as a chain of queued commands.
 * Construction queues a database load of the container, and that response stores the container and
 * queues the server load. Each loaded chunk updates the container and queues a merge of the
 * containers (or a counters update) and of the items. A successful merge that is not ready while
 * more items remain queues a reload at a shifted offset, or, after more than five retries, a
 * deletion of obsolete items. Subclasses supply every command plus the last-modified, acceptance
 * and deletion rules.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CheckNewItemsBase")
public abstract class CheckNewItemsBase<T extends Identifier<String>, ID extends Comparable<ID>,
        P extends Identifier<?>>
        extends MailsLoaderCommand<T, ID, P> {

    /**
     * Null until the database load responds; after that it is replaced by the matching container
     * from each chunk. createLoadParams and the getOffset overrides read it.
     */
    private P container;

    /**
     * Kept so that the container-load response is recognised by identity rather than by type.
     */
    private LoadEntity<ID, P> loadCommand;
    private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> mergeCommand;
    private CommandResult<?, ?> updateCommand;
    /**
     * Copied from the chunk, so later changes to the chunk's list do not reach it.
     */
    private List<T> items;
    /**
     * Counts the reloads triggered by unready merges. It shifts the offset, and once it exceeds 5
     * the check switches to deletion.
     */
    private int retryCount = 0;

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> cmdParams) {
        this(context, cmdParams, RequestInitiator.STANDARD);
    }

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> params,
                             RequestInitiator initiator) {
        super(context, params, initiator);
        // Called from the constructor, so createLoadEntity runs before any subclass field is
        // assigned.
        run();
    }

    @Override
    public void run() {
        addCommand(loadEntityCommand(new FilterKey<>(getParams().getContainerId(), getParams().getAccount())));
    }

    @Override
    int getPageSize() {
        return SettingsHelper.from(getContext()).getPageSize();
    }

    private LoadEntity<ID, P> loadEntityCommand(FilterKey<ID> filterKey) {
        loadCommand = createLoadEntity(filterKey);
        return loadCommand;
    }

    abstract LoadEntity<ID, P> createLoadEntity(FilterKey<ID> filterKey);

    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> createMergeCommand(
            List<P> items) {
        mergeCommand = createMergeChunkCommand(items);
        return mergeCommand;
    }

    abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<P>, ?, Integer> createMergeChunkCommand(List<P> items);


    CommandResult<?, ?> createUpdateCommand(List<P> items) {
        updateCommand = createUpdateCommandFor(items);
        return updateCommand;
    }

    abstract CommandResult<?, ?> createUpdateCommandFor(List<P> items);

    private CommandStatusUtils<?, T, Integer> createDeleteCommand(T lastItem) {
        return createDeleteObsoleteCommand(lastItem);
    }

    abstract CommandStatusUtils<?, T, Integer> createDeleteObsoleteCommand(T lastItem);

    <V> boolean isLoadResponse(CommandResult<?, V> request, V resp) {
        // Only the stored instance with a non-null, non-failed response counts; anything else
        // falls through to the later checks in onExecuteCommand.
        return request == loadCommand && resp != null && !((AsyncDbHandler.CommonResponse) resp).isFailed();
    }

    @CheckForNull
    @Nullable
    @Override
    protected <V> V onExecuteCommand(CommandResult<?, V> request) {
        V resp = super.onExecuteCommand(request);
        if (isLoadResponse(request, resp)) {
            // Cleared so that no later response is taken as the container load again.
            loadCommand = null;
            AsyncDbHandler.CommonResponse<P, ?> loadResponse = (AsyncDbHandler.CommonResponse<P, ?>) resp;
            container = (P) loadResponse.getObj();
            // The server request needs the container's last-modified stamp, so it can only be
            // queued now.
            addCommand(createLoadCommand(createLoadParams()));
            return resp;
        }
        if (isNotModifiedResponse(request, resp)) {
            this.setResult(new CommandStatus.NOT_MODIFIED<>());
        } else if (isLoadSuccess(request, resp)) {
            handleChunk(((CommandStatus.OK<ChunkResult<T, P>>) resp).getData());
        } else if (isLoadFailure(request, resp)) {
            setResult(resp);
        } else if (isMergeSuccess(request, resp)) {
            handleStatus((ListenerContainer) ((AsyncDbHandler.CommonResponse<ListenerContainer, ?>) resp).getObj());
        }
        return resp;
    }

    protected boolean isNotModified() {
        return getResult() instanceof CommandStatus.NOT_MODIFIED;
    }

    void handleChunk(ChunkResult<T, P> chunkResult) {
        items = new ArrayList<>(chunkResult.getItems());
        setLoadedItems(chunkResult.getContainers());
        updateContainer(getLoadedItems());
        addItems(items);
        // A counters-only chunk updates the counters of existing containers instead of merging
        // container records.
        if (!chunkResult.isCountersOnly()) {
            addCommand(createMergeCommand(getLoadedItems()));
        } else {
            addCommand(createUpdateCommand(getLoadedItems()));
        }
        // Items are merged only for a positive limit. The stamp is taken only from the first page,
        // at offset 0, so later pages cannot move it.
        if (hasLimit()) {
            if (getParams().getOffset() == 0) {
                setLastModifiedOf(container, chunkResult.getLastModified());
            }
            addCommand(prepareMerge(items, getOffset()));
        }
        onFinished();
    }

    protected boolean hasLimit() {
        return getParams().getLimit() > 0;
    }

    private void handleStatus(ListenerContainer status) {
        // Offset plus limit is the number of items covered once this page is stored.
        boolean hasMore = accepts(items, getContainer(), getOffset() + getParams().getLimit());
        if (!status.isReady() && hasMore) {
            retryCount++;
            // The last of all the items added so far anchors the deletion.
            T lastItem = getItems().get(getItems().size() - 1);
            // Retries 1 to 5 reload at the offset shifted by getOffset; the sixth unready merge
            // queues a deletion instead.
            CommandResult<?, ?> delCommand = retryCount > 5 ? createDeleteCommand(lastItem)
                    : createLoadCommand(createLoadParams());
            addCommand(delCommand);
        }
    }


    private void updateContainer(List<P> items) {
        for (P folder : items) {
            // Keeps the last chunk container whose id equals the requested container id. If none
            // matches, the earlier container stays.
            if (folder.getId().equals(getParams().getContainerId())) {
                container = folder;
            }
        }
    }

    private LoadMailsParams<ID> createLoadParams() {
        long lastModified = getParams().isForceRefreshMessages()
                ? 1
                : getLastModifiedOf(container);
        return new LoadMailsParams<>(getParams().getMailboxContext(), getParams().getContainerId(), getOffset(), getParams().getLimit(),
                lastModified);
    }

    protected abstract long getLastModifiedOf(P folder);

    protected abstract void setLastModifiedOf(P folder, long lastModified);

    P getContainer() {
        return container;
    }

    /**
     * From offset 0, each retry moves one page forward: with limit 60, retry 2 gives 120. From a
     * nonzero offset, each retry moves one page back with a margin of 5: offset 200 and limit 60
     * give 195, then 135, 75 and 15, and 0 from the fourth retry on, because negatives are
     * clamped.
     */
    int getOffset() {
        int offset;
        if (getParams().getOffset() == 0) {
            offset = retryCount * getParams().getLimit();
        } else {
            offset = getParams().getOffset() - retryCount * getParams().getLimit() - 5;
        }
        return Math.max(offset, 0);
    }

    @Override
    protected void onDone() {
        super.onDone();
        mergeCommand = null;
        if (isCancelled() && statusOK()) {
        }
    }

    void onFinished() {
    }
}
