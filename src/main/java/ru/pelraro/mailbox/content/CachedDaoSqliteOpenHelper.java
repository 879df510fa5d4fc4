/*
 * Caches one OrmLite DAO per entity class for the helper's lifetime. getDao returns the cached DAO
 * or builds one through createDao, which uses a registered BaseDaoCreator for the mail entity
 * classes and OrmLite's default DAO lookup for any other class.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.impl.BaseDaoCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D)
public abstract class CachedDaoSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

	private final ConcurrentHashMap<Class, Dao> mDaoCache = new ConcurrentHashMap<Class, Dao>();
	/**
	 * Filled in an anonymous subclass initializer; the thread-related classes use their own
	 * creator types.
	 */
	private final Map<Class, BaseDaoCreator<?, ?>> mUpdatableDaoList = new ConcurrentHashMap<Class, BaseDaoCreator<?, ?>>() {
		{
			put(MailboxProfile.class, new BaseDaoCreator<>(MailboxProfile.class));
			put(MailBoxFolder.class, new BaseDaoCreator<>(MailBoxFolder.class));
            put(MailMessage.class, new BaseDaoCreator<>(MailMessage.class));
            put(MailMessageContent.class, new BaseDaoCreator<>(MailMessageContent.class));

            //Threads
            put(MailThreadRepresentation.class, new BaseDaoCreator.MailThreadRepresentationDaoCreator(MailThreadRepresentation.class));
            put(MailThread.class, new BaseDaoCreator.MailThreadDaoCreator(MailThread.class));
        }
	};

	public CachedDaoSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	@Override
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		Dao dao = mDaoCache.get(clazz);
		if (dao == null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
			}
			// Two threads may both build a DAO here; putIfAbsent keeps the first one stored and
			// the re-read returns it, so all callers share one instance.
			mDaoCache.putIfAbsent(clazz, createDao(clazz));
			dao = mDaoCache.get(clazz);
		}
		return (D) dao;
	}

	<T> Dao createDao(Class<T> clazz) throws SQLException {
		return mUpdatableDaoList.containsKey(clazz) ?
				mUpdatableDaoList.get(clazz).createDao(getConnectionSource()) : super.getDao(clazz);
	}

	/**
	 * Returns the live map, so entries changed here affect DAOs not yet cached.
	 */
	Map<Class, BaseDaoCreator<?, ?>> getUpdatableDaoList() {
		return mUpdatableDaoList;
	}
}
