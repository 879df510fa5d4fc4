/*
 * Loads persisted send-message parameter rows for notifications, newest id first, skipping rows in
 * the ERROR or EDIT state. Only the account, cc, bcc, to, subject and generated_param_id columns
 * are requested, so the other columns are not read into the returned objects.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import unnamed.CommandStatusUtils;

public class SelectSendMessageParamsForNotifications extends CommandStatusUtils<Void, SendMessagePersistParamsImpl, Long> {
    public SelectSendMessageParamsForNotifications(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // orderBy with false sorts in descending order, so the row with the highest id comes first
        // in the list.
        List<SendMessagePersistParamsImpl> list = dao.queryBuilder().selectColumns(getColumns()).orderBy("id", false).where()
                .notIn("state", SendMessageState.ERROR, SendMessageState.EDIT).query();
        return new AsyncDbHandler.CommonResponse<>(list);
    }

    private String[] getColumns() {
        return new String[] {"account", "cc", "bcc", "to", "subject", "generated_param_id"};
    }
}
