/*
 * Syncs mail filters for one account in three queued steps: load the stored folders, request the
 * filters from the server, and merge them into the database. The folders kept from the first step
 * let each filter get the name of its destination folder before merging.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFilters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestFiltersCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncFiltersCommand extends SyncCommandChain {
    /**
     * Filled from the LoadFolders result and read by getFolderName; an empty list leaves every
     * destination name null.
     */
    private List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();

    public SyncFiltersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, RequestFiltersCommand.class);
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        final T result = super.onExecuteCommand(command);
        if (command instanceof LoadFolders && CommandStatusUtils.statusOK(result)) {
            final List<MailBoxFolder> loadedFolders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList();
            // A null folder list counts as empty, so filters are still requested.
            folders.addAll(loadedFolders == null ? Collections.<MailBoxFolder>emptyList() : loadedFolders);

            RequestFiltersCommand.Params params = new RequestFiltersCommand.Params(getMailboxContext());
            addCommand(new RequestFiltersCommand(getContext(), params));
        } else if (StatusUtils.statusOK(result) && result != null) {
            final List<Filter> filters = (List<Filter>) ((CommandStatus) result).getData();

            applyFolderNames(filters);

            MergeChunkToDb.MergeChunkParams<Filter> mergeFiltersParams = new MergeChunkToDb.MergeChunkParams<Filter>(
                    new ArrayList<Filter>(filters), getMailboxContext().getProfile().getLogin());
            addCommand(new MergeFilters(getContext(), mergeFiltersParams));
        }

        return result;
    }

    private void applyFolderNames(List<Filter> filters) {
        for (Filter filter : filters) {
            filter.setDestFolderName(getFolderName(filter.getDestFolder()));
        }
    }

    /**
     * Linear search by folder id; e.g. a filter whose folder 7 is absent from the loaded folders
     * gets a null name.
     */
    private String getFolderName(long destFolder) {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == destFolder) {
                return folder.getName();
            }
        }
        return null;
    }
}
