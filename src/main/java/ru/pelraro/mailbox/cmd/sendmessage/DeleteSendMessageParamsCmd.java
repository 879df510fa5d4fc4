/*
 * Deletes one persisted send-message parameter row by its id after first removing the attachment
 * and removed-attachment rows whose send_params_id refers to it. The response carries the count
 * from deleteById, so an id with no row gives 0, though the two dependent deletes still run.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.RemovedAttachedFileIndex;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class DeleteSendMessageParamsCmd extends CommandStatusUtils<Long, SendMessagePersistParamsImpl, Long> {

    public DeleteSendMessageParamsCmd(Context context, Long paramsId) {
        super(context, SendMessagePersistParamsImpl.class, paramsId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // Dependent rows are removed first so that neither table keeps entries referring to the
        // deleted parameter id.
        deleteAttachInfo();
        deleteRemovedAttachedFiles();
        return new AsyncDbHandler.CommonResponse<>(dao.deleteById(getParams()));
    }

    /**
     * Removes every AttachPersistInfo row linked to the parameter id.
     */
    private void deleteAttachInfo() throws SQLException {
        Dao<AttachPersistInfo, ?> dao = getDao(AttachPersistInfo.class);
        DeleteBuilder<AttachPersistInfo, ?> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("send_params_id", getParams());
        deleteBuilder.delete();
    }

    /**
     * Same as deleteAttachInfo, but for RemovedAttachedFileIndex rows.
     */
    private void deleteRemovedAttachedFiles() throws SQLException {
        Dao<RemovedAttachedFileIndex, ?> dao = getDao(RemovedAttachedFileIndex.class);
        DeleteBuilder<RemovedAttachedFileIndex, ?> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("send_params_id", getParams());
        deleteBuilder.delete();
    }
}
