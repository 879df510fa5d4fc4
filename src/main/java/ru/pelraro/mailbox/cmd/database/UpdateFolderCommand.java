/*
 * Writes a whole MailBoxFolder back to its row through the DAO and returns the same folder
 * together with the number of rows updated. The annotation runs it on the "DATABASE" execution
 * pool.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class UpdateFolderCommand extends CommandStatusUtils<MailBoxFolder, MailBoxFolder, Integer> {

    public UpdateFolderCommand(Context context, MailBoxFolder params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // Every persisted field of the given folder overwrites the stored row, not only the
        // changed ones.
        int result = dao.update(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams(), result);
    }
}
