/*
 * Sets the state column of one persisted send-message parameter row, chosen by primary key, and
 * returns the number of rows the update touched. StateChangeParams carries the target id and the
 * new SendMessageState as immutable values read inside request.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class ChangeMessagePersistParamsStateCmd extends CommandStatusUtils<ChangeMessagePersistParamsStateCmd.StateChangeParams, SendMessagePersistParamsImpl, Long> {

    public ChangeMessagePersistParamsStateCmd(Context context, StateChangeParams stateChangeParams) {
        super(context, SendMessagePersistParamsImpl.class, stateChangeParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        UpdateBuilder<SendMessagePersistParamsImpl, Long> updateBuilder = dao.updateBuilder();
        // The match is on the primary key, so at most one row changes; an id with no row yields an
        // update count of 0.
        updateBuilder.where().idEq(getParams().getMessageId());
        updateBuilder.updateColumnValue("state", getParams().getState());
        int updated = updateBuilder.update();
        return new AsyncDbHandler.CommonResponse<>(updated);
    }

    /**
     * Immutable pair of row id and new state, passed as the command parameter.
     */
    public static class StateChangeParams {
        private final Long messageId;
        private final SendMessageState state;

        public StateChangeParams(Long messageId, SendMessageState state) {
            this.messageId = messageId;
            this.state = state;
        }

        public Long getMessageId() {
            return messageId;
        }

        public SendMessageState getState() {
            return state;
        }
    }
}
