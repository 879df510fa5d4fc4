/*
 * Re-keys the image parameter table. Each row with both an avatar email and a size is rebuilt as
 * ImageParameters, its stored _id is paired with the id that object computes, and each of those
 * rows then has its _id rewritten to the computed one. The same pairs go to the app's image
 * loader, which then preloads avatars and syncs its cache asynchronously.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom1To2")
class DiskCacheMigrationFrom1To2 extends MigrationWithContext implements Migration {

    public DiskCacheMigrationFrom1To2(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        List<IdPair<String>> idPairs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "image_parameters",
                    null,
                    "avatar_email NOT NULL AND size NOT NULL",
                    null,
                    null,
                    null,
                    null
            );
            // All pairs are gathered and the cursor is closed before any UPDATE runs, so no row
            // changes while it is being read.
            if (cursor.moveToFirst()) {
                do {
                    ImageParameters imageParameters = ImageParameters.fromCursor(cursor, getContext());
                    idPairs.add(new IdPair<>(cursor.getString(cursor.getColumnIndex("_id")), imageParameters.getId()));
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        renameIds(idPairs, db);
        reloadImageParams(idPairs, getContext());
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().preloadAvatars(getContext());
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().syncCacheAsync();
    }

    private void reloadImageParams(List<IdPair<String>> idPairs, Context context) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().addEntries(idPairs);
    }

    /**
     * One UPDATE per pair, bound as (second, first): a pair with old id "a" and computed id "b"
     * moves the row with _id "a" to _id "b".
     */
    private void renameIds(List<IdPair<String>> idPairs, SQLiteDatabase db) {
        for (IdPair<String> idPair : idPairs) {
            db.execSQL("UPDATE 'image_parameters' SET _id = ? WHERE _id = ?;",
                    new Object[]{idPair.getSecond(), idPair.getFirst()});
        }
    }
}
