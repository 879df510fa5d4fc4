/*
 * Creates the mails_cloud_attachments table with an auto-increment _id, an integer messageContent
 * column and fields for file name, content type, download link and size.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From51To52")
public class From51To52 implements Migration {

    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {

        // Uses a plain create table, so running it on a database that already has this table
        // raises an error instead of skipping.
        final StringBuilder createMailCloudAttachmentsSQL = new StringBuilder("create table mails_cloud_attachments").
            append("(").
            append("content_type").append(" VARCHAR,").
            append("download_link").append(" VARCHAR,").
            append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").
            append("messageContent").append(" INTEGER,").
            append("file_name").append(" VARCHAR,").
            append("size").append(" BIGINT").
            append(")");

        db.execSQL(createMailCloudAttachmentsSQL.toString());
    }
}
