/*
 * Schema-only step that needs no context; because neither statement sets a default, SQLite gives
 * existing rows null in both new columns.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Adds etag and max age columns to the image parameters table.
 */
@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom3To4")
class DiskCacheMigrationFrom3To4 implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE image_parameters ADD COLUMN etag VARCHAR;");
        db.execSQL("ALTER TABLE image_parameters ADD COLUMN max_age INTEGER;");
    }
}
