/*
 * Builds the full push filter list through a chain of database commands, each added only after the
 * previous one finishes: load the stored filters, load the folders of all accounts, compare, then
 * save if needed. onExecuteCommand runs after every child and picks the next step from the child's
 * type, so the order is set there and not in the constructor. mFilters is filled across two steps
 * and shared by the compare and save commands.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.GetFoldersMultiaccCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.CheckDiffInPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.SaveNewPushFilterItemsDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Gives every stored folder of the accounts its push filter item: when the folders differ from the
 * stored folder items, the items are saved anew (kept ones keep their state). The other types'
 * items go along as stored.
 */
@LogConfig(logLevel = Level.D, logTag = "PushFolderFiltersCommand")
public class PushFolderFiltersCommand extends CommandGroup {

    private final Context mContext;
    /**
     * Holds the non-folder items from the stored filters first, then one newly built entry per
     * folder; the compare and save commands receive this same list.
     */
    private final List<PushFilterEntity> mFilters = new ArrayList<>();

    public PushFolderFiltersCommand(Context context) {
        mContext = context;
        addCommand(new LoadFiltersDbCommand(context));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A failed child ends the chain here: no further command is added, so nothing is compared
        // or saved.
        if (!CommandStatusUtils.statusOK(result)) {
            return result;
        }
        Object data = ((AsyncDbHandler.CommonResponse<?, ?>) result).getObj();
        if (command instanceof LoadFiltersDbCommand) {
            for (PushFilter.Type type : PushFilter.Type.values()) {
                // Stored folder items are skipped because the folder step rebuilds them from the
                // current folders; e.g. with 2 stored non-folder items and 3 folders, mFilters
                // ends with 5 entries.
                if (type != PushFilter.Type.FOLDER) {
                    for (PushFilterItem item : ((FilterAccessor) data).get(type)) {
                        mFilters.add((PushFilterEntity) item);
                    }
                }
            }
            addCommand(new GetFoldersMultiaccCommand(mContext));
        } else if (command instanceof GetFoldersMultiaccCommand) {
            // Each folder becomes a new FOLDER entry built from its id, account name and folder
            // name.
            for (Object folder : ((AsyncDbHandler.CommonResponse<?, ?>) result).getList()) {
                MailBoxFolder mailBoxFolder = (MailBoxFolder) folder;
                mFilters.add(new PushFilterEntity(mailBoxFolder.getId(), PushFilter.Type.FOLDER,
                        mailBoxFolder.getAccountName(), mailBoxFolder.getName()));
            }
            addCommand(new CheckDiffInPushFilterDbCommand(mContext, mFilters));
        } else if (command instanceof CheckDiffInPushFilterDbCommand && Boolean.TRUE.equals(data)) {
            // The save runs only when the compare command's data is Boolean.TRUE; false or null
            // leave the stored items as they are.
            addCommand(new SaveNewPushFilterItemsDbCommand(mContext, mFilters));
        }
        return result;
    }
}
