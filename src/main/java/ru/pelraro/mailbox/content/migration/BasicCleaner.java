/*
 * Trims the mail tables so that each account and mFolder pair keeps only its HEADERS_LIMIT
 * messages with the highest _id. Attachments and message contents not tied to a kept message are
 * deleted first, then the surplus messages themselves. Subclasses reuse createDeleteStatement and
 * override getForeignKeyColumn and getAttachTableName to retarget the statements.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BasicCleaner")
public class BasicCleaner implements Cleaner {

    public static final int HEADERS_LIMIT = 100;

    @Override
    public void cleanUp(SQLiteDatabase db) throws SQLException {

        // The three statements run in a fixed order: attachments, then contents, then messages.
        // Each one recomputes the kept set from mail_message on its own.
        String sqlSimpleDeleteAttaches = createSimpleAttachesStatement();
        String sqlDeleteMessageContents = createDeleteMailContentStatement();
        String sqlDeleteMessages = createDeleteMessagesStatement();

        long start = System.currentTimeMillis();
        db.execSQL(sqlSimpleDeleteAttaches);
        long finish = System.currentTimeMillis();

        start = System.currentTimeMillis();
        db.execSQL(sqlDeleteMessageContents);
        finish = System.currentTimeMillis();

        start = System.currentTimeMillis();
        db.execSQL(sqlDeleteMessages);
        finish = System.currentTimeMillis();
    }

    /**
     * Deletes rows of tableName whose qualified field, such as
     * mais_attachments.mMessageContent_id, is not the id of a mail_message_content row matching a
     * kept message by _id and by the getForeignKeyColumn column. HEADERS_LIMIT is passed as %3$s,
     * but the limit actually applied is the one already formatted into the subquery.
     */
    protected String createDeleteStatement(String tableName, String filedName) {
        String mailsSelectionStatement = prepareMailsSelectionStatement("account, mFolder, id, _id");
        filedName = new StringBuilder(tableName).append(".").append(filedName).toString();

        return String.format("DELETE FROM %1$s WHERE %2$s NOT IN ( " +
                "SELECT mail_message_content.id FROM " +
                "mail_message_content, " +
                " (" + mailsSelectionStatement + ") AS t1 " +
                "WHERE mail_message_content._id = t1._id " +
                "AND mail_message_content.%4$s = t1.%4$s" +
                " );", tableName, filedName, HEADERS_LIMIT, getForeignKeyColumn());
    }

    protected String getForeignKeyColumn() {
        return "id";
    }

    /**
     * Removes every mail_message row whose id is not returned by the kept-message selection.
     */
    private String createDeleteMessagesStatement() {
        return String.format("DELETE FROM mail_message WHERE id NOT IN ( " +
                prepareMailsSelectionStatement("id") +
                " )", HEADERS_LIMIT);
    }

    private String createSimpleAttachesStatement() {
        return createDeleteStatement(getAttachTableName(), "mMessageContent_id");
    }

    @NonNull
    protected String getAttachTableName() {
        return "mais_attachments";
    }

    private String createDeleteMailContentStatement() {
        return createDeleteStatement("mail_message_content", "id");
    }

    /**
     * The correlated subquery counts messages in the same folder and account whose _id is at least
     * m1._id, and keeps rows whose count is at most the limit. For example, with _ids 1 to 150 in
     * one folder, _id 51 counts 100 and is kept, while _id 50 counts 101 and is dropped.
     */
    private String prepareMailsSelectionStatement(String fieldSelectionString) {
        String sqlStatement = "SELECT %2$s FROM "  + " mail_message "
                + " m1 WHERE ( SELECT COUNT(*) FROM"
                + " mail_message " + " m2 WHERE m2.mFolder = m1.mFolder AND m2.account = m1.account AND m2._id >= m1._id ) <= %1$d ORDER BY account, mFolder, _id";
        return String.format(sqlStatement, HEADERS_LIMIT, fieldSelectionString);
    }
}
