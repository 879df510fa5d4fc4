/*
 * Loads the stored messages of one account whose _id is among the given ids. For each one it
 * parses its message id into a MessageUid, asks the supplied UidMapping for a new UID, and writes
 * the new id back where a mapping exists. It returns all resulting ids in the order the query
 * produced them. Messages without a mapping keep their id but are still listed.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.MessageUid;
import unnamed.UidMapping;

@LogConfig(logTag = "RetraceImapMessagesUidsDbCmd", logLevel = Level.I)
public class RetraceImapMessagesUidsDbCmd extends CommandStatusUtils<RetraceImapMessagesUidsDbCmd.RetraceParams,MailMessage,Integer> {

    public RetraceImapMessagesUidsDbCmd(Context context, RetraceParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage,Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final ImapValuesConverter idConverter = new ImapValuesConverter();
        // The query matches the "_id" column against params.ids, while the value rewritten below
        // is the one from getId, so these are two different identifiers.
        final List<MailMessage> messages = dao.queryBuilder().where().eq("account", getParams().account).and().in("_id", getParams().ids).query();
        final List<String> translatedIds = new ArrayList<>();

        for (int i = 0; i < messages.size(); ++i) {
            final MailMessage mailMessage = messages.get(i);
            final String oldId = mailMessage.getId();
            final MessageUid oldMessageUid = idConverter.parseMessageId(oldId);
            // A null result means no mapping, and the message is left unchanged in the database.
            final MessageUid messageUid = getParams().uidMapper.translate(oldMessageUid);
            if (messageUid != null) {
                mailMessage.setId(idConverter.toMessageId(messageUid));
                // Each changed message is written by its own update call inside the loop.
                dao.update(mailMessage);
            }
            // Added after the possible change, so the list holds the new id, or the old one when
            // none was found. Its order follows the query result, not params.ids.
            translatedIds.add(mailMessage.getId());
        }

        return new AsyncDbHandler.CommonResponse<MailMessage,Integer>(translatedIds.toArray(new String[translatedIds.size()]));
    }

    public static class RetraceParams {
        private final UidMapping uidMapper;
        private final String[] ids;
        private final String account;

        public RetraceParams(UidMapping uidMapper, String account, String[] ids) {
            this.uidMapper = uidMapper;
            this.account = account;
            // Copied so later changes to the caller's array don't alter these params; a null array
            // throws NullPointerException here.
            this.ids = Arrays.copyOf(ids, ids.length);
        }

        /**
         * Equal when the mapper and account are equal and the id arrays match element by element,
         * which hashCode mirrors.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RetraceParams that = (RetraceParams) o;

            if (uidMapper != null ? !uidMapper.equals(that.uidMapper) : that.uidMapper != null) {
                return false;
            }
            if (account != null ? !account.equals(that.account) : that.account != null) {
                return false;
            }
            return Arrays.equals(ids, that.ids);

        }

        @Override
        public int hashCode() {
            int result = uidMapper != null ? uidMapper.hashCode() : 0;
            result = 31 * result + (account != null ? account.hashCode() : 0);
            result = 31 * result + (ids != null ? Arrays.hashCode(ids) : 0);
            return result;
        }
    }
}
