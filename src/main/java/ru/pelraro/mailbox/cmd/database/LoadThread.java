/*
 * Describes how to load one mail thread that matches both id and account. It supplies only the
 * query and the default object. It does not override request, so when buildQuery and createDefault
 * are used is decided by the inherited LoadEntity.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailThread;

import unnamed.FilterKey;

@ExecutionPool(pool = "DATABASE")
public class LoadThread extends LoadEntity {

    public LoadThread(Context context, FilterKey<String> stringFilterKey) {
        super(context, MailThread.class, stringFilterKey);
    }

    @Override
    protected QueryBuilder buildQuery(Dao dao) throws SQLException {
        QueryBuilder<MailThread, Integer> queryBuilder = dao.queryBuilder();
        // Unlike LoadFolder, both id and account are filtered in SQL here. The id comes from a
        // FilterKey holding a String.
        queryBuilder.where().eq("_id", ((FilterKey) getParams()).getId())
                .and().eq("account", ((FilterKey) getParams()).getAccount());
        return queryBuilder;
    }

    /**
     * An overridable factory, so a subclass can supply a different default thread through
     * createDefault.
     */
    protected MailThread newThread() {
        return new MailThread();
    }

    @Override
    protected Object createDefault() {
        return newThread();
    }
}
