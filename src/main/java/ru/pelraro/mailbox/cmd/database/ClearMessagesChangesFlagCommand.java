/*
 * Clears chosen local-change flags on a set of messages of the current profile and saves each one.
 * The params turn the caller's flag bits into a ChangesBitmask once, by setting those bits and
 * then inverting the mask. request loads the messages matching the ids and the profile login. It
 * passes each message's stored bitmask through that mask's applyTo, writes the result back, and
 * returns the sum of the per-row update counts.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
@LogConfig(logLevel = Level.D, logTag = "ClearMessagesChangesFlagCommand")
public class ClearMessagesChangesFlagCommand extends CommandStatusUtils<ClearMessagesChangesFlagCommand.ChangesFlagParams, MailMessage, Integer> {
    public ClearMessagesChangesFlagCommand(Context context, ChangesFlagParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        String profileLogin = getParams().getMailboxContext().getProfile().getLogin();
        // The ids array is cast to Object[] so in() spreads it as varargs values rather than
        // taking it as one argument. The account condition leaves untouched any message with a
        // matching id that belongs to another login.
        final List<MailMessage> messages = dao.queryBuilder().where().in("_id", (Object[]) getParams().getIds())
                .and().eq("account", profileLogin).query();
        int result = 0;
        final ChangesBitmask bitmask = getParams().getBitmask();
        // Messages are updated one at a time, so the result counts rows dao.update reported. If 3
        // ids are given but only 2 match the account, the result is 2.
        for (MailMessage message : messages) {
            final int localChangesBitmask = message.getLocalChangesBitmask();
            final int changesInverseBitmask = bitmask.applyTo(localChangesBitmask);
            message.setLocalChangesBitmask(changesInverseBitmask);
            result += dao.update(message);
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result);
    }

    /**
     * Holds the target context, the message ids and the precomputed mask. These three values
     * define equality, so identical requests compare equal.
     */
    public static class ChangesFlagParams {

        private final MailboxContext mailboxContext;
        private final String[] ids;
        private final ChangesBitmask bitmask;

        /**
         * Convenience form for a single flag, wrapped into a one-element array.
         */
        public ChangesFlagParams(MailboxContext context, int changedFlag, String[] ids) {
            this(context, new int[]{changedFlag}, ids);
        }

        public ChangesFlagParams(MailboxContext context, int[] changedFlagBits, String[] ids) {
            mailboxContext = context;
            // The ids array is copied here and again in getIds, so neither the caller nor a reader
            // can change the ids after construction.
            this.ids = Arrays.copyOf(ids, ids.length);
            // The mask is built once here from the flag bits, so request applies the same mask to
            // every message.
            bitmask = new ChangesBitmask.Builder().setBits(changedFlagBits, true).invert().build();
        }

        public ChangesBitmask getBitmask() {
            return bitmask;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        public String[] getIds() {
            return Arrays.copyOf(ids, ids.length);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            ChangesFlagParams that = (ChangesFlagParams) obj;

            // Ids are compared by content with Arrays.equals, which matches the Arrays.hashCode
            // used in hashCode.
            if (!Arrays.equals(ids, that.ids)) {
                return false;
            }
            if (!bitmask.equals(that.bitmask)) {
                return false;
            }
            return mailboxContext.equals(that.mailboxContext);

        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(ids);
            result = 31 * result + bitmask.hashCode();
            result = 31 * result + mailboxContext.hashCode();
            return result;
        }
    }
}
