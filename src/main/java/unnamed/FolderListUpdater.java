/*
 * Helps a folder check merge the fetched folders and keep only those that changed.
 * createMergeCommand builds a MergeFoldersGetChanged for the account. onResponse receives every
 * command result and picks out that merge's successful response. It removes the listener's current
 * folder from the changed list and hands the rest to the listener as its loaded items.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderListUpdater<T extends Identifier<String>, ID extends Comparable<ID>> {
    private final CheckNewInAllFolders<T, ID> listener;
    private final String account;
    private final Context context;

    public FolderListUpdater(Context context, String account, CheckNewInAllFolders<T, ID> listener) {
        this.context = context;
        this.account = account;
        this.listener = listener;
    }

    public MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer>
        createMergeCommand(List<MailBoxFolder> wasFetched) {
        MergeChunkToDb.MergeChunkParams<MailBoxFolder> params = new MergeChunkToDb.MergeChunkParams<>(wasFetched, account);
        return new MergeFoldersGetChanged(context, params);
    }

    public <V> void onResponse(CommandResult<?, V> request, V resp) {
        if (isMergeFoldersResponse(request, resp)) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response =
                    (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) resp;
            List<MailBoxFolder> changed = response.getList();
            // CollectionUtils.filter keeps only the elements that pass the predicate and edits the
            // list in place, so the response's own list is changed. The current folder is matched
            // with equals.
            removeFolder(changed, listener.getContainer());
            listener.setLoadedItems(changed);
        }
    }

    private <V> boolean isMergeFoldersResponse(CommandResult<?, V> request, V resp) {
        // Recognised by type rather than by instance, so any MergeFoldersGetChanged result passed
        // in counts; a null or failed response is ignored.
        return request instanceof MergeFoldersGetChanged && resp != null
                && !((AsyncDbHandler.CommonResponse) resp).isFailed();
    }

    private void removeFolder(List<MailBoxFolder> changed, final MailBoxFolder folder) {
        CollectionUtils.filter(changed, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return isNotSameFolder((MailBoxFolder) object);
            }

            public boolean isNotSameFolder(MailBoxFolder other) {
                return !other.equals(folder);
            }
        });
    }
}
