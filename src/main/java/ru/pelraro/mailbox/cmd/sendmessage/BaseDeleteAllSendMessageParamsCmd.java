/*
 * Deletes every persisted send-message parameter row whose chosen column equals the command
 * parameter, along with the attachment rows and removed-attachment rows that point at those rows
 * through send_params_id. Subclasses supply only the column to match. request first collects the
 * matching ids, then clears the two dependent tables, and deletes the parent rows last, returning
 * the parent delete count in the response.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.RemovedAttachedFileIndex;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public abstract class BaseDeleteAllSendMessageParamsCmd<P> extends CommandStatusUtils<P, SendMessagePersistParamsImpl, Long> {

    public BaseDeleteAllSendMessageParamsCmd(Context context, P params) {
        super(context, SendMessagePersistParamsImpl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        Dao attributeIndexDao = getDao(AttachPersistInfo.class);
        Dao removedAttachesDao = getDao(RemovedAttachedFileIndex.class);
        List<Long> idsForDelete = new ArrayList<>();
        QueryBuilder<SendMessagePersistParamsImpl, Long> queryBuilder = dao.queryBuilder();
        // Only the id column is loaded, since the ids are all the later deletes need; e.g. rows 5
        // and 9 matching account "a" give the list [5, 9].
        Iterator<SendMessagePersistParamsImpl> it = queryBuilder.selectColumns("id").where().eq(getColumnName(), getParams()).query().iterator();
        while (it.hasNext()) {
            idsForDelete.add(it.next().getId());
        }
        // Dependent rows are deleted before the parent rows so that no attachment entry is left
        // referring to a parameter row that no longer exists.
        deleteRowsIn(attributeIndexDao, "send_params_id", idsForDelete);
        deleteRowsIn(removedAttachesDao, "send_params_id", idsForDelete);
        return new AsyncDbHandler.CommonResponse<>(dao.deleteIds(idsForDelete));
    }

    /**
     * Deletes, in one statement, every row of the given table whose column value is one of the
     * collected ids.
     */
    private void deleteRowsIn(Dao<?, Long> dao, String columnName, List<Long> idsForDelete) throws SQLException {
        DeleteBuilder<?, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in(columnName, idsForDelete);
        deleteBuilder.delete();
    }

    /**
     * Name of the column compared with the command parameter in the id query.
     */
    protected abstract String getColumnName();
}
