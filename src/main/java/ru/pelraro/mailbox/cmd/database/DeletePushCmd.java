/*
 * Removes one stored new-mail push entry matched by message id and profile id. The params object
 * holds the two ids and defines value equality over them.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

import unnamed.CommandStatusUtils;

public class DeletePushCmd extends CommandStatusUtils<DeletePushCmd.PushParams, NewMailPush, String> {
    public DeletePushCmd(Context context, PushParams params) {
        super(context, NewMailPush.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao)
            throws SQLException {
        int removedPushes;
        try {
            List<NewMailPush> list;
            QueryBuilder<NewMailPush, String> builder = dao.queryBuilder();
            builder.where()
                    .eq("message_id", getParams().getMessageId()).and()
                    .eq("profile_id", getParams().getProfileId());
            // All matches are loaded, but only the first is deleted. Further rows with the same
            // pair of ids stay in the table.
            list = dao.query(builder.prepare());
            if (list.size() > 0) {
                removedPushes = dao.delete(list.get(0));
            } else {
                removedPushes = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Unlike other commands in this package, a database error is not passed on. The caller
            // gets a count of 0, the same as when nothing matched.
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        return new AsyncDbHandler.CommonResponse<>(removedPushes);
    }

    public static class PushParams {
        private final String messageId;
        private final String profileId;

        public PushParams(String messageId, String profileId) {
            this.messageId = messageId;
            this.profileId = profileId;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getProfileId() {
            return profileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof rather than a class check, so an instance of a subclass can compare
            // equal to a PushParams with the same ids.
            if (!(o instanceof PushParams)) return false;

            PushParams that = (PushParams) o;

            if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null) return false;
            if (profileId != null ? !profileId.equals(that.profileId) : that.profileId != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = messageId != null ? messageId.hashCode() : 0;
            result = 31 * result + (profileId != null ? profileId.hashCode() : 0);
            return result;
        }
    }


}
