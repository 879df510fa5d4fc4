/*
 * Narrows the thread query of SelectMessagesInThreadDbCmd to messages with attachments that sit in
 * folders whose access_type is 0. The folder ids come from a subquery rather than from a separate
 * load.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectMailsWithAttachmentsInThreadFromDb extends SelectMessagesInThreadDbCmd {

    private Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);

    public SelectMailsWithAttachmentsInThreadFromDb(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void addThreadFilter(Where<MailMessage, String> where) throws SQLException {
        // The parent's conditions come first, then has_attach true and the folder IN subquery, all
        // joined by AND.
        super.addThreadFilter(where);
        where.and().eq("has_attach", Boolean.TRUE).and().in("mFolder", buildFolderIdQuery());
    }

    /**
     * Selects folder _id values by access_type alone, with no account condition.
     */
    private QueryBuilder<MailBoxFolder, Integer> buildFolderIdQuery() throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
        queryBuilder.selectColumns("_id");
        queryBuilder.setWhere(queryBuilder.where().eq("access_type", 0));
        return queryBuilder;
    }
}
