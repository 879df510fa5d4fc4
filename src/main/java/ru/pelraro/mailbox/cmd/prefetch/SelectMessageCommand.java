/*
 * Loads the first message whose _id and account match the filter key. It returns that message with
 * a count of 1, or null with 0 when none matches.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

public class SelectMessageCommand extends CommandStatusUtils<FilterKey<String>, MailMessage, String> {

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        MailMessage message = dao.queryBuilder().where().eq("_id", getParams().getId()).and().eq("account", getParams().getAccount()).queryForFirst();
        // The second argument reports whether a message was found: 1 for a match, 0 for null.
        return new AsyncDbHandler.CommonResponse<MailMessage, String>(message, message != null ? 1 : 0);
    }

    /**
     * Only subclasses can call this, and it passes null for the context, the entity class and the
     * params.
     */
    protected SelectMessageCommand() {
        super(null, null, null);
    }
}
