/*
 * Returns the same account-filtered folder list as LoadFolders, sorted ascending by a column the
 * caller names, by hooking prepareQuery.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.MailBoxFolder;

@ExecutionPool(pool = "DATABASE")
public class LoadFolderOrdered extends LoadFolders {
    private final String orderColumn;

    public LoadFolderOrdered(Context context, String selector, String orderColumn) {
        super(context, selector);
        this.orderColumn = orderColumn;
    }

    @Override
    protected QueryBuilder<MailBoxFolder, Integer> prepareQuery(QueryBuilder<MailBoxFolder, Integer> queryBuilder) {
        // true means ascending. The super call keeps any changes the parent hook makes to the
        // builder.
        return super.prepareQuery(queryBuilder).orderBy(orderColumn, true);
    }
}
