/*
 * Selects the changed thread representations of one account, leaving out the drafts, spam, trash
 * and archive folders and FOLDER_NULL. A representation is also kept only if its folder still
 * holds at least one message of its thread. The request combines plain column tests, an IN
 * subquery over the account's thread ids and a raw EXISTS clause. The EXISTS text is built once
 * with table and column names filled in, and only the account id is substituted on each call.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.CommandStatusUtils;

public class SelectChangedThreadsRepresentationsCommand extends CommandStatusUtils<SelectChangedThreadsRepresentationsCommand.AccountParams, MailThreadRepresentation, Integer> {

    /**
     * Built once at class load; only the {params_acc_id} placeholder is left to fill on each
     * request.
     */
    private static final String EXISTS_SQL_TEMPLATE = buildExistsSql();

    public SelectChangedThreadsRepresentationsCommand(Context context, AccountParams param) {
        super(context, MailThreadRepresentation.class, param);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The IN subquery limits mail_thread to the ids of threads stored for the account. The
        // EXISTS clause then requires a message in the same folder whose thread id equals that
        // thread's _id.
        List<MailThreadRepresentation> result =
                        dao.queryBuilder().where()
                            .ne("changes", 0)
                            .and().ne("folder_id", MailBoxFolder.FOLDER_ID_DRAFTS)
                            .and().ne("folder_id", MailBoxFolder.FOLDER_ID_SPAM)
                            .and().ne("folder_id", MailBoxFolder.FOLDER_ID_TRASH)
                            .and().ne("folder_id", MailBoxFolder.FOLDER_ID_ARCHIVE)
                                .and().ne("folder_id", MailBoxFolder.FOLDER_NULL)
                                .and().in("mail_thread", buildThreadIdsQuery())
                                // the account id is inlined into a quoted SQL literal, so quotes are escaped
                                .and().raw(EXISTS_SQL_TEMPLATE.replace("{params_acc_id}", getParams().accountId.replace("'", "''")))
                            .query();
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(result, result.size(), null) ;
    }

    /**
     * Builds, but does not run, a query that selects the id column of the account's mail_thread
     * rows; it serves as the subquery of the IN test.
     */
    private QueryBuilder<MailThread, String> buildThreadIdsQuery() throws SQLException {
        QueryBuilder<MailThread, String> qb = getDao(MailThread.class).queryBuilder();
        qb.selectColumns("id").where().eq("account", getParams().accountId);
        return qb;
    }

    /**
     * The EXISTS keeps a representation when the account's messages, grouped by thread id and
     * folder, include a group that meets two conditions. The group must be in the representation's
     * folder_id, and its mail_thread_id must equal the _id of the same account's mail_thread row
     * whose id is the representation's mail_thread. For folder_id 3 and mail_thread 17, where
     * thread row 17 has _id "t1", an account message with mail_thread_id "t1" and mFolder 3
     * satisfies it.
     */
    private static String buildExistsSql() {
        String template = "exists (select *     from (      select {messages_thread_id}, {messages_folder_id}, count(*) as msg_count       from {messages_table}       where {messages_table}.{messages_acc_id} = '{params_acc_id}'      group by {messages_thread_id}, {messages_folder_id}    ) as s1     where s1.msg_count > 0     and s1.{messages_folder_id} = {reprs_table}.{reprs_folder_id}     and exists (      select {threads_bd_id}       from {threads_table}      where {threads_table}.{threads_bd_id} = {reprs_table}.{reprs_thread_id}      and {threads_table}.{threads_server_id} = s1.{messages_thread_id}      and {threads_table}.{threads_acc_id} = '{params_acc_id}'    ))";
        return template.replace("{messages_table}", "mail_message").replace("{messages_thread_id}", "mail_thread_id")
                .replace("{messages_folder_id}", "mFolder").replace("{messages_acc_id}", "account")
                .replace("{threads_table}", "mail_thread").replace("{threads_bd_id}", "id").replace("{threads_server_id}", "_id")
                .replace("{threads_acc_id}", "account").replace("{reprs_table}", "mail_thread_representation").replace("{reprs_folder_id}", "folder_id")
                .replace("{reprs_thread_id}", "mail_thread");
    }

    /**
     * Equality and hash use only the account id; a null id makes equals, hashCode and the request
     * throw NullPointerException.
     */
    public static class AccountParams {
        private final String accountId;

        public AccountParams(String accountId) {
            this.accountId = accountId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccountParams that = (AccountParams) o;

            return accountId.equals(that.accountId);

        }

        @Override
        public int hashCode() {
            return accountId.hashCode();
        }
    }
}
