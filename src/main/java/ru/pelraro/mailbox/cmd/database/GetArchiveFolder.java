/*
 * Looks up one account's archive folder by the archive folder id constant.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class GetArchiveFolder extends CommandStatusUtils<String, MailBoxFolder, Integer> {
    public GetArchiveFolder(Context context, String account) {
        super(context, MailBoxFolder.class, account);
    }

    /**
     * Looks up the archive folder for this account.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        MailBoxFolder folder = dao.queryBuilder().where()
                .eq("account", getParams()).and()
                .eq(BaseColumns._ID, MailBoxFolder.FOLDER_ID_ARCHIVE).queryForFirst();
        // The count is 1 when the folder is found and 0 when it is not, so callers can test the
        // count instead of checking the entity for null.
        return new AsyncDbHandler.CommonResponse<>(folder, folder == null ? 0 : 1);
    }
}
