/*
 * Fetches the stored MailboxProfile whose _id equals the login passed as the parameter.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

import unnamed.CommandStatusUtils;

public class SelectMailboxProfileCommand extends CommandStatusUtils<String, MailboxProfile, String> {
    public SelectMailboxProfileCommand(Context context, String login) {
        super(context, MailboxProfile.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        QueryBuilder<MailboxProfile, String> builder = dao.queryBuilder();
        builder.where().eq("_id", getParams());
        // The response carries count 1 even when queryForFirst finds no profile and the item is
        // null.
        return new AsyncDbHandler.CommonResponse<>(builder.queryForFirst(), 1);
    }
}
