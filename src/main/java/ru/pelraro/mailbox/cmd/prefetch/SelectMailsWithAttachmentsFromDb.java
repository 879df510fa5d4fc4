/*
 * Selects, among the newest 20 messages of the account named by the profile login, those that have
 * attachments and sit in folders whose access_type is 0. The folder condition is an IN subquery
 * over the MailBoxFolder table.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class SelectMailsWithAttachmentsFromDb extends SelectMailHeadersCmd {

    /**
     * The field initializer runs after the superclass constructor, so the DAO is fetched while
     * this object is being built.
     */
    private Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);

    public SelectMailsWithAttachmentsFromDb(Context context, MailboxContext mailboxContext) {
        super(context, new SelectMailHeadersParams(mailboxContext.getProfile().getLogin(), 20L));
    }

    @Override
    protected void applyFilter(Where<MailMessage, Integer> in) throws SQLException {
        in.eq("has_attach", Boolean.TRUE).and().in("mFolder", buildFolderIdQuery());
    }

    /**
     * The subquery selects the _id of every folder with access_type 0 and has no account
     * condition; the account limit comes only from the base class's top-rows subquery.
     */
    private QueryBuilder<MailBoxFolder, Integer> buildFolderIdQuery() throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
        queryBuilder.selectColumns("_id");
        queryBuilder.setWhere(queryBuilder.where().eq("access_type", 0));
        return queryBuilder;
    }
}
