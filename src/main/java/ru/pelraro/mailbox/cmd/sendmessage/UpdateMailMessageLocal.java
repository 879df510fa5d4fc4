/*
 * Sets a boolean flag to true on one mail message and on the matching rows of the thread view.
 * Both are picked by the message id and account from getParams(). Subclasses only name the two
 * columns, through getMessageFlagColumn and getThreadFlagColumn. request runs the message update
 * first, then the thread update, and reports the total number of rows updated.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandStatusUtils;
import unnamed.FilterKey;

@LogConfig(logLevel = Level.D, logTag = "UpdateMailMessageLocal")
public abstract class UpdateMailMessageLocal extends CommandStatusUtils<FilterKey<String>, MailMessage, String> {

    public UpdateMailMessageLocal(Context context, FilterKey<String> mailMessageParams) {
        super(context, MailMessage.class, mailMessageParams);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> orm) throws SQLException {
        // The result is the sum of both updates. For example, one message row plus two thread rows
        // gives 3, and 0 means neither table matched.
        final int updateCount = updateMessageFlag(orm) + updateThreadFlag();
        return new AsyncDbHandler.CommonResponse<MailMessage, String>(updateCount);
    }

    private int updateMessageFlag(Dao<MailMessage, String> orm) throws SQLException {
        final UpdateBuilder<MailMessage, String> updateBuilder = orm.updateBuilder();
        // Matches on both account and _id, so the same id under another account is left untouched.
        updateBuilder.updateColumnValue(getMessageFlagColumn(), true)
            .where()
                .eq("account", getParams().getAccount())
            .and()
                .eq("_id", getParams().getId());
        return updateBuilder.update();
    }

    private int updateThreadFlag() throws SQLException {
        final UpdateBuilder updateBuilder = getDao(MailThreadRepresentation.class).updateBuilder();
        // The condition uses nested sub-selects and is passed as raw SQL, so its text must be
        // valid against the thread-view table.
        final String selection = buildMessageThreadSelection(getParams().getId(), getParams().getAccount());
        updateBuilder.updateColumnValue(getThreadFlagColumn(), true)
            .where()
                .raw(selection);
        return updateBuilder.update();
    }

    /**
     * Selects thread-view rows whose mail_thread is a mail_thread row of this account with the
     * message's mail_thread_id, and whose folder_id equals the message's mFolder. The template
     * uses placeholder names that the replace chain rewrites into real tables and columns. The two
     * values are substituted after all name replacements, so those replacements do not alter them.
     * A null id or account throws NullPointerException.
     */
    private static String buildMessageThreadSelection(String messageValue, String accountValue) {
        // values are placed inside single-quoted SQL literals, so quotes are doubled
        return " view.thread_row_id IN         ( SELECT thread.row_id FROM thread.table WHERE thread.account = 'accountValue' AND thread.server_id IN             ( SELECT msg.thread_id FROM msg.table                 WHERE msg.server_id = 'msgIdValue' AND msg.account = 'accountValue') )  AND view.folder_id IN   ( SELECT msg.folder_id FROM msg.table        WHERE msg.server_id = 'msgIdValue' AND msg.account = 'accountValue') "
                .replace("view.folder_id", "folder_id")
                .replace("view.thread_row_id", "mail_thread")
                .replace("thread.row_id", "id")
                .replace("thread.table", "mail_thread")
                .replace("thread.account", "account")
                .replace("thread.server_id", "_id")

                .replace("msg.thread_id", "mail_thread_id")
                .replace("msg.table", "mail_message")
                .replace("msg.server_id", "_id")
                .replace("msg.account", "account")
                .replace("msg.folder_id", "mFolder")

                .replace("msgIdValue", messageValue.replace("'", "''"))
                .replace("accountValue", accountValue.replace("'", "''"));
    }

    /**
     * Column of mail_message that is set to true for the matched message. The method is
     * package-private, so implementations must sit in this package.
     */
    abstract String getMessageFlagColumn();

    /**
     * Column of the thread view that is set to true for the matched rows.
     */
    abstract String getThreadFlagColumn();
}
