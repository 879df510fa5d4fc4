/*
 * A ContentProvider over one SQLite table, reached through the DiskCacheSqliteHelper made in
 * onCreate. Each request URI is matched either to the whole table or to one row whose id is the
 * last path segment. For a single row, the id is put in front of the caller's selection and
 * arguments. Query, update and delete pass the combined clause straight to SQLiteDatabase, and
 * insert answers with a URI built from the row's _id value.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The image loader's stored image parameters (expiry date, etag, max age), in the image_parameters
 * table of DiskCacheSqliteHelper: content://tormail.mail.ru.images.cache/image_parameters, and
 * image_parameters/ID for one image.
 */
@LogConfig(logLevel = Level.D, logTag = "DiskCacheContentProvider")
public class DiskCacheContentProvider extends ContentProvider {

    private static final String TABLE = "image_parameters";
    private static final int ALL = 1;
    private static final int ONE = 2;
    /**
     * A shared static matcher, filled once in the static block before any instance serves a
     * request.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(ImageParameters.CONTENT_URI.getAuthority(), TABLE, ALL);
        // The * wildcard matches any single segment, so ids need not be numeric.
        sMatcher.addURI(ImageParameters.CONTENT_URI.getAuthority(), TABLE + "/*", ONE);
    }

    private DiskCacheSqliteHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DiskCacheSqliteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Called only for its check: an unknown URI throws IllegalArgumentException before
        // anything is written.
        match(uri);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI.
        if (mHelper.getWritableDatabase().insert(TABLE, null, values) < 0) {
            return null;
        }
        // The URI uses the _id taken from the inserted values, not the row id that insert
        // returned.
        return ImageParameters.CONTENT_URI.buildUpon().appendPath(values.getAsString("_id")).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * One image is chosen by its id, ANDed with the given selection.
     */
    private static String where(Uri uri, String selection) {
        if (match(uri) == ALL) {
            return selection;
        }
        // Example: for image_parameters/42 with the selection expires<?, the clause becomes _id=?
        // AND (expires<?). The parentheses keep an OR in the caller's selection from escaping the
        // id check.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) == ALL) {
            return selectionArgs;
        }
        // Example: the args {"100"} for image_parameters/42 become {"42", "100"}, matching the ?
        // order that where produces.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id must come first because where puts _id=? before the caller's clause.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
