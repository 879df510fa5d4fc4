/*
 * Shrinks the ORMLite object cache for one account. For every folder in the folder cache, it asks
 * the indexed message-header and thread-representation caches for the entries past the first
 * MAX_MESSAGES_PER_FOLDER. It then removes those entries from the DAO's object cache by generated
 * id. The indexed caches themselves are only read. The command takes no parameters and always
 * answers with count 0.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.mailbox.content.cache.BaseIndexedCache;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.MailCache;

import unnamed.CommandStatusUtils;

@ExecutionPool(pool = "DATABASE")
public class TrimCacheCommand extends CommandStatusUtils<Void, MailMessage, Integer> {

    /**
     * Entries kept per folder and per entity type; a folder with 25 matches has 5 of them removed
     * from the object cache.
     */
    private static final int MAX_MESSAGES_PER_FOLDER = 20;
    private final MailCache mailCache;
    private final String accountName;

    public TrimCacheCommand(Context context, MailCache mailCache, String accountName) {
        super(context, MailMessage.class, null);
        this.mailCache = mailCache;
        this.accountName = accountName;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // Both passes remove from the object cache obtained from the MailMessage DAO, and the
        // class argument tells their entries apart.
        trimCache(MailMessage.class, dao.getObjectCache(), mailCache.getMailHeadersCache());
        trimCache(MailThreadRepresentation.class, dao.getObjectCache(), mailCache.getMailThreadRepresentationCache());
        return new AsyncDbHandler.CommonResponse<>(0);
    }


    private <T extends RawId<ID> & Comparable<T>, ID> void trimCache(Class<T> clazz, ObjectCache objectCache, BaseIndexedCache<T, ID> cache) {
        List<MailBoxFolder> folders = mailCache.getFoldersCache().getAll();
        for (MailBoxFolder folder : folders) {
            // offset skips the first 20 matches in the query's order, so only the rest are
            // returned for removal.
            IndexQuery query = new IndexQuery.Builder()
                    .and(CacheIndexField.ACCOUNT, accountName)
                    .and(CacheIndexField.FOLDER, folder.getId())
                    .offset(MAX_MESSAGES_PER_FOLDER)
                    .build();
            List<T> toCollect = cache.query(query);
            for (T message : toCollect) {
                objectCache.remove(clazz, message.getGeneratedId());
            }
        }

    }
}
