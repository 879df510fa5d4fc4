/*
 * Moves every image parameter row, together with its in-memory drawable, to the id that the
 * rebuilt ImageParameters now computes. Rows are read and rewritten through the content resolver.
 * For each row, a drawable cached under the old _id is put under the new id, the old key is
 * removed, the old row is deleted by its URI, and the rebuilt parameters are then saved.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationWithContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DiskCacheMigrationFrom4To5")
class DiskCacheMigrationFrom4To5 extends MigrationWithContext implements Migration {

    public DiskCacheMigrationFrom4To5(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        MailApplication application = (MailApplication) getContext().getApplicationContext();
        LruCache<Object, BitmapDrawable> lruCache = application.getImageLoader().getCache().getMemoryCache();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver()
                    .query(ImageParameters.CONTENT_URI, null, null, null, null);
            // A null cursor from the resolver skips the loop entirely.
            while (cursor != null && cursor.moveToNext()) {
                ImageParameters imageParams = ImageParameters.fromCursor(cursor, getContext());
                String oldId = cursor.getString(cursor.getColumnIndex("_id"));
                BitmapDrawable drawable = lruCache.get(oldId);
                // LruCache rejects null values, so only move entries that are cached
                if (drawable != null) {
                    lruCache.put(imageParams.getId(), drawable);
                }
                // The old key is removed whether or not a drawable was found under it.
                lruCache.remove(oldId);
                // The row URI is the content URI with the old id appended as its last path
                // segment.
                Uri uri = ImageParameters.CONTENT_URI.buildUpon().appendPath(oldId).build();
                getContext().getContentResolver().delete(uri, null, null);
                imageParams.save(getContext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
