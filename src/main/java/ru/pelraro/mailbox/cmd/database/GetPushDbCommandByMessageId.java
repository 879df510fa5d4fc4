/*
 * Selects new-mail push records of one profile that have a given message id, on the DATABASE pool.
 * The base builds the profile condition and this class appends the message id match.
 * MessageIdParams carries the message id alongside the profile id.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.push.NewMailPush;

import unnamed.PushDbSource;

@ExecutionPool(pool = "DATABASE")
public class GetPushDbCommandByMessageId<B extends StatementBuilder<NewMailPush, String>> extends PushDbCommandBase<GetPushDbCommandByMessageId.MessageIdParams, B> {

    public GetPushDbCommandByMessageId(Context context, MessageIdParams params, PushDbSource<NewMailPush, String, B> pushDB) {
        super(context, params, pushDB);
    }

    @Override
    protected Where<NewMailPush, String> buildWhere() throws SQLException {
        // The profile clause comes first and the message id is ANDed onto it, which narrows the
        // profile filter rather than replacing it.
        return buildProfileWhere()
                .and()
                .eq("message_id", getParams().messageId);
    }

    public static class MessageIdParams extends ProfileParams {
        /**
         * The message id is compared as a string against the message_id column.
         */
        private final String messageId;

        public MessageIdParams(String profileId, String messageId) {
            super(profileId);
            this.messageId = messageId;
        }
    }
}
