/*
 * Pairs each new-mail push with its mail folder for one account, on the DATABASE pool. request
 * gathers the folder ids of all pushes and loads those folders in a single query. It then walks
 * the pushes in order and matches each one to a loaded folder by account name and id. The result
 * is a list of FolderAndPush entries, one per push, in push order.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.push.Entity;
import ru.pelraro.util.push.NewMailPush;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class GroupPushAndFoldersCommand extends CommandStatusUtils<GroupPushAndFoldersCommand.GroupParams, MailBoxFolder, Long> {
    public GroupPushAndFoldersCommand(Context context, GroupParams params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> dao) throws SQLException {
        List<Long> folderIds = folderIdsOf(getParams().pushes);
        QueryBuilder<MailBoxFolder, Long> builder = dao.queryBuilder();
        // Folders are limited to the params account, so a push whose profile differs from it finds
        // no folder.
        builder.where()
                .in("_id", folderIds)
                .and()
                .eq("account", getParams().accountName);
        List<MailBoxFolder> queryResults = builder.query();

        // Matching is done in memory over the loaded folders, so only one database query runs
        // however many pushes there are.
        List<Entity.FolderAndPush> folderAndPushes = buildFolderAndPushList(queryResults, getParams().pushes);
        // The list is cast to Object, so the call does not resolve to the constructor that takes a
        // list of folders.
        return new AsyncDbHandler.CommonResponse<>((Object)folderAndPushes);
    }

    @NonNull
    private List<Entity.FolderAndPush> buildFolderAndPushList(List<MailBoxFolder> queryResults, List<NewMailPush> pushes) {
        List<Entity.FolderAndPush> result = new ArrayList<>();
        for (NewMailPush push : pushes) {
            // findFolder can return null, and the pair is added anyway, so the output has exactly
            // one entry per push.
            MailBoxFolder folder = findFolder(push, queryResults);
            result.add(new Entity.FolderAndPush(folder, push));
        }
        return result;
    }

    private List<Long> folderIdsOf(List<NewMailPush> pushes) {
        List<Long> folderIds = new ArrayList<>();
        for (NewMailPush push : pushes) {
            // A folder id that repeats across pushes is added again, and in() still returns each
            // folder once.
            folderIds.add(push.getFolderId());
        }
        return folderIds;
    }

    @Nullable
    private MailBoxFolder findFolder(NewMailPush entity, List<MailBoxFolder> queryResults) {
        MailBoxFolder result = null;
        for (MailBoxFolder folder : queryResults) {
            // Both account name and folder id must match, and the first match ends the search. For
            // example, a push for profile x with folder 0 pairs only with folder 0 of account x.
            if (folder.getAccountName().equals(entity.getProfileId())
                    && folder.getId().equals(entity.getFolderId())) {
                result = folder;
                break;
            }
        }
        return result;
    }

    /**
     * Holds the pushes to pair and the account whose folders are loaded. The pushes list is read
     * twice, once for ids and once for pairing.
     */
    public static class GroupParams {
        private final List<NewMailPush> pushes;
        private final String accountName;

        public GroupParams(List<NewMailPush> pushes, String accountName) {
            this.pushes = pushes;
            this.accountName = accountName;
        }
    }
}
