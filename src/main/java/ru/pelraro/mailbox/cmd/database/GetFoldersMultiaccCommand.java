/*
 * Lists mail folders across all accounts on the DATABASE pool and takes no parameter. Folders
 * whose id is drafts, sent, spam, trash or archive are left out, and the rest are returned in
 * ascending index order.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class GetFoldersMultiaccCommand extends CommandStatusUtils<Void, MailBoxFolder, Integer> {

    public GetFoldersMultiaccCommand(Context context) {
        super(context, MailBoxFolder.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> builder = dao.queryBuilder();
        Where<MailBoxFolder, Integer> where = builder.where();
        // where.and with several clauses joins them all with AND, so a folder is kept only if its
        // id differs from every one of the five excluded ids.
        try {
            where.and(where.ne("_id", MailBoxFolder.FOLDER_ID_DRAFTS),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_SENT),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_SPAM),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_TRASH),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_ARCHIVE));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        builder.orderBy("index", true);
        return new AsyncDbHandler.CommonResponse<>(builder.query());
    }


}
