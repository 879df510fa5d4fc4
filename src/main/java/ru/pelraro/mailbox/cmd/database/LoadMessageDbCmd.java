/*
 * Looks up one message by account and string id and returns it as a list of zero or one element.
 * Callers therefore get a list shape whether or not the message exists.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class LoadMessageDbCmd extends CommandStatusUtils<FilterKey<String>, MailMessage, String> {

    public LoadMessageDbCmd(Context context, FilterKey<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // Both conditions are applied in SQL, and queryForFirst returns null when no row matches.
        MailMessage result = dao.queryBuilder().where().eq("account", getParams().getAccount()).and()
                .eq("_id", getParams().getId()).queryForFirst();
        // No match yields an empty list instead of null. The explicit type argument keeps the
        // generic types aligned.
        List<MailMessage> list = result == null ? Collections.<MailMessage>emptyList() : Collections.singletonList(result);
        return new AsyncDbHandler.CommonResponse<>(list);
    }
}
