/*
 * Prepares storage for attachment links. It clears the attach_preview entry of AvatarUrlConfig,
 * creates the mais_attachlinks table and adds attachlinks_group_id and attachlinks_duedate columns
 * to mail_message_content. The three SQL statements are built first and run in a fixed order after
 * the clear.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AvatarUrlConfig;

@LogConfig(logLevel = Level.D, logTag = "From47To48")
public class From47To48 extends MigrationWithContext implements Migration {

    public From47To48(final Context context) {
        super(context);
    }

    @Override
    public void migrate(final SQLiteDatabase db) throws SQLException {

        // This is a plain create table without IF NOT EXISTS, so it raises an error if
        // mais_attachlinks already exists. _id auto-increments, and messageContent_id is a plain
        // integer with no declared foreign key.
        final StringBuilder createAttachLinksSQL = new StringBuilder("create table ").
            append("mais_attachlinks").
            append("(").
            append("content_type").append(" VARCHAR,").
            append("download_link").append(" VARCHAR,").
            append("duedate").append(" VARCHAR,").
            append("file_id").append(" BIGINT,").
            append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").
            append("messageContent_id").append(" INTEGER,").
            append("name").append(" VARCHAR,").
            append("size").append(" BIGINT,").
            append("static_file").append(" VARCHAR").
            append(")");

        final StringBuilder addAttachLinksGroupIdSQL = new StringBuilder("ALTER TABLE ").
            append("mail_message_content").
            append(" ADD COLUMN ").
            append("attachlinks_group_id").
            append(" VARCHAR;");

        final StringBuilder addAttachLinksDuedateSQL = new StringBuilder("ALTER TABLE ").
            append("mail_message_content").
            append(" ADD COLUMN ").
            append("attachlinks_duedate").
            append(" VARCHAR;");
        // The clear happens before any SQL runs, so it takes effect even if a later statement
        // fails.
        AvatarUrlConfig.clear(getContext(),"attach_preview");
        db.execSQL(createAttachLinksSQL.toString());
        db.execSQL(addAttachLinksGroupIdSQL.toString());
        db.execSQL(addAttachLinksDuedateSQL.toString());


    }
}
