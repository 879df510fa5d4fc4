/*
 * Applies in one migrate call the changes of the step migrations From66To67 through From77To78, in
 * their order. mail_thread is created with mail_thread_last_modified already present.
 * mail_thread_representation is created directly in the layout From77To78 rebuilds to, so the
 * separate is_reply and is_forward ALTERs and the table copy do not run. The method also rewrites
 * the push_sound preference, so it changes SharedPreferences as well as the database.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.Distributors;

import tormail.mail.ru.R;

public class From66To78 extends MigrationWithContext implements Migration {

    /**
     * Name of the table created below; From67To68 uses the same name.
     */
    private static final String CONFIGURATION_TABLE_NAME = "configuration";

    protected From66To78(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // start 66To67
        db.execSQL("ALTER TABLE mail_message ADD COLUMN mail_thread_id VARCHAR;");
        // Unlike From66To67, this table already has mail_thread_last_modified, here as BIGINT. The
        // table is new and empty, so the UPDATE that From72To73 runs for mail_thread has nothing
        // to set.
        db.execSQL("CREATE TABLE `mail_thread` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`account` VARCHAR , " +
                "`_id` VARCHAR , " +
                "`mail_thread_last_modified` BIGINT , " +
                "`length` INTEGER , " +
                "`priority` VARCHAR , " +
                "UNIQUE (" +
                "`account`," +
                "`_id`" +
                ") )");
        // Same columns and UNIQUE pair as the table From77To78 produces; is_forward and is_reply
        // are SMALLINT with no default.
        db.execSQL("CREATE TABLE `mail_thread_representation` (" +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`blind_copy` VARCHAR , " +
                "`copy` VARCHAR , " +
                "`date` VARCHAR , " +
                "`length_flagged` INTEGER , " +
                "`folder_id` BIGINT , " +
                "`from` VARCHAR , " +
                "`has_attach` SMALLINT , " +
                "`is_forward` SMALLINT , " +
                "`is_reply` SMALLINT , " +
                "`last` VARCHAR , " +
                "`changes` INTEGER , " +
                "`changes_payload` BLOB , " +
                "`mail_thread` INTEGER , " +
                "`messages_count` INTEGER , " +
                "`snippet` VARCHAR , " +
                "`subject` VARCHAR , " +
                "`to` VARCHAR , " +
                "`length_unread` INTEGER , " +
                "UNIQUE (" +
                "`folder_id`," +
                "`mail_thread`" +
                ") )");
        // end 66To67

        // start 67To68
        db.execSQL("create table "
                .concat(CONFIGURATION_TABLE_NAME)
                .concat("(")
                .concat("start_show_threads_question_counter")
                .concat(" INTEGER")
                .concat(")")
        );

        // 68To69
        db.execSQL("ALTER TABLE mais_attachments ADD COLUMN original_body_len BIGINT;");

        // The default fills existing advertising_content rows with 'THREADS_ADS'.
        db.execSQL("ALTER TABLE advertising_content add column content_type VARCHAR default 'THREADS_ADS' ;");

        // The placement id is read at migration time and written into the statement as a literal
        // default. Existing banners, and later inserts that omit placement_id, get that value.
        db.execSQL("ALTER TABLE advertising_banners add column placement_id VARCHAR default '"
                + Distributors.getDistributor(getContext()).getPlacementId(getContext()) + "';");

        /*From 70 to 71*/
        db.execSQL("ALTER TABLE 'folder' ADD COLUMN threads_count INTEGER");
        // Both folder thread counters start as NULL in existing rows, since no default is given.
        db.execSQL("ALTER TABLE 'folder' ADD COLUMN unread_threads_count INTEGER");
        // 71To72
        db.execSQL("ALTER TABLE notification ADD COLUMN thread_id VARCHAR;");

        db.execSQL("ALTER TABLE folder ADD COLUMN messages_last_modified INTEGER;");
        // Each UPDATE follows its ALTER, so existing folders hold 1 instead of NULL. Folders
        // inserted later get NULL unless the insert sets a value.
        db.execSQL("UPDATE folder SET messages_last_modified = 1;");

        db.execSQL("ALTER TABLE folder ADD COLUMN threads_last_modified INTEGER;");
        db.execSQL("UPDATE folder SET threads_last_modified = 1;");


        // from 73to74
        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_content_bg_color  BIGINT default '0' ;");
        // The '0' default is text, but BIGINT gives the column integer affinity, so SQLite stores
        // integer 0.
        db.execSQL("ALTER TABLE 'advertising_banners' ADD COLUMN google_stroke_color  BIGINT default '0' ;");

        // From 75to76
        db.execSQL("ALTER TABLE notification ADD COLUMN thread_has_multiple_messages INTEGER;");

        // From 76To77
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to the app's default string resource when the key is missing. A missing key
        // is therefore written back as the uppercased default.
        final String preference = sPref.getString(
                "push_sound",
                getContext().getString(R.string.prefs_push_sound_default));
        // Example: a stored value 'chime' is written back as 'CHIME'. toUpperCase without a locale
        // uses the device default locale.
        final String upperCase = preference == null ? null : preference.toUpperCase();
        // apply() updates memory at once and writes to disk in the background. It is not undone if
        // the database migration fails afterwards.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putString("push_sound", upperCase)
                .apply();
    }
}
