/*
 * Runs a message check for a folder that merges fetched folders through a FolderListUpdater. Only
 * the folders that the merge reports as changed, minus the folder being checked, become the loaded
 * items.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class CheckNewEmailsWithUpdater extends CheckNewEmails {
    private final FolderListUpdater<MailMessage, Long> updater;

    public CheckNewEmailsWithUpdater(Context context, LoadMailsParams<Long> params,
                                     RequestInitiator request) {
        super(context, params, request);
        // Assigned only after the base constructor has already called run(), which uses
        // createLoadEntity but not this updater.
        updater = new FolderListUpdater<>(context, params.getAccount(), this);
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMergeChunkCommand(List wasFetched) {
        return updater.createMergeCommand(wasFetched);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> request) {
        // The base handling runs before the updater. The updater therefore sets its changed-folder
        // list after the base has processed the same response.
        T status = super.onExecuteCommand(request);
        updater.onResponse(request, status);
        return status;
    }
}
