/*
 * Persists an outgoing message's saved parameters together with their attachment info and
 * removed-attachment indexes. request writes a copy of the params with createOrUpdate, then calls
 * createOrUpdate on each attach info and each removed index taken from that copy, in that order.
 * The response returns the copy and only the main row's changed-line count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.RemovedAttachedFileIndex;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class InsertSendMessageParamsCmd extends CommandStatusUtils<SendMessagePersistParamsImpl, SendMessagePersistParamsImpl, Long> {

    public InsertSendMessageParamsCmd(Context context, SendMessagePersistParamsImpl sendMessagePersistParams) {
        super(context, SendMessagePersistParamsImpl.class, sendMessagePersistParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> sendMessageDao) throws SQLException {
        // The copy, not the caller's params object, is written and returned, and the child
        // collections are read from it.
        SendMessagePersistParamsImpl sendMessageParams = getParams().copy();
        Dao.CreateOrUpdateStatus status = sendMessageDao.createOrUpdate(sendMessageParams);
        int res = status.getNumLinesChanged();
        insertAttachInfos(sendMessageParams.getAttachInfos());
        insertRemovedAttachIndexes(sendMessageParams.getRemovedAttachedFileIndexes());
        return new AsyncDbHandler.CommonResponse<>(sendMessageParams, res);
    }

    /**
     * Each item is created or updated on its own; an empty collection writes nothing.
     */
    private void insertAttachInfos(Collection<AttachPersistInfo> attachPersistInfo) throws SQLException {
        Dao<AttachPersistInfo, Integer> persistDao = getDao(AttachPersistInfo.class);
        for (AttachPersistInfo attachInfo : attachPersistInfo) {
            persistDao.createOrUpdate(attachInfo);
        }
    }

    private void insertRemovedAttachIndexes(Collection<RemovedAttachedFileIndex> removedAttachedFileIndexes) throws SQLException {
        Dao<RemovedAttachedFileIndex, Integer> persistDao = getDao(RemovedAttachedFileIndex.class);
        for (RemovedAttachedFileIndex removedAttach : removedAttachedFileIndexes) {
            persistDao.createOrUpdate(removedAttach);
        }
    }
}
