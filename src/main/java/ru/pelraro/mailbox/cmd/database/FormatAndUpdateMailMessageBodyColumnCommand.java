/*
 * Formats a message content's HTML body and saves the result into the formatted-body column of the
 * matching stored row. The formatter is built once per command from the context and used in
 * request().
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.CommandStatusUtils;

public class FormatAndUpdateMailMessageBodyColumnCommand extends CommandStatusUtils<MailMessageContent, MailMessageContent, Integer> {
    private HtmlFormatter formatter;

    public FormatAndUpdateMailMessageBodyColumnCommand(Context context, MailMessageContent mailMessageContent) {
        super(context, MailMessageContent.class, mailMessageContent);
        formatter = new HtmlFormatter(new HtmlFormatter.FormatterParams(context));
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        // Formats the body carried by the params object, not the one in the database.
        String formattedHtml = formatter.format(getParams().getBodyHTML()).getFormattedHtml();
        // The row is read again by id, and the formatted text is set on that copy. A row with the
        // params' id must exist, because setFormattedBody is called on the result without a check.
        MailMessageContent mailMessageContent = dao.queryBuilder().where().eq(BaseColumns._ID, getParams().getId()).queryForFirst();
        mailMessageContent.setFormattedBody(formattedHtml);
        dao.update(mailMessageContent);
        // The count is fixed at 1 rather than taken from update(), and the response carries the
        // reloaded entity.
        return new AsyncDbHandler.CommonResponse<>(mailMessageContent, 1);
    }
}
