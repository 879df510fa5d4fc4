/*
 * Creates, upgrades and clears the ORMLite-managed mailbox database for a fixed, ordered set of
 * entity classes. Every whole-schema operation walks sEntities through applyToAllEntities, so an
 * entity class must be registered there before its table is created, dropped or cleared. onUpgrade
 * runs a graph migration from the old version to the new one. If the migration throws, onUpgrade
 * drops and recreates every table, and onDowngrade always does that rebuild. SQL errors on a
 * single table are printed and skipped, so the remaining tables are still processed.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.migration.CleanUpFactory;
import ru.pelraro.mailbox.content.migration.MailboxGraphMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logLevel = Level.D, logTag = "SqliteHelper")
public class SqliteHelper extends SecureOrmLiteSqliteOpenHelper implements Migration {

    static final String DB_NAME = "mailbox_db";
    /**
     * Passed to the base helper as the schema version, and it arrives as newVersion in onUpgrade;
     * raising it means the migration factory must cover the step from the previous value.
     */
    static final int DB_VERSION = 136;

    /**
     * LinkedHashSet keeps insertion order, so tables are created, dropped and cleared in the order
     * listed below, and a class added twice is kept once. getEntities returns this same mutable
     * set.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<>();

    static {
        sEntities.add(MailBoxFolder.class);
        sEntities.add(Attach.class);
        sEntities.add(MailMessageContent.class);
        sEntities.add(MailMessage.class);
        sEntities.add(MailboxProfile.class);
        sEntities.add(Session.class);
        sEntities.add(AttachLink.class);
        sEntities.add(AttachCloud.class);
        sEntities.add(Filter.class);
        sEntities.add(FilterCondition.class);
        sEntities.add(NewMailPush.class);
        sEntities.add(BannersContent.class);
        sEntities.add(Interstitial.class);
        sEntities.add(AdvertisingSettingsImpl.class);
        sEntities.add(AdvertisingBanner.class);
        sEntities.add(AdsStatistic.class);
        sEntities.add(AdsProvider.class);
        sEntities.add(AdvertisingUrl.class);
        sEntities.add(MailThread.class);
        sEntities.add(MailThreadRepresentation.class);
        sEntities.add(AttachPersistInfo.class);
        sEntities.add(RemovedAttachedFileIndex.class);
        sEntities.add(SendMessagePersistParamsImpl.class);
        sEntities.add(ImapFolderName.class);
        sEntities.add(ImapServerInfo.class);
        sEntities.add(ImapDomainMatchInfo.class);
        sEntities.add(ImapPersistProviderInfo.class);
        sEntities.add(PushFilterEntity.class);
        sEntities.add(PushFilterActionEntity.class);
        sEntities.add(PushGroupFilterEntity.class);
        sEntities.add(UserProfileData.class);
    }

    private final Application mContext;

    public SqliteHelper(Context context) {
        this(context, DB_NAME);
    }

    public SqliteHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
        // Keeps the application context rather than the one passed in; the cast requires
        // getApplicationContext to return an Application.
        mContext = (Application) context.getApplicationContext();
    }

    public static Set<Class<?>> getEntities() {
        return sEntities;
    }

    @Override
    public void onCreate(SQLiteDatabase database, final ConnectionSource connectionSource) {
        // createTableIfNotExists leaves existing tables alone, so this can run again over a partly
        // built schema; migrate calls it after its drops.
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> entityClass) {
                try {
                    TableUtils.createTableIfNotExists(connectionSource, entityClass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The factory builds the migration for the stored-to-current range, e.g. 135 to 136,
            // and applies it to the raw database.
            new MailboxGraphMigrationFactory(mContext)
                    .createMigration(oldVersion, newVersion)
                    .migrate(database);
        } catch (Exception e) {
            e.printStackTrace();
            recreateDbSchema(database);
        }
    }

    private void recreateDbSchema(SQLiteDatabase database) {
        try {
            migrate(database);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateDbSchema(db);
    }

    public void clearTables() {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> entityClass) {
                try {
                    // The entity's object cache is emptied before its table is cleared, so cached
                    // objects for deleted rows are not handed out later.
                    ObjectCache objectCache = getDao(entityClass).getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }
                    TableUtils.clearTable(connectionSource, entityClass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void purgeCache() {
        // Empties only the in-memory object caches of every entity; the table contents stay as
        // they are.
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> entityClass) {
                try {
                    ObjectCache objectCache = getDao(entityClass).getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache() {
        Set<Class<?>> cacheClasses = new HashSet<>();
        cacheClasses.add(Attach.class);
        cacheClasses.add(MailMessageContent.class);
        cacheClasses.add(MailMessage.class);

        // Clears only the attachment, message content and message tables, and removes only that
        // class's entries from each cache rather than the whole cache.
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> entityClass) {
                try {
                    ObjectCache objectCache = getDao(entityClass).getObjectCache();
                    if (objectCache != null) {
                        objectCache.clear(entityClass);
                    }
                    TableUtils.clearTable(connectionSource, entityClass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, cacheClasses);
    }

    private void cleanUpBefore(int version, SQLiteDatabase database) throws SQLException {
        new CleanUpFactory().getCleaner(version).cleanUp(database);
    }

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        // Builds a ConnectionSource over the database handle passed in, so the drops and the
        // recreation act on the same database as the caller's upgrade or downgrade.
        final ConnectionSource connectionSource = new AndroidConnectionSource(database);

        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> entityClass) {
                try {
                    // The true flag makes ORMLite ignore drop errors, such as a table that was
                    // never created.
                    TableUtils.dropTable(connectionSource, entityClass, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        // Recreates the tables through onCreate with the same source, so the rebuilt schema
        // matches a fresh install.
        onCreate(database, connectionSource);
    }

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> entities) {
        // Runs the operation on each class in the collection's iteration order; each operation
        // catches its own SQLException, so a single failure does not end the loop.
        for (Class<?> entity : entities) {
            operation.performOperationOverClass(entity);
        }
    }

    public Application getApplicationContext() {
        return mContext;
    }

    public static int getDbVersion() {
        return DB_VERSION;
    }


    /**
     * Per-class step used by the apply methods; it declares no checked exception, which is why
     * each implementation above catches SQLException itself.
     */
    interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> entityClass);
    }
}
