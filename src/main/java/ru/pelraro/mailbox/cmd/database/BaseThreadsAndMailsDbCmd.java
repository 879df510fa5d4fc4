package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.ChangeBatch;
import unnamed.CommandStatusUtils;

/**
 * Shared helpers that apply ChangeBatch deltas to thread representations and folders. A snapshot
 * is saved through saveUndo before anything is changed.
 */
public abstract class BaseThreadsAndMailsDbCmd<P, R, ID> extends CommandStatusUtils<P, R, ID> {

	private final Context appContext;

	public BaseThreadsAndMailsDbCmd(Context context, Class<R> clz, P params) {
		super(context, clz, params);
		appContext = context.getApplicationContext();
	}

	/**
	 * An SQLException is printed and swallowed, and the account's unread count is then left
	 * unchanged.
	 */
	protected void updateAccountUnreadCount(String account) {
		Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
		try {
			List<MailBoxFolder> folders = folderDao.queryBuilder().where().eq("account", account).query();
			CommonDataManager manager = CommonDataManager.from(getContext());
			int folderUnreadCount = manager.getTotalUnreadCount(folders);
			manager.setUnreadCount(appContext, account, folderUnreadCount);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	protected void updateThreadsAndMails(ChangeBatch changeBatch, String account) throws SQLException {
		ArrayList<String> unreadUpdateThreads = new ArrayList<>();
		Set<ChangeBatch.CounterKey> keySet = changeBatch.collectKeys();
		for (ChangeBatch.CounterKey key : keySet) {
			unreadUpdateThreads.add(key.getName());
		}

		Dao<MailThread, String> threadDao = getDao(MailThread.class);
		Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
		QueryBuilder<MailThread, String> threadQueryBuilder = buildThreadQueryForIds(account, unreadUpdateThreads);
		// Saved before buildRepresentationQuery runs, since that call narrows this builder to the
		// id column.
		saveUndo("mail_thread", MailThread.class, threadQueryBuilder);
		QueryBuilder<MailThreadRepresentation, Object> queryBuilder = buildRepresentationQuery(threadQueryBuilder);
		// Both snapshots are taken before any update, so they hold the values from before the
		// change.
		saveUndo("mail_thread_representation", MailThreadRepresentation.class, queryBuilder);
		List<MailThreadRepresentation> representations = queryBuilder.query();
		for (MailThreadRepresentation threadRepresentation : representations) {
			MailThread thread = threadRepresentation.getMailThread();
			String id = thread.getId();
			long folderId = threadRepresentation.getFolderId();
			// The query matches every representation of the batch's threads. This check limits
			// changes to the thread and folder pairs the batch names.
			if (keySet.contains(new ChangeBatch.CounterKey(id, folderId))) {
				threadRepresentation.setMessagesCount(threadRepresentation.getMessagesCount() + changeBatch.getPrimary().getThreadDelta(id, folderId));
				// The message count is updated first, so unread and flagged are clamped to the new
				// count. For example, 5 messages with delta -2 give 3, and an unread count of 4
				// becomes 3.
				threadRepresentation.setUnreadCount(clampCount(0,
						threadRepresentation.getMessagesCount(),
						threadRepresentation.getUnreadCount()
								+ changeBatch.getSecondary().getThreadDelta(id, folderId)));
				// Derived from the clamped count, so the flag matches it.
				threadRepresentation.setUnread(threadRepresentation.getUnreadCount() > 0);
				threadRepresentation.setFlaggedCount(clampCount(0,
						threadRepresentation.getMessagesCount(),
						threadRepresentation.getFlaggedCount()
								+ changeBatch.getTertiary().getThreadDelta(id, folderId)));
				thread.resetLastModified();
				representationDao.update(threadRepresentation);
				threadDao.update(thread);
			}
		}
	}

	private QueryBuilder<MailThreadRepresentation, Object> buildRepresentationQuery(
			QueryBuilder<MailThread, String> queryBuilder) throws SQLException {
		Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
		QueryBuilder<MailThreadRepresentation, Object> representationDaoQueryBuilder = representationDao.queryBuilder();
		// selectColumns changes the builder passed in, so callers must use it for nothing else
		// afterwards.
		representationDaoQueryBuilder.where().in("mail_thread", queryBuilder.selectColumns("id"));
		return representationDaoQueryBuilder;
	}

	private QueryBuilder<MailBoxFolder, Integer> buildFolderQuery(ChangeBatch changeBatch, String account)
			throws SQLException {
		Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
		QueryBuilder<MailBoxFolder, Integer> folderQueryBuilder = folderDao.queryBuilder();
		// Only ids from the batch that also belong to this account are updated.
		folderQueryBuilder.where().in("_id", changeBatch.collectIds()).and().eq("account", account);
		return folderQueryBuilder;
	}

	protected int updateFolders(ChangeBatch changeBatch, String account) throws SQLException {
		Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
		QueryBuilder<MailBoxFolder, Integer> folderQueryBuilder = buildFolderQuery(changeBatch, account);
		saveUndo("folder", MailBoxFolder.class, folderQueryBuilder);
		int result = 0;
		for (MailBoxFolder folder : folderQueryBuilder.query()) {
			Long id = folder.getId();
			int messagesUpdate = changeBatch.getPrimary().getFolderDelta(id);
			int unreadUpdate = changeBatch.getSecondary().getFolderDelta(id);
			// Folders with no message or unread change are skipped and not counted. The tertiary
			// (flagged) deltas are never applied to folders.
			if (messagesUpdate == 0 && unreadUpdate == 0) {
				continue;
			}
			folder.setMessagesCount(messagesUpdate + folder.getMessagesCount());
			// Clamped against the message count that was just updated.
			folder.setUnreadCount(clampCount(0,
					folder.getMessagesCount(),
					unreadUpdate + folder.getUnreadMessagesCount()));
			folder.resetLastModified();
			result += folderDao.update(folder);
		}
		return result;
	}

	/**
	 * Gives "to" when value is above it and "from" when value is below it. (0, 3, 5) gives 3 and
	 * (0, 3, -1) gives 0. If to is less than from, to wins.
	 */
	private int clampCount(int from, int to, int value) {
		return to >= value ? (value < from ? from : value) : to;
	}

	protected QueryBuilder<MailThread, String> buildAccountThreadQuery(String account) throws SQLException {
		QueryBuilder<MailThread, String> threadQueryBuilder =
				getDao(MailThread.class).queryBuilder();
		// The raw clause refers to mail_thread_representation.mail_thread, so this query works
		// only inside a statement that includes that table.
		threadQueryBuilder.where().eq("account", account).and()
				.raw(String.format("%s = %s.%s", "id",
						"mail_thread_representation",
						"mail_thread"));
		return threadQueryBuilder;
	}

	protected QueryBuilder<MailThread, String> buildThreadQueryForIds(String account, Collection<String> ids) throws SQLException {
		QueryBuilder<MailThread, String> threadQueryBuilder = getDao(
				MailThread.class).queryBuilder();
		threadQueryBuilder.where().eq("account", account)
				.and().in("_id", ids);
		return threadQueryBuilder;
	}

	public static String buildFlagSql(String column, int position, boolean isSet) {
		Map<Integer, Boolean> values = new HashMap<>();
		values.put(position, isSet);
		return buildFlagsSql(column, values);
	}

	/**
	 * Builds the expression "( col & (~ clear) | set )". {0: true, 2: false} gives "( flags & (~
	 * 4) | 1 )". An empty map leaves the column unchanged. Java uses only the low 5 bits of a
	 * shift, so position 32 acts as bit 0 and position 31 makes a negative mask.
	 */
	public static String buildFlagsSql(String column, Map<Integer, Boolean> positioned) {
		int clearMask = 0;
		int setMask = 0;
		for (Map.Entry<Integer, Boolean> flag : positioned.entrySet()) {
			if (flag.getValue()) {
				setMask = 1 << flag.getKey() | setMask;
			} else {
				clearMask = 1 << flag.getKey() | clearMask;
			}
		}

		return "( " + column + " & (~ " + clearMask + ") | " + setMask + " )";
	}

}
