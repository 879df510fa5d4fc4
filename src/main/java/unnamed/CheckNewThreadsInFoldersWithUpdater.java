/*
 * Runs a folder thread check that merges fetched folders through a FolderListUpdater. Only the
 * folders that the merge reports as changed, excluding the folder being checked, are recorded as
 * the loaded items.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class CheckNewThreadsInFoldersWithUpdater extends CheckNewThreadsInFolders {
    private final FolderListUpdater<MailThread, Long> updater;

    public CheckNewThreadsInFoldersWithUpdater(Context context, LoadMailsParams<Long> params,
                                               RequestInitiator initiator) {
        super(context, params, initiator);
        // Assigned only after the base constructor has called run(), which uses createLoadEntity
        // but not this updater.
        updater = new FolderListUpdater<>(context, params.getAccount(), this);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMergeChunkCommand(List wasFetched) {
        return updater.createMergeCommand(wasFetched);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        // The base handling runs first, and then the updater sees the same response. Its
        // changed-folder list therefore replaces any loaded items set before it.
        T status = super.onExecuteCommand(request);
        updater.onResponse(request, status);
        return status;
    }
}
