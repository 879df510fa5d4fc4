/*
 * Finds the message content row for the filter key's id and account, then loads every Attach whose
 * mMessageContent_id equals that row id. Each of those attaches gets a content object that holds
 * only its _id column. SQL, interruption and state errors are returned inside the response instead
 * of being thrown.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

@ExecutionPool(pool = "DATABASE")
public class SelectAttachments extends CommandStatusUtils<FilterKey<String>, Attach, String> {


    public SelectAttachments(Context context, FilterKey<String> params) {
        super(context, Attach.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Attach, String> request(Dao<Attach, String> dao) {
        // The content DAO comes from the base class, next to the Attach DAO passed in.
        Dao<MailMessageContent, Integer> contentDao = getDao(MailMessageContent.class);
        AsyncDbHandler.CommonResponse<Attach, String> result;
        try {
            // Throws SQLException when no content row matches, which ends up in the error
            // response.
            int rowId = findContentRowId(contentDao);
            List<Attach> list = dao.queryBuilder().where()
                    .eq("mMessageContent_id", rowId).query();
            // This lookup matches the "id" column against the row id and selects only _id.
            // queryForFirst gives null when nothing matches, and then every attach gets null
            // content.
            MailMessageContent content = contentDao.queryBuilder()
                    .selectColumns("_id").where().eq("id", rowId)
                    .and()
                    .eq("account", getParams().getAccount()).queryForFirst();
            for (Attach attach : list) {
                attach.setMessageContent(content);
            }
            result = new AsyncDbHandler.CommonResponse<Attach, String>(list);
        } catch (SQLException e) {
            result = new AsyncDbHandler.CommonResponse<Attach, String>(e);
        } catch (InterruptedException e) {
            result = new AsyncDbHandler.CommonResponse<Attach, String>(e);
        } catch (IllegalStateException e) {
            result = new AsyncDbHandler.CommonResponse<Attach, String>(e);
        }
        return result;
    }

    /**
     * Matches the key's id against the "_id" column and returns the row id of the found content,
     * which the Attach rows reference.
     */
    private int findContentRowId(Dao<MailMessageContent, Integer> contentDao) throws SQLException, InterruptedException, IllegalStateException {
        MailMessageContent content = contentDao.queryBuilder()
                .where()
                .eq("_id", getParams().getId()).and().eq("account", getParams().getAccount())
                .queryForFirst();
        if (content == null) {
            throw new SQLException("Can`t find MailMessageContent for mailId = " + getParams().getId() + ", account = " + getParams().getAccount());
        } else {
            return content.getRowId();
        }
    }
}
