/*
 * Lists the folders of one account that hold at least one of its messages with bit 4 of the
 * changes column set. When such messages have no folder, a placeholder folder is added. The folder
 * query uses a correlated EXISTS subquery over mail_message, and a second query checks the
 * FOLDER_NULL case. The param is the account name.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;

public class SelectFoldersWithMoveFlagCommand extends CommandStatusUtils<String, MailBoxFolder, Long> {

    public SelectFoldersWithMoveFlagCommand(Context context, String param) {
        super(context, MailBoxFolder.class, param);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> dao) throws SQLException {
        // Tests bit 4, which has the value 16: a changes value of 18 gives 18 & 16 = 16 and
        // qualifies, while a value of 2 gives 0 and does not.
        String changesCondition
                = String.format("(%s.%s & (1 << %s)) != 0", "mail_message", "changes",
                4);
        // Ties the subquery to each outer folder row, so EXISTS is checked separately for every
        // folder.
        String joinCondition
                = String.format("%s.%s = %s.%s", "folder", "_id",
                "mail_message", "mFolder");
        QueryBuilder<MailMessage, Integer> messagesInFolderWithMoveFlag
                = getDao(MailMessage.class).queryBuilder();
        messagesInFolderWithMoveFlag.where()
                .eq("account", getParams())
                .and().raw(changesCondition)
                .and().raw(joinCondition)
                .prepare();

        List<MailBoxFolder> mailBoxFolders = dao.queryBuilder().where().eq("account", getParams())
                .and().exists(messagesInFolderWithMoveFlag).query();

        // Messages with FOLDER_NULL are not tied to any folder row, so a placeholder folder with
        // that id is added to stand for them.
        if (hasMessagesWithoutFolder(changesCondition)) {
            // Copies into a new list before adding, so the add does not depend on the list that
            // the query returned.
            mailBoxFolders = new ArrayList<>(mailBoxFolders);
            mailBoxFolders.add(buildUnknownFolder());
        }

        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Long>(mailBoxFolders);
    }

    private boolean hasMessagesWithoutFolder(String changesCondition) throws SQLException {
        // Only messages of this account with FOLDER_NULL and the move flag set count.
        return getDao(MailMessage.class).queryBuilder().where().eq("account", getParams())
                .and().eq("mFolder", MailBoxFolder.FOLDER_NULL).and().raw(changesCondition).queryForFirst() != null;
    }

    /**
     * The placeholder lives only in memory; it carries FOLDER_NULL as its id and the account name,
     * and nothing else is set.
     */
    private MailBoxFolder buildUnknownFolder() {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(MailBoxFolder.FOLDER_NULL);
        folder.setAccountName(getParams());
        return folder;
    }
}
