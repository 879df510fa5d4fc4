/*
 * Collects sender addresses for a set of thread ids of one account from two sources. The first is
 * the messages in the given folder whose thread id is in the list. The second is the
 * representations of the thread rows with those ids. Both sources feed one HashSet, so an address
 * found in both appears once. ByThreadsIdsParams adds the folder id to the base parameters and
 * includes it in equality and hashing.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class GetEmailsInAddressbookByThreadsIds extends GetEmailsInAddressbookBase<GetEmailsInAddressbookByThreadsIds.ByThreadsIdsParams> {

    public GetEmailsInAddressbookByThreadsIds(Context context, ByThreadsIdsParams params) {
        super(context, params);
    }

    @Override
    protected Set<String> collectEmails(Dao<MailMessage, Integer> dao, String... ids) throws SQLException {
        Set<String> emails = new HashSet<>();
        QueryBuilder<MailMessage, Integer> mailQuery = dao.queryBuilder();
        // A message row must match the account, the folder and one of the thread ids all at once.
        mailQuery.where().eq("account", getParams().getKey()).and()
                .eq("mFolder", getParams().folderId).and()
                .in("mail_thread_id", (Object[]) ids);
        List<MailMessage> messages = mailQuery.query();
        // The thread lookup uses the same ids as MailThread primary keys and filters by account
        // only, not by folder.
        QueryBuilder<MailThread, Integer> threadQuery = getDao(MailThread.class).queryBuilder();
        threadQuery.where().in("_id", (Object[]) ids).and()
                .eq("account", getParams().getKey());
        List<MailThread> mailThreads = threadQuery.query();
        for (MailThread thread : mailThreads) {
            // A thread can carry several representations, and each one contributes its sender.
            for (MailThreadRepresentation representation : thread.getMailThreadRepresentations()) {
                emails.add(getSenderEmail(representation));
            }
        }
        for (MailMessage message : messages) {
            emails.add(getSenderEmail(message));
        }
        return emails;
    }


    public static class ByThreadsIdsParams extends AddressbookParams {
        private final long folderId;

        public ByThreadsIdsParams(String key, long folderId, String... ids) {
            super(key, ids);
            this.folderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The class check runs first, so the base equality is only consulted for objects of
            // exactly this class; folderId is compared last.
            if (!super.equals(o)) return false;

            ByThreadsIdsParams that = (ByThreadsIdsParams) o;

            return folderId == that.folderId;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit id into an int the same way Long.hashCode does. For example,
            // folderId 5 gives 5, and 2^32 gives (2^32 ^ 1) truncated to 1.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            return result;
        }
    }
}
