/*
 * Counts the stored messages that match one account, one thread id and one folder, and returns the
 * count as the command's response. The nested params object carries those three keys, and its
 * equals and hashCode compare all three, so two commands built from equal keys have equal params.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class CountThreadMessagesInFolderDbCmd extends BaseThreadsAndMailsDbCmd<CountThreadMessagesInFolderDbCmd.ThreadMessagesParams, MailMessage, String> {

    public CountThreadMessagesInFolderDbCmd(Context context, ThreadMessagesParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // All three conditions are joined with and(), so a message counts only when it matches the
        // account, the thread and the folder. The long count is narrowed to int for the response.
        long countOf = dao.queryBuilder().where()
                .eq("account", getParams().account).and()
                .eq("mail_thread_id", getParams().threadId).and()
                .eq("mFolder", getParams().folder).countOf();
        return new AsyncDbHandler.CommonResponse<>((int) countOf);
    }

    public static class ThreadMessagesParams {
        private final String account;
        private final String threadId;
        private final long folder;

        public ThreadMessagesParams(String account, String threadId, long folder) {
            this.account = account;
            this.threadId = threadId;
            this.folder = folder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ThreadMessagesParams that = (ThreadMessagesParams) o;

            // Calls equals on account and threadId directly, so both must be non-null for this
            // comparison and for hashCode.
            return folder == that.folder && account.equals(that.account) && threadId.equals(that.threadId);
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + threadId.hashCode();
            // Folds the 64-bit folder id into an int by XOR-ing its high and low halves. For
            // folder 5 the high half is 0, so the term is 5 ^ 0 = 5.
            result = 31 * result + (int) (folder ^ (folder >>> 32));
            return result;
        }
    }
}
