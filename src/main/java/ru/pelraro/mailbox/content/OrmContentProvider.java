/*
 * Abstract content provider that holds an OrmLite database helper instead of serving data:
 * subclasses build the helper in initHelper, onCreate stores it, and the standard query, insert,
 * update and delete entry points all throw. Static helpers look the provider up by authority in
 * the same process, so callers can fetch or rebuild the helper without a direct reference.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "OrmContentProvider")
public abstract class OrmContentProvider extends ContentProvider {
    private OrmLiteSqliteOpenHelper mDataBaseHelper;


    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded; a null helper is not rejected
        // here and only surfaces in the static getDataBaseHelper.
        mDataBaseHelper = initHelper();
        return true;
    }

    public OrmLiteSqliteOpenHelper getDataBaseHelper() {
        return mDataBaseHelper;
    }

    @Override
    @Deprecated
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Each CRUD override throws UnsupportedOperationException, so resolver-based access to
        // this provider always fails.
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    public abstract OrmLiteSqliteOpenHelper initHelper();

    @NotNull
    public static OrmContentProvider getFromContext(Context context, String contentProviderAuthority) {
        try {
            // getLocalContentProvider yields the provider object only when it runs in the caller's
            // process.
            ContentProvider localContentProvider = context.getContentResolver().acquireContentProviderClient(contentProviderAuthority).getLocalContentProvider();
            return (OrmContentProvider) localContentProvider;
        } catch (ClassCastException e) {
            // A provider of another class fails the cast and is reported with its authority; any
            // other exception, such as a failed lookup, gets the generic message.
            throw new RuntimeException(String.format("Content provider '%s' is not OrmContentProvider implementation", contentProviderAuthority), e);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Cannot return provider for %s", contentProviderAuthority), e);
        }
    }

    @NotNull
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String contentProviderAuthority) {
        OrmLiteSqliteOpenHelper helper = getFromContext(context, contentProviderAuthority).getDataBaseHelper();
        if (helper == null) {
            throw new NullPointerException(String.format("OpenHelper for content provider '%s' on package %s is null", contentProviderAuthority, context.getPackageName()));
        }
        return helper;
    }

    public OrmLiteSqliteOpenHelper reopenDatabase() {
        // Replaces the stored helper with a new one from initHelper, so later getDataBaseHelper
        // calls return the new instance while earlier callers keep the old one.
        mDataBaseHelper = initHelper();
        return mDataBaseHelper;
    }

    public static OrmLiteSqliteOpenHelper reopenDatabase(Context context, String contentProviderAuthority) {
        return getFromContext(context, contentProviderAuthority).reopenDatabase();
    }
}
