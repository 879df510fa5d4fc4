/*
 * Fetches a single folder that matches both account and id in SQL and wraps it in a response.
 * Unlike LoadFolder, it substitutes no default object: when no row matches, queryForFirst yields
 * null and that null is what gets wrapped.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class LoadFolderDirect extends CommandStatusUtils<FilterKey<Long>, MailBoxFolder, Integer> {

    public LoadFolderDirect(Context context, FilterKey<Long> selector) {
        super(context, MailBoxFolder.class, selector);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao)
            throws SQLException {
        // Both conditions are joined with and(), so a row must match the account and the "_id"
        // together.
        MailBoxFolder result = dao.queryBuilder()
                .where()
                .eq("account", getParams().getAccount())
                .and()
                .eq("_id", getParams().getId())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(result);
    }
}
