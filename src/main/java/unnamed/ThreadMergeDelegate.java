/*
 * Merges an incoming list of threads for one account and folder into the database, where a thread
 * appears in a folder through a per-folder representation row. The superclass drives the merge
 * through the overridden callbacks, and threads are ordered by LastMessageComparator, newest last
 * message in the folder first. Adds and changes hand a thread's representations to a new
 * ThreadRepresentationMergeDelegate and then reload the thread from the database. Removals delete
 * this folder's representations and then drop any thread of the account that has none left. Ids of
 * changed threads are collected so that this instance skips those threads if they are offered
 * again.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ThreadMergeDelegate extends DbMergerDelegate<MailThread, Integer> {

	private Dao<MailThreadRepresentation, Integer> representationDao;
	private Dao<MailMessage, Integer> messageDao;
	private long folderId;
	private String account;

	private List<String> mergedIds;

	public ThreadMergeDelegate(Dao<MailThread, Integer> threadDao,
							   Dao<MailThreadRepresentation, Integer> representationDao,
							   Dao<MailMessage, Integer> messageDao, String account, long folderId) {
		super(threadDao, new LastMessageComparator(folderId));
		this.representationDao = representationDao;
		this.messageDao = messageDao;
		this.account = account;
		this.folderId = folderId;
		// Ids recorded by onElementChanged for the lifetime of this delegate; isSkipped checks
		// against them.
		mergedIds = new ArrayList<>();
	}

	@Override
	public long getWholeDatasetSize() {
		try {
			QueryBuilder<MailThreadRepresentation, Integer> builder = representationDao.queryBuilder();
			builder.where().in("mail_thread", accountThreadsQuery())
					.and().eq("folder_id", folderId);
			return builder.countOf();
		}
		catch (SQLException e) {
			e.printStackTrace();
			return super.getWholeDatasetSize();
		}
	}

	@Override
	public PreparedQuery<MailThread> prepareCorrespondingRangeQuery(QueryBuilder<MailThread, Integer> builder, MailThread oldItem, MailThread newItem, List<MailThread> items) throws java.sql.SQLException {
		// Keeps threads of this account joined to rangeQuery's rows, i.e. threads whose last
		// message in this folder lies between newItem's and oldItem's ids inclusive; the items
		// list is not used.
		return builder.join(rangeQuery(oldItem, newItem)).where().eq("account", account).prepare();
	}

	@Override
	public void onElementAdded(MailThread element, int position) {
		try {
			// The thread row is created first so that the nested representation merge and the
			// refresh inside mergeRepresentations find it; mAdded grows only if both calls finish.
			getDao().create(element);
			mergeRepresentations(element.getMailThreadRepresentations(), element);
			mAdded ++;
		}
		catch (SQLException e) {
			String message = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
			e.printStackTrace();
			// If the create failed because a row with this id already exists for the account, the
			// add becomes a change against the stored thread; otherwise the element is dropped. An
			// IllegalStateException from mergeRepresentations is not caught here and propagates.
			if (hasElement(element)) {
				replaceThread(element, position);
			}
		}
	}

	@Override
	public void onElementChanged(MailThread oldElement, MailThread newElement, int position) {
		super.onElementChanged(oldElement, newElement, position);
		// The representations of oldElement are merged onto newElement; on the replaceThread path
		// oldElement is the incoming thread and newElement the stored one.
		mergeRepresentations(oldElement.getMailThreadRepresentations(), newElement);
		mergedIds.add(newElement.getId());
	}

	@Override
	public void mapFrom(MailThread very, MailThread other) {
		copyLastModified(very, other);
		other.setAccountName(very.getAccountName());
		other.setId(very.getId());
		other.setPriority(very.getPriority());
		other.setMessagesCount(very.getMessagesCount());
	}

	@Override
	public boolean isSkipped(MailThread element) {
		return wasMerged(element);
	}

	public boolean wasMerged(MailThread element) {
		// Lookup in a list, so its cost grows with the number of threads this instance has
		// changed.
		return mergedIds.contains(element.getId());
	}

	public void copyLastModified(MailThread very, MailThread other) {
		// A last-modified value of exactly 1 is not copied, and other then keeps its own value.
		if (very.getLastModified() != 1) {
			other.setLastModified(very.getLastModified());
		}
	}

	private void replaceThread(MailThread element, int position) {
		try {
			// Reloads the stored thread by id and account; if no row is found, nothing happens.
			final MailThread mailThread = getDao().queryBuilder().where().eq("_id", element.getId()).and().
					eq("account", account).queryForFirst();
			if (mailThread != null) {
				onElementChanged(element, mailThread, position);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onElementsDeleted(List<MailThread> items, int position) {
		List<String> ids = new ArrayList<>();
		for (MailThread item : items) {
			ids.add(item.getId());
		}
		try {
			// Only this folder's representations of the deleted threads are removed, so a thread
			// still shown in another folder survives deleteOrphanThreads; position is not used.
			List<MailThreadRepresentation> representations = representationDao.queryBuilder().
					where().eq("folder_id", folderId).
					and().in("mail_thread", idsQuery(ids)).query();
			representationDao.delete(representations);
			deleteOrphanThreads();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasElement(MailThread element) {
		boolean hasElement = false;
		try {
			final QueryBuilder<MailThread, Integer> builder = getDao().queryBuilder();
			builder.where().eq("_id", element.getId()).and().eq("account", account);
			final List<MailThread> list = builder.query();
			if (list.size() != 0) {
				hasElement = true;
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return hasElement;
	}

	@Override
	public int removeTop(MailThread element) {
		int result;
		try {
			// A null bound clears every thread from this folder.
			if (element == null) {
				result = deleteFolderThreads();
			}
			else {
				// Threads are ordered by descending last id, so the top is the newer side:
				// representations with last greater than the element's go. Example: bound 50
				// removes rows with last 51 and 60 and keeps 50. The returned count is the number
				// of orphan threads deleted, not the number of representations.
				representationDao.delete(representationDao.queryBuilder().
						where().in("mail_thread", accountThreadsQuery()).
						and().eq("folder_id", folderId).
						and().gt("last", element.getLastMessageId(folderId)).query());
				result = deleteOrphanThreads();
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}

	@Override
	public int removeBottom(MailThread element) {
		int result;
		try {
			if (element == null) {
				result = deleteFolderThreads();
			}
			else {
				// Mirror of removeTop: rows with last below the bound go and the bound row stays.
				representationDao.delete(representationDao.queryBuilder().
						where().in("mail_thread", accountThreadsQuery()).
						and().eq("folder_id", folderId).
						and().lt("last", element.getLastMessageId(folderId)).query());
				result = deleteOrphanThreads();
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			result = 0;
		}
		return result ;
	}

	private int deleteFolderThreads() throws SQLException {
		representationDao.delete(representationDao.queryBuilder().
				where().eq("folder_id", folderId).
				and().in("mail_thread", accountThreadsQuery()).query());
		return deleteOrphanThreads();
	}

	/**
	 * For each thread, the greatest last in this folder within the closed range from newItem's to
	 * oldItem's last message id; newItem must carry the lower bound, or no rows match.
	 */
	private QueryBuilder<MailThreadRepresentation, Integer> rangeQuery(MailThread oldItem, MailThread newItem) throws SQLException {
		QueryBuilder<MailThreadRepresentation, Integer> builder = representationDao.queryBuilder();
		builder.orderBy("last", false)
				.groupBy("mail_thread").selectRaw("MAX(last), mail_thread")
				.where().eq("folder_id", folderId).
				and().le("last", oldItem.getLastMessageId(folderId)).
				and().ge("last", newItem.getLastMessageId(folderId));
		return builder;
	}

	private QueryBuilder<MailThread, Integer> accountThreadsQuery() throws SQLException {
		QueryBuilder<MailThread, Integer> builder = getDao().queryBuilder();
		// Subquery giving the id column of every thread in the account, used with IN against a
		// representation's mail_thread column.
		builder.selectColumns("id").where().eq("account", account);
		return builder;
	}

	private QueryBuilder<MailThread, Integer> idsQuery(List<String> ids) throws SQLException {
		QueryBuilder<MailThread, Integer> builder = getDao().queryBuilder();
		// Selects the id column of the account's threads whose _id is in the given list, for
		// matching against representation rows.
		builder.selectColumns("id").where().in("_id", ids).
				and().eq("account", account);
		return builder;
	}

	private int deleteOrphanThreads() throws SQLException {
		final DeleteBuilder<MailThread, Integer> builder = getDao().deleteBuilder();
		// Limited to the account, so other accounts' threads are untouched; it has to run after
		// the representation deletions so that newly emptied threads match.
		builder.where().eq("account", account).and().raw(ORPHAN_CONDITION);
		return getDao().delete(builder.prepare());
	}

	static class LastMessageComparator implements Serializable, Comparator<MailThread> {

		private long mFolderId;

		LastMessageComparator(long folderId) {
			mFolderId = folderId;
		}

		/**
		 * Swapping the arguments gives descending order, so the thread with the greater last
		 * message id in the folder sorts first. Example: compare(9, 4) returns 4.compareTo(9),
		 * which is negative, so 9 comes first.
		 */
		public int compare(MailThread lhs, MailThread rhs) {
			return rhs.getLastMessageId(mFolderId).compareTo(lhs.getLastMessageId(mFolderId));
		}
	}

	private void mergeRepresentations(Collection<MailThreadRepresentation> representations, MailThread thread) {
		List<ThreadRepresentationMergeDelegate.RepresentationWrapper> wrappers = new ArrayList<>();
		for (MailThreadRepresentation representation : representations) {
			wrappers.add(new ThreadRepresentationMergeDelegate.RepresentationWrapper(representation));
		}
		final ThreadRepresentationMergeDelegate delegate = new ThreadRepresentationMergeDelegate(
				representationDao, getDao(), messageDao, account, thread);
		ContentMerger<ThreadRepresentationMergeDelegate.RepresentationWrapper> merger =
				new ContentMerger<>(true, true, delegate);
		// Sorting with the delegate's folder comparator gives ascending folder order, the same
		// order in which getCorrespondingRange returns the stored rows.
		Collections.sort(wrappers, delegate.getComparator());
		merger.merge(wrappers);
		try {
			// Reloads the thread so it reflects the rows written by the nested merge; a failure
			// here is raised as IllegalStateException rather than swallowed.
			getDao().refresh(thread);
		} catch (SQLException e) {
			String message = "Cannot refresh thread after MTR's merge";
			throw new IllegalStateException(message, e);
		}
	}

	// Matches threads that have no representation left
	public static final String ORPHAN_CONDITION = String.format("NOT (SELECT COUNT(*) FROM %s WHERE %s.%s = %s.%s)", "mail_thread_representation", "mail_thread", "id", "mail_thread_representation", "mail_thread");
}
