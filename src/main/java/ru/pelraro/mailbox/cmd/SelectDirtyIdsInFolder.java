/*
 * Finds the ids of rows with pending local changes in one folder of the current account by running
 * a fixed raw SQL template through an ORMLite Dao. DirtyIdsParams pairs a folder id with one of
 * two templates, one for messages and one for threads. request fills the template, keeps the first
 * column of each row and returns the distinct values as a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.CommandStatusUtils;

public class SelectDirtyIdsInFolder<T, ID> extends CommandStatusUtils<SelectDirtyIdsInFolder.DirtyIdsParams<T>, T, ID> {

    public static class DirtyIdsQuery<T> {
        /**
         * Placeholders are positional: the first %s takes the folder id, the second takes the
         * login inside quotes. Only the first selected column ends up in the result.
         */
        public static final DirtyIdsQuery<MailMessage> MESSAGE_QUERY = new DirtyIdsQuery<MailMessage>(MailMessage.class,
                "SELECT `_id`,`id` "
                        + "FROM `mail_message` "
                        + "WHERE ((`mFolder` = %s AND `account` = '%s' ) "
                        + "AND `changes` <> 0 ) ");

        /**
         * Indexed placeholders bind the folder id (1$) and login (2$) regardless of where they
         * appear in the text. A thread counts when any of its representations in the folder has
         * nonzero changes.
         */
        public static final DirtyIdsQuery<MailThread> THREAD_QUERY = new DirtyIdsQuery<MailThread>(MailThread.class,
                "SELECT `_id` "
                + "FROM `mail_thread` "
                + "WHERE (`account` = '%2$s' "
                + "AND EXISTS (SELECT * FROM `mail_thread_representation` WHERE ((`folder_id` = %1$s AND `changes` <> 0)"
                +         " AND `mail_thread` = mail_thread.id)))");

        private final Class<T> entityClass;
        private final String query;

        private DirtyIdsQuery(Class<T> entityClass, String query) {
            this.entityClass = entityClass;
            this.query = query;
        }

        public Class<T> getEntityClass() {
            return entityClass;
        }

        public String getQuery() {
            return query;
        }
    }

    public static class DirtyIdsParams<T> {
        private final MailboxContext mailboxContext;
        private final long folderId;
        private final DirtyIdsQuery<T> query;

        public DirtyIdsParams(MailboxContext mailboxContext, long folderId, DirtyIdsQuery<T> query) {
            this.mailboxContext = mailboxContext;
            this.folderId = folderId;
            this.query = query;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        public long getFolderId() {
            return folderId;
        }

        public DirtyIdsQuery<T> getQuery() {
            return query;
        }
    }

    public SelectDirtyIdsInFolder(Context context, DirtyIdsParams<T> params) {
        super(context, params.getQuery().getEntityClass(), params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        final String login = getParams().getMailboxContext().getProfile().getLogin();
        // the login is inlined into the raw SQL, so its quotes are doubled
        final String escapedLogin = login == null ? null : login.replace("'", "''");
        // String.format renders the long folder id in decimal, and a null login becomes the text
        // null inside the quotes.
        final List<String[]> rawResults = dao.queryRaw(String.format(getParams().getQuery().getQuery(),
                getParams().getFolderId(),
                escapedLogin)).getResults();

        // A HashSet drops ids repeated across rows, and the order of the resulting array is not
        // defined; no rows give an empty array.
        final Set<String> messagesIds = new HashSet<String>();
        for (String[] row : rawResults) {
            messagesIds.add(row[0]);
        }

        final String[] ids = new String[messagesIds.size()];
        messagesIds.toArray(ids);

        return new AsyncDbHandler.CommonResponse<T, ID>(ids);
    }
}
