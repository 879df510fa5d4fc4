/*
 * Creates four tables for IMAP settings: folder names within a service, server connection details,
 * domain match patterns and provider names. Every statement uses IF NOT EXISTS, so tables that
 * already exist are left unchanged.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class From115To116 extends MigrationWithContext implements Migration {

    /**
     * Three of these tables carry service_info_id, but no foreign keys are declared, so SQLite
     * does not check that those ids refer to existing rows.
     */
    private static final String CREATE_IMAP_FOLDER_NAMES_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `imap_folders_names` (`folder_id` BIGINT , `folder_name_in_service` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `service_info_id` BIGINT)";

    private static final String CREATE_IMAP_SERVER_INFO_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `imap_server_info` (`auth_mechanism` VARCHAR , `host_name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `service_info_id` BIGINT , `port` INTEGER , `protocol` VARCHAR , `using_ssl` SMALLINT , `using_starttls` SMALLINT)";


    private static final String CREATE_IMAP_DOMAIN_MATCH_INFO_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `imap_domains_match_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `service_info_id` BIGINT , `pattern` VARCHAR)";

    private static final String CREATE_IMAP_PERSIST_PROVIDER_INFO_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS `imap_provider_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `provider_name` VARCHAR)";



    protected From115To116(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_IMAP_FOLDER_NAMES_TABLE_STATEMENT);
        db.execSQL(CREATE_IMAP_SERVER_INFO_TABLE_STATEMENT);
        db.execSQL(CREATE_IMAP_DOMAIN_MATCH_INFO_TABLE_STATEMENT);
        db.execSQL(CREATE_IMAP_PERSIST_PROVIDER_INFO_TABLE_STATEMENT);
    }

}
