/*
 * Merges the per-folder representations of one thread, each identified by its folder id, into the
 * database for a fixed account and thread. Both sides are in ascending folder order: the incoming
 * list is sorted by the caller with folderComparator, and getCorrespondingRange returns the stored
 * list in that order. onMergeStarted first gathers the folders in which this thread has messages
 * with a nonzero changes column, and onElementChanged leaves representations in those folders as
 * they are. Adds and deletions write to the database and apply the same result to the thread's
 * in-memory representation collection. A change copies display fields, and counters where the
 * local change bits allow, from the old element onto the new one before updating it.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MergeThreadReprDelegate")
public class ThreadRepresentationMergeDelegate extends ContentMerger.ContentMergerDelegate<ThreadRepresentationMergeDelegate.RepresentationWrapper> {
	private Dao<MailThreadRepresentation, Integer> representationDao;
	private Dao<MailThread, Integer> threadDao;
	private MailThread mailThread;
	private Dao<MailMessage, Integer> messageDao;
	private String account;
	// Folders that still hold messages with unsynced local changes in this thread
	private Set<Long> folderIds = new HashSet<>();


	/**
	 * Orders by ascending folder id, by subtracting the ids and narrowing the result to int.
	 */
	private static final Comparator<RepresentationWrapper> folderComparator = new Comparator<RepresentationWrapper>() {
		@Override
		public int compare(RepresentationWrapper lhs, RepresentationWrapper rhs) {
			return (int) (lhs.representation.getFolderId() - rhs.representation.getFolderId());
		}
	};
	public ThreadRepresentationMergeDelegate(
			Dao<MailThreadRepresentation, Integer> representationDao,
			Dao<MailThread, Integer> threadDao, Dao<MailMessage, Integer> messageDao, String account, MailThread mailThread) {
		super(folderComparator);
		this.representationDao = representationDao;
		this.threadDao = threadDao;
		this.account = account;
		this.mailThread = mailThread;
		this.messageDao = messageDao;
	}

	@Override
	public void onMergeStarted(List<RepresentationWrapper> newCollection) {
		super.onMergeStarted(newCollection);
		try {
			// Distinct mFolder values of this account's messages in this thread whose changes
			// column is nonzero; the first column of each row is parsed as a long.
			final GenericRawResults<String[]> results = messageDao.queryBuilder().
					groupBy("mFolder").selectColumns("mFolder").
					where().ne("changes", 0).and().
					eq("account", account).and().eq("mail_thread_id", mailThread.getId()).queryRaw();
			try {
				for (String[] d : results) {
					folderIds.add(Long.parseLong(d[0]));
				}
			}
			finally {
				// Closing in finally releases the raw results even when parsing throws; a
				// SQLException leaves the set holding whatever was read before it.
				results.close();
			}
			if (!folderIds.isEmpty()) {
			}
		}
		catch (SQLException e) {
		}
	}

	@Override
	public long getWholeDatasetSize() {
		try {
			// Counts the stored representations of this thread by its generated id, and returns 0
			// on error.
			return representationDao.queryBuilder().where().eq("mail_thread", mailThread.getGeneratedId()).countOf();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public List<RepresentationWrapper> getCorrespondingRange(RepresentationWrapper oldMail, RepresentationWrapper newMail, List<RepresentationWrapper> mails) {
		List<RepresentationWrapper> wrapperList;
		try {
			// Ignores its arguments and returns every stored representation of the thread in
			// ascending folder id, matching folderComparator; on error it returns an empty list.
			final List<MailThreadRepresentation> list = representationDao.query(representationDao.queryBuilder().orderBy("folder_id", true).where().eq("mail_thread", mailThread.getGeneratedId()).prepare());
			wrapperList = new ArrayList<>();
			for (MailThreadRepresentation representation : list) {
				wrapperList.add(new RepresentationWrapper(representation));
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			wrapperList = new ArrayList<>();
		}
		return wrapperList;
	}

	@Override
	public boolean hasElement(RepresentationWrapper wrapper) {
		boolean hasElement = false;
		try {
			// A stored representation is matched by thread plus folder, the same pair that
			// RepresentationWrapper's id encodes.
			final List<MailThreadRepresentation> list = representationDao.queryBuilder().where().eq("folder_id", wrapper.representation.getFolderId()).and().eq("mail_thread", mailThread.getGeneratedId()).query();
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
	public int removeTop(RepresentationWrapper element) {
		int deleted = 0;
		try {
			// A null bound deletes every representation of the thread.
			if (element == null) {
				deleted = deleteAll();
			}
			else {
				// In ascending folder order the top is the lower side: folder ids below the bound
				// go and the bound stays. Example: stored folders 1, 3 and 7 with bound 3 delete
				// folder 1 only.
				final List<MailThreadRepresentation> representations = representationDao.queryBuilder().orderBy("folder_id", true).where().eq("mail_thread", mailThread.getGeneratedId()).and()
				.lt("folder_id", element.representation.getFolderId()).query();
				deleted = deleteRepresentations(representations);
			}
		}
		catch (SQLException ignored) {
		}
		return deleted;
	}

	@Override
	public int removeBottom(RepresentationWrapper element) {
		int deleted = 0;
		try {
			if (element == null) {
				deleted = deleteAll();
			}
			else {
				// Mirror of removeTop: folder ids above the bound go, so folders 1, 3 and 7 with
				// bound 3 delete only folder 7.
				final List<MailThreadRepresentation> representations = representationDao.queryBuilder().orderBy("folder_id", true).where().eq("mail_thread", mailThread.getGeneratedId()).and()
						.gt("folder_id", element.representation.getFolderId()).query();
				deleted = deleteRepresentations(representations);
			}
		}
		catch (SQLException ignored) {
		}
		return deleted;
	}

	private int deleteAll() {
		int result = 0;
		try {
			final List<MailThreadRepresentation> representations = representationDao.queryBuilder().where().eq("mail_thread", mailThread.getGeneratedId()).
					query();
			result = deleteRepresentations(representations);

		}
		catch (SQLException ignored) {
		}
		return result;
	}

	/**
	 * Keeps the in-memory collection in step with the table: rows leave the thread only after the
	 * delete succeeds, and on failure memory is unchanged and 0 is returned.
	 */
	private int deleteRepresentations(List<MailThreadRepresentation> representations) {
		int result =  0;
		try {
			result = representationDao.delete(representations);
			mailThread.getMailThreadRepresentations().removeAll(representations);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onElementsDeleted(List<RepresentationWrapper> wrappers, int position) {
		List<MailThreadRepresentation> representations = new ArrayList<>();
		for (RepresentationWrapper wrapper : wrappers) {
			representations.add(wrapper.representation);
			logAction("Deleting", wrapper.representation);
		}
		// The position argument is not used.
		deleteRepresentations(representations);
	}

	@Override
	public void onElementAdded(RepresentationWrapper newElement, int position) {
		super.onElementAdded(newElement, position);
		// The back-reference is set before saving so the row is stored against this thread;
		// attachToThread keeps the collection from getting a duplicate entry.
		newElement.representation.setMailThread(mailThread);
		attachToThread(newElement.representation);
		try {
			logAction("Adding", newElement.representation);
			// createOrUpdate updates a row whose id already exists instead of failing; any
			// SQLException aborts the merge as IllegalStateException.
			representationDao.createOrUpdate(newElement.representation);

		}
		catch (SQLException e) {
			String message = String.format("Can't add element ");
			throw new IllegalStateException(message, e);
		}
	}

	private void attachToThread(MailThreadRepresentation representation) {
		if (!mailThread.getMailThreadRepresentations().contains(representation)) {
			mailThread.getMailThreadRepresentations().add(representation);
		}
	}

	@Override
	public void onElementChanged(RepresentationWrapper oldElement, RepresentationWrapper newElement, int position) {
		final MailThreadRepresentation oldRepresentation = oldElement.representation;
		try {
			// Skipped entirely for folders with pending local message changes, so the row in such
			// a folder keeps its current values.
			if (!folderIds.contains(newElement.representation.getFolderId())) {
				// Order matters: copyFields overwrites the display fields first, then mergeFields
				// chooses the counters and location according to the change bits.
				copyFields(oldRepresentation, newElement.representation);
				mergeFields(oldRepresentation, newElement.representation);
				representationDao.update(newElement.representation);

			}
		}
		catch (SQLException e) {
			throw new IllegalStateException("Can't update element", e);
		}
	}

	/**
	 * Adapts a representation to the merger's Identifier contract; equality and hash follow the
	 * wrapped representation, not the built id.
	 */
	static class RepresentationWrapper implements Identifier<String> {
		private MailThreadRepresentation representation;

		@Override
		public String getId() {
			return buildId();
		}

		@Override
		public void setId(String id) {
			applyId(id);
		}

		RepresentationWrapper(MailThreadRepresentation item) {
			this.representation = item;
		}

		public String buildId() {
			// The id joins account, thread id and folder id with underscores, e.g. account a,
			// thread t1 and folder 5 give a_t1_5; it needs the representation's thread to be set.
			return representation.getMailThread().getAccountName() + "_" +
					representation.getMailThread().getId() + "_" + representation.getFolderId();
		}

		/**
		 * Ids are derived from the representation, so a set id is ignored.
		 */
		public void applyId(String id) {
			// do nothing
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final RepresentationWrapper that = (RepresentationWrapper) o;

			if (representation != null ? !representation.equals(that.representation) : that.representation != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return representation != null ? representation.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "RepresentationWrapper{" +
					"item=" + representation +
					'}';
		}
	}

	private void copyFields(MailThreadRepresentation representation, MailThreadRepresentation item) {
		item.setSubject(representation.getSubject());
		item.setSnippet(representation.getSnippet());
		item.setDate(representation.getDate());
		item.setTo(representation.getTo());
		item.setFrom(representation.getFrom());
		item.setCC(representation.getCC());
		item.setBCC(representation.getBCC());
		item.setHasAttach(representation.hasAttach());
		item.setForwarded(representation.isForwarded());
		item.setReplied(representation.isReplied());
	}

	private void logAction(String action, MailThreadRepresentation item) {
	}

	// Combines the local change bits of the thread's non-outlaw representations and checks bit 1
	boolean hasChanges(MailThreadRepresentation item) {
		// For an outlaw-folder item only the item itself is collected, and the loop skips outlaw
		// rows, so the result is then false; otherwise every representation of the item's thread
		// contributes.
		List<MailThreadRepresentation> representations = new ArrayList<>();
		if (item.isOutlawFolder()) {
			representations.add(item);
		}
		else {
			representations.addAll(item.getMailThread().getMailThreadRepresentations());
		}
		int bitmask = 0;
		for (MailThreadRepresentation representation : representations) {
			if (!representation.isOutlawFolder()) {
				bitmask |= representation.getLocalChangesBitmask();
			}
		}
		ChangesBitmask changesBitmask = new ChangesBitmask.Builder(bitmask).build();
		return changesBitmask.getBit(1);
	}

	private void mergeFields(MailThreadRepresentation oldMail, MailThreadRepresentation newMail) {
		// Bits are read from the new row's own local mask, and for each unset bit the old row's
		// values win for that group of fields.
		ChangesBitmask changesBitmask = new ChangesBitmask.Builder(newMail.getLocalChangesBitmask()).build();
		// Example: a mask with only bit 0 set keeps the new unread count but takes folder id, last
		// message id and message count from the old row; the flagged count depends on the whole
		// thread through hasChanges.
		if (!changesBitmask.getBit(0)) {
			newMail.setUnreadCount(oldMail.getUnreadCount());
		}
		if (!hasChanges(newMail)) {
			newMail.setFlaggedCount(oldMail.getFlaggedCount());
		}
		if (!changesBitmask.getBit(4)) {
			newMail.setFolderId(oldMail.getFolderId());
			newMail.setLastMessageId(oldMail.getLastMessageId());
			newMail.setMessagesCount(oldMail.getMessagesCount());
		}
	}
}
