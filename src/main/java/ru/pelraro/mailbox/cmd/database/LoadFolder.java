/*
 * Loads one mail folder for an account by id and returns a new empty folder when none matches.
 * request gets the account-only query from buildQuery, runs it through queryFolders, then searches
 * the result in memory with findById. The not-found path and createDefault both go through
 * newFolder, so overriding newFolder changes both. Each use casts the inherited getParams() result
 * to FilterKey.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.FilterKey;

@ExecutionPool(pool = "DATABASE")
public class LoadFolder extends LoadEntity {

    public LoadFolder(Context context, FilterKey<Long> keyLongFilterKey) {
        super(context, MailBoxFolder.class, keyLongFilterKey);
    }

    @Override
    public AsyncDbHandler.CommonResponse request(Dao dao) throws SQLException {
        // The id is cast to Long and unboxed to long for findById, so a null id throws
        // NullPointerException here.
        MailBoxFolder found = findById(queryFolders(dao), (Long) ((FilterKey) getParams()).getId());
        if (found == null) {
            found = newFolder();
        }
        return new AsyncDbHandler.CommonResponse<>(found);
    }

    @Override
    protected QueryBuilder buildQuery(Dao dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        // Only the account is filtered in SQL, so every folder of the account is read and the id
        // is matched later in Java.
        queryBuilder.where().eq("account", ((FilterKey) getParams()).getAccount());
        return queryBuilder;
    }

    protected MailBoxFolder newFolder() {
        return new MailBoxFolder();
    }

    private MailBoxFolder findById(List<MailBoxFolder> found, long id) {
        for (MailBoxFolder mailBoxFolder : found) {
            // Compares through longValue(), so boxed ids are compared by value rather than by
            // reference. The first match wins, and no match gives null.
            if (mailBoxFolder.getId().longValue() == id) {
                return mailBoxFolder;
            }
        }
        return null;
    }

    private List<MailBoxFolder> queryFolders(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = (QueryBuilder<MailBoxFolder, Integer>) buildQuery(dao);
        return dao.query(queryBuilder.prepare());
    }

    @Override
    protected Object createDefault() {
        return newFolder();
    }
}
