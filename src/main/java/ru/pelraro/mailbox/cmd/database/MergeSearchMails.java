/*
 * Merges a chunk of search-result messages with a SearchMailsMergerDelegate. It then returns, for
 * each incoming message, either the stored row or the incoming object. request runs the base
 * merge, reads its Boolean more-flag, and looks up each item by id and account through
 * findMessage. The returned list keeps the order of the params' items.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SearchMailsMergerDelegate;

@LogConfig(logLevel = Level.I, logTag = "MergeSearchMails")
@ExecutionPool(pool = "DATABASE")
public class MergeSearchMails extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> {

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        return new SearchMailsMergerDelegate(dao);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = super.request(dao);
        boolean hasMore = (Boolean) response.getObj();
        List<MailMessage> items = getParams().getItems();
        List<MailMessage> loadedAndMerged = new ArrayList<>();
        for (MailMessage item : items) {
            // A stored row wins but takes the incoming author, so a row found for id m1 comes back
            // as the database copy with the new author set.
            MailMessage local = findMessage(item.getId(), item.getAccountName());
            if (local == null) {
                loadedAndMerged.add(item);
            } else {
                local.setAuthor(item.getAuthor());
                loadedAndMerged.add(local);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(new MergeSearchResult(hasMore, loadedAndMerged));
    }

    private MailMessage findMessage(String id, String accountName) {
        Dao<MailMessage, Integer> mailMessageDao = getDao(MailMessage.class);
        // queryForFirst yields the first match or null. An SQLException is also turned into null,
        // so the caller falls back to the incoming message.
        try {
            return mailMessageDao.queryBuilder().where().eq("_id", id).and().eq("account", accountName)
                .queryForFirst();
        } catch (SQLException ex) {
            return null;
        }
    }

    protected MergeSearchMails(Context context, MergeChunkToDb.MergeChunkParams<MailMessage> params) {
        super(context, MailMessage.class, params);
    }

    /**
     * Holds the more-flag and the merged list built by request.
     */
    public static class MergeSearchResult {
        private final boolean hasMore;
        private final List<MailMessage> messages;

        public MergeSearchResult(boolean hasMore, List<MailMessage> messages) {
            this.hasMore = hasMore;
            this.messages = messages;
        }
    }

}
