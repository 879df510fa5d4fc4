/*
 * Counts persisted send-message parameter rows whose state is anything other than ERROR and
 * returns that number as the response count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class GetValidSendMessageParamsCountCmd extends CommandStatusUtils<Boolean, SendMessagePersistParamsImpl, Long> {

    public GetValidSendMessageParamsCountCmd(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> helper) throws SQLException {
        // ne excludes only the ERROR state and every other state counts. For example, three queued
        // rows and one failed row give 3.
        List<SendMessagePersistParamsImpl> messages = helper.queryBuilder()
                .where()
                .ne("state", SendMessageState.ERROR).query();
        // The list is loaded only for its size, and the rows themselves are not returned.
        return new AsyncDbHandler.CommonResponse<>(messages.size());
    }
}
