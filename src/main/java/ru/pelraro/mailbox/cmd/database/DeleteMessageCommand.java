/*
 * Deletes one message for an account together with the rows tied to its content: the content row
 * itself, its attachments, its attachment links and its cloud attachments. request() first looks
 * up the content row by the message id and account. If it exists, the dependent rows are removed,
 * each keyed on the content's row id. The message row is then deleted through the DAO that is
 * passed in. A SQLException at any step is logged and returned inside the response, so steps
 * already done stay done.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

@LogConfig(logTag = "DeleteMessageCommand", logLevel = Level.D)
public class DeleteMessageCommand extends CommandStatusUtils<FilterKey<String>, MailMessage, Integer> {

    /**
     * These DAOs are fetched from the content provider when the command is built, so one command
     * touches four tables besides the message table.
     */
    private final Dao<MailMessageContent, Integer> contentDao;
    private final Dao<Attach, String> attachDao;
    private final Dao<AttachLink, Integer> attachLinkDao;
    private final Dao<AttachCloud, Integer> cloudAttachDao;

    public DeleteMessageCommand(Context context, FilterKey<String> messageIdToFind) {
        super(context, MailMessage.class, messageIdToFind);
        contentDao = MailContentProvider.getMailsContentDao(context);
        attachDao = MailContentProvider.getAttachDao(context);
        attachLinkDao = MailContentProvider.getAttachLinkDao(context);
        cloudAttachDao = MailContentProvider.getCloudAttachmentsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(final Dao<MailMessage, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            // The content row is read before anything is deleted because its row id is the key for
            // the attachment tables. The object stays in memory after its row is removed below, so
            // getRowId() still works.
            MailMessageContent messageContent = findContent();

            // With no content row there is no row id to match on, so the attachment tables are
            // left alone and only the message row is deleted.
            if (messageContent != null) {
                deleteContentRows();
                deleteAttaches(messageContent);
                deleteAttachLinks(messageContent);
                deleteCloudAttachments(messageContent);
            }
            // The response holds the number of message rows deleted: 0 when no message matches
            // both the id and the account.
            int affectedRows = deleteMessage(dao);
            response = new AsyncDbHandler.CommonResponse<>(affectedRows);
        } catch (SQLException e) {
            // Prints the stack trace before wrapping the exception, so the failure shows in the
            // log as well as in the response.
            e.printStackTrace();
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

    private int deleteMessage(Dao<MailMessage, Integer> dao) throws SQLException {
        // Takes the first row matching both the id and the account, then deletes that entity, so
        // at most one message row goes per call.
        MailMessage message = dao.queryBuilder().where()
                .eq(BaseColumns._ID, getParams().getId()).and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
        if (message != null) {
            return dao.delete(message);
        }
        return 0;
    }

    private MailMessageContent findContent() throws SQLException {
        return contentDao.queryBuilder().where()
                .eq(BaseColumns._ID, getParams().getId()).and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
    }

    /**
     * Uses the same id and account filter as findContent, so it removes the row that was just
     * found, plus any other row with that key.
     */
    private void deleteContentRows() throws SQLException {
        DeleteBuilder<MailMessageContent, Integer> contentDeleteBuilder = contentDao.deleteBuilder();
        contentDeleteBuilder.where()
                .eq(BaseColumns._ID, getParams().getId()).and()
                .eq("account", getParams().getAccount()).prepare();
        contentDao.delete(contentDeleteBuilder.prepare());
    }

    private void deleteAttaches(MailMessageContent messageContent) throws SQLException {
        DeleteBuilder<Attach, String> attachDeleteBuilder = attachDao.deleteBuilder();
        // Attachments point at their content through the mMessageContent_id column; attach links
        // and cloud attachments below use their own column names for the same row id.
        attachDeleteBuilder.where().eq("mMessageContent_id", messageContent.getRowId()).prepare();
        attachDao.delete(attachDeleteBuilder.prepare());
    }

    private void deleteAttachLinks(MailMessageContent messageContent) throws SQLException {
        DeleteBuilder<AttachLink, Integer> attachLinksDeleteBuilder = attachLinkDao.deleteBuilder();
        attachLinksDeleteBuilder.where().eq("messageContent_id", messageContent.getRowId()).prepare();
        attachLinkDao.delete(attachLinksDeleteBuilder.prepare());
    }

    private void deleteCloudAttachments(MailMessageContent messageContent) throws SQLException {
        DeleteBuilder<AttachCloud, Integer> cloudAttachesDeleteBuilder = cloudAttachDao.deleteBuilder();
        cloudAttachesDeleteBuilder.where().eq("messageContent", messageContent.getRowId()).prepare();
        cloudAttachDao.delete(cloudAttachesDeleteBuilder.prepare());
    }
}
