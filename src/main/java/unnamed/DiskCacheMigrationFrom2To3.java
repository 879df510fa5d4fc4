/*
 * Empties the image parameter table, adds an integer is_local_avatar column and asks the image
 * loader to clear its cache asynchronously, so stored rows and cached images are both dropped. The
 * DELETE runs first, so the new column is added to an empty table.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom2To3")
class DiskCacheMigrationFrom2To3 extends MigrationWithContext implements Migration {

    protected DiskCacheMigrationFrom2To3(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        db.execSQL("DELETE FROM 'image_parameters';");
        db.execSQL("ALTER TABLE 'image_parameters' add column `is_local_avatar` INTEGER;");
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().clearCacheAsync();
    }
}
