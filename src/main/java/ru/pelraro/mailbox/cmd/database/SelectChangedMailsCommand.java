/*
 * Finds the messages of the current account whose changes column shares at least one bit with a
 * bitmask built from the params, and wraps them together with their ids. The request builds one
 * query from three parts: a match on the account login, an optional folder clause from a hook, and
 * a raw bitwise test. The results go into a ChangedMessages holder that keeps two read-only lists.
 * Params carry the mailbox context and the bitmask, and both count for equality.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.MailboxContextParams;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logTag = "SelectChangedMailsCommand", logLevel = Level.V)
public class SelectChangedMailsCommand extends CommandStatusUtils<SelectChangedMailsCommand.Params, MailMessage, Integer> {

    public SelectChangedMailsCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Adds no clause here; because it is a protected hook, a subclass can override it to narrow
     * the query to a folder before the bitmask test is appended.
     */
    protected void addFolderCondition(Where<MailMessage, Integer> where) throws SQLException {
    }

    /**
     * Yields a raw SQL test such as "(changes & 5) != 0" for a bitmask value of 5: a row with
     * changes 4 gives 4 & 5 = 4 and matches, while a row with changes 2 gives 0 and is left out.
     */
    private String buildChangesCondition() {
        return String.format("(%s & %d) != 0", "changes", getParams().getBitmask().getValue());
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> messagesWithChanges = new ArrayList<>();

        String changesCondition = buildChangesCondition();
        QueryBuilder<MailMessage, Integer> qb = dao.queryBuilder();
        Where<MailMessage, Integer> where = qb.where();
        where.eq("account", getParams().getMailboxContext().getProfile().getLogin());
        addFolderCondition(where);
        where.and().raw(changesCondition);
        messagesWithChanges.addAll(qb.query());
        return new AsyncDbHandler.CommonResponse<>(new ChangedMessages(messagesWithChanges));
    }


    /**
     * Holds the query result as a read-only view plus a read-only list of each message's id in the
     * same order. The id list is built once, so later changes to the passed list reach getMessages
     * but not getMessageIds.
     */
    public static class ChangedMessages {

        private final List<MailMessage> messages;

        private final List<String> messageIds;

        public ChangedMessages(List<MailMessage> messages) {
            this.messages = Collections.unmodifiableList(messages);
            List<String> messageIds = new ArrayList<>();
            for (MailMessage msg : this.messages) {
                messageIds.add(msg.getId());
            }
            this.messageIds = Collections.unmodifiableList(messageIds);
        }

        public List<String> getMessageIds() {
            return messageIds;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }

    public static class Params extends MailboxContextParams {

        private final ChangesBitmask mBitmask;

        public Params(MailboxContext context, int... bits) {
            super(context);
            // Sets every given bit in a fresh bitmask; when no bits are passed, the builder gets
            // an empty array.
            this.mBitmask = new ChangesBitmask.Builder().setBits(bits, true).build();
        }

        public ChangesBitmask getBitmask() {
            return mBitmask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Two params match only when the mailbox context held by the superclass matches as
            // well as the bitmask.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mBitmask.equals(params.mBitmask);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mBitmask.hashCode();
            return result;
        }
    }
}
