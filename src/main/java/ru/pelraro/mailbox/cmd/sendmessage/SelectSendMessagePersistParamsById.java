/*
 * Fetches one persisted send-message parameter row by id and wraps it in the response;
 * queryForFirst yields null when no row matches.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class SelectSendMessagePersistParamsById extends CommandStatusUtils<Long, SendMessagePersistParamsImpl, Long> {
    public SelectSendMessagePersistParamsById(Context context, Long aLong) {
        super(context, SendMessagePersistParamsImpl.class, aLong);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // The id compared here is the command parameter passed to the constructor.
        SendMessagePersistParamsImpl result = dao.queryBuilder().where().eq("id", getParams()).queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(result);
    }
}
