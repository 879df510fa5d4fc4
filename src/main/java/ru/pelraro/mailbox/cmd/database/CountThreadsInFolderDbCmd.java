/*
 * Counts the threads of one account that appear in a given folder, where a thread's folder
 * membership is held in separate representation rows. The key's account filters the threads and
 * its id selects the folder.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import unnamed.FilterKey;

public class CountThreadsInFolderDbCmd extends BaseThreadsAndMailsDbCmd<FilterKey<Long>, MailThread, String> {
    public CountThreadsInFolderDbCmd(Context context, FilterKey<Long> params) {
        super(context, MailThread.class, params);
    }


    @Override
    public AsyncDbHandler.CommonResponse<MailThread, String> request(final Dao<MailThread, String> dao) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> representationQueryBuilder =
                getDao(MailThreadRepresentation.class).queryBuilder();
        // The raw condition ties each representation row to the outer thread row being tested,
        // which makes this a correlated subquery. exists() then keeps a thread only if at least
        // one of its representations has the requested folder_id, so a thread with several
        // representations in that folder is still counted once.
        representationQueryBuilder.where().raw("mail_thread = mail_thread.id").and()
                .eq("folder_id", getParams().getId());

        long countOf = dao.queryBuilder().where()
                .eq("account", getParams().getAccount()).and()
                .exists(representationQueryBuilder).countOf();
        return new AsyncDbHandler.CommonResponse<>((int) countOf);
    }
}
