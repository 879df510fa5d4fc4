/*
 * Narrows the parent folder loader to folders with access_type 0 and returns only the first one
 * found, or null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

@ExecutionPool(pool="DATABASE")
public class GetAnyAccessAllowedFolderCommand extends LoadFolders {

    public GetAnyAccessAllowedFolderCommand(Context context, String accountName) {
        super(context, accountName);
    }

    @Override
    protected Where<MailBoxFolder, Integer> prepareWhere(Where<MailBoxFolder, Integer> where) throws SQLException {
        // Chains the access-type condition with and() onto the clause it is given, so the parent's
        // filter still applies.
        return where.and()
                .eq("access_type", 0);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailBoxFolder,Integer> parentResult = super.request(dao);
        // Reduces the parent's list to its first element. Both a null list and an empty list give
        // a null entity.
        return new AsyncDbHandler.CommonResponse<>(parentResult.getList() != null && parentResult.getList().size() > 0 ? parentResult.getList().get(0) : null);
    }
}
