/*
 * Groups three column-dropping steps into one migration. Each child names one table
 * (filters_table, notification and mail_message) and supplies the CREATE TABLE statement for that
 * table's columns after the step. The constructor registers the children in that order, and
 * MigrationComposite decides how they are run.
 */
package ru.pelraro.mailbox.content.migration;

public class From135To136 extends MigrationComposite {

    public From135To136() {
        addChild(new DropFromField());
        addChild(new DropCountersField());
        addChild(new DropLetterDateField());
    }

    /**
     * Like its two siblings, this class pairs one table name, passed through super, with the full
     * column set that getCreateTableSql returns for that same table.
     */
    static class DropLetterDateField extends DropColumnMigration {
        public DropLetterDateField() {
            super("mail_message");
        }

        @Override
        public String getCreateTableSql() {
            // With IF NOT EXISTS, SQLite raises no error and leaves a table alone when one named
            // mail_message already exists. The numeric id is the autoincrement row key, while the
            // text _id is unique only together with account, so the same _id may appear under
            // different accounts.
            return "CREATE TABLE IF NOT EXISTS `mail_message` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    "`account` VARCHAR , " +
                    "`from_full` VARCHAR , " +
                    "`author` VARCHAR , " +
                    "`date` BIGINT , " +
                    "`mFolder` BIGINT , " +
                    "`from_full_index` VARCHAR , " +
                    "`has_attach` SMALLINT , " +
                    "`has_content` SMALLINT , " +
                    "`_id` VARCHAR , " +
                    "`is_flagged` SMALLINT , " +
                    "`is_forwarded` SMALLINT , " +
                    "`is_new` SMALLINT , " +
                    "`is_replied` SMALLINT , " +
                    "`changes` INTEGER , " +
                    "`mail_thread_id` VARCHAR , " +
                    "`priority` VARCHAR , " +
                    "`snippet` VARCHAR , " +
                    "`snippet_index` VARCHAR , " +
                    "`theme` VARCHAR , " +
                    "`theme_index` VARCHAR , " +
                    "`transaction_category` VARCHAR , " +
                    "`to_full_index` VARCHAR , " +
                    "`to_full` VARCHAR , " +
                    "UNIQUE (`account`,`_id`) ) ";
        }
    }

    static class DropCountersField extends DropColumnMigration {
        public DropCountersField() {
            super("notification");
        }

        @Override
        public String getCreateTableSql() {
            // Here _id itself is the integer autoincrement key. A notification is kept unique by
            // the pair of message_id and profile_id, so one message may have one row per profile.
            return "CREATE TABLE IF NOT EXISTS `notification` (" +
                    "`folder_id` BIGINT , " +
                    "`has_attachments` SMALLINT , " +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    "`important` SMALLINT , " +
                    "`message_id` VARCHAR , " +
                    "`sender` VARCHAR , " +
                    "`snippet` VARCHAR , " +
                    "`subject` VARCHAR , " +
                    "`thread_has_multiple_messages` SMALLINT , " +
                    "`thread_id` VARCHAR , " +
                    "`time` BIGINT , " +
                    "`profile_id` VARCHAR , " +
                    "UNIQUE (`message_id`,`profile_id`) ) ";
        }
    }

    static class DropFromField extends DropColumnMigration {
        public DropFromField() {
            super("filters_table");
        }

        @Override
        public String getCreateTableSql() {
            // Uses the same key layout as mail_message: an autoincrement numeric id, plus a text
            // _id that is unique only within its account.
            return "CREATE TABLE IF NOT EXISTS `filters_table` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    "`account` VARCHAR , " +
                    "`dest_folder` BIGINT , " +
                    "`dest_folder_name` VARCHAR , " +
                    "`is_enabled` SMALLINT , " +
                    "`_id` VARCHAR , " +
                    "`mark_read` SMALLINT , " +
                    "`order_index` INTEGER , " +
                    "UNIQUE (`account`,`_id`) ) ";
        }
    }
}
