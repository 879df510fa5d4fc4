/*
 * Manages the image cache database, which holds one metadata row per cached image keyed by _id,
 * with the expiry, etag, max age and local-avatar flag. Creating the table also clears the
 * application's image loader cache, and this happens on first creation and on every recreation.
 * Version upgrades run a migration from DiskCacheMigrationFactory; if it throws, the table is
 * dropped and created again.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheContentProviderSqliteHelper")
public class  DiskCacheSqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "images_cache.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new versions on
     * the next open.
     */
    private static final int DATABASE_VERSION = 5;

    private final Context context;

    public DiskCacheSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE image_parameters ("
                + "_id TEXT PRIMARY KEY,"
                + "account TEXT,"
                + "size INTEGER,"
                + "_data TEXT,"
                + "avatar_email TEXT,"
                + "avatar_name TEXT,"
                + "expired_date INTEGER,"
                + "is_local_avatar INTEGER,"
                + "etag VARCHAR,"
                + "max_age INTEGER DEFAULT 0"
                + ");");

        // Runs from recreateTable too, so the loader's cache is cleared whenever the table starts
        // empty.
        MailApplication mailApplication = (MailApplication) context.getApplicationContext();
        mailApplication.getImageLoader().clearCache();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Any exception from building or running the migration drops the table, losing all
            // cached metadata rows.
            new DiskCacheMigrationFactory(context).createMigration(oldVersion, newVersion).migrate(db);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recreateTable(db);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void recreateTable(SQLiteDatabase db) throws SQLException {
        db.execSQL("DROP TABLE IF EXISTS image_parameters");
        onCreate(db);
    }
}
