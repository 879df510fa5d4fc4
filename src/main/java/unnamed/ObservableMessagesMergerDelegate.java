/*
 * Records what a message merge for one account folder did, as events that can be replayed, while
 * the inherited query logic writes to the database. onMergeStarted takes a snapshot of the newest
 * known message id for the account, drawn from both messages and thread representations. Each
 * insert is then tagged ABOVE_ALL, BELOW_NEWEST or UNKNOWN against that snapshot, and
 * onMergeCompleted clears it. Inserts, changes and deletions are appended under a lock to one
 * list, which getEvents exposes read-only. Each event passes its stored data to a listener as soon
 * as the listener is set.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.database.InsertPosition;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ObservableMessagesMergerDelegate" )
public class ObservableMessagesMergerDelegate extends FolderMailMessagesQuery {
	/**
	 * Set in onMergeStarted and cleared in onMergeCompleted; while it is null, onElementAdded tags
	 * inserts UNKNOWN.
	 */
	private String latestMessageId;
	/**
	 * Only the add*Event methods below append to it, so events from successive merges on one
	 * instance build up in call order.
	 */
	private final List<MergeEventSource<MailMessage>> events = new LinkedList<>();
	private final Dao<MailMessage, Integer> messageDao;
	private final Dao<MailThreadRepresentation, Integer> representationDao;
	private final Dao<MailThread, Integer> threadDao;

	public ObservableMessagesMergerDelegate(
			Dao<MailMessage, Integer> messageDao,
			Dao<MailMessageContent, Integer> contentDao,
			Dao<MailThreadRepresentation, Integer> representationDao,
			Dao<MailThread, Integer> threadDao, String accountName, Long folderId) {
		// The three DAOs are also kept in their own fields because the latest-id queries below use
		// them directly.
		super(messageDao, contentDao, representationDao, threadDao, accountName, folderId);
		this.messageDao = messageDao;
		this.representationDao = representationDao;
		this.threadDao = threadDao;
	}

	@Override
	public void onMergeStarted(List newCollection) {
		super.onMergeStarted(newCollection);
		// Runs after the parent's setup and before any element callback, so every insert in this
		// merge is judged against the database as it stood when the merge started.
		latestMessageId = findLatestMessageId();
	}

	@Override
	public void onElementAdded(Identifier added, int position) {
		MailMessage element = (MailMessage) added;
		// The parent handles the element first, so the event is recorded only if that call returns
		// without throwing.
		super.onElementAdded(element, position);
		InsertPosition insertPosition;
		if (latestMessageId != null) {
			// Example: snapshot "m5" and new id "m7" give max "m7", which differs from the
			// snapshot, so ABOVE_ALL; an id equal to or below "m5" gives BELOW_NEWEST.
			insertPosition = isAboveLatest(element) ? InsertPosition.ABOVE_ALL : InsertPosition.BELOW_NEWEST;
		}
		else {
			insertPosition = InsertPosition.UNKNOWN;
		}
		addInsertEvent(element, insertPosition);
	}

	/**
	 * True only when the element's id is strictly greater than the snapshot in String order, which
	 * is lexicographic and not numeric; an equal id fails the second test.
	 */
	private boolean isAboveLatest(MailMessage element) {
		return max(element.getId(), latestMessageId).equals(element.getId()) && (latestMessageId == null || ! latestMessageId.equals(element.getId()));
	}

	@Override
	public void onElementChanged(Identifier oldElement, Identifier newElement, int position) {
		// The merger passes (new, old), so the second argument is the stored message.
		addChangeEvent((MailMessage) newElement, (MailMessage) oldElement);
		super.onElementChanged(oldElement, newElement, position);
	}

	@Override
	protected int deleteMessages(List<MailMessage> messages) throws SQLException {
		// Delete events are queued before the parent deletes the rows, so they stay recorded even
		// if that delete throws.
		for (MailMessage message : messages) {
			addDeleteEvent(message);
		}
		return super.deleteMessages(messages);
	}

	@Override
	public void onMergeCompleted() {
		super.onMergeCompleted();
		// With the snapshot cleared, any insert reported outside a merge is tagged UNKNOWN.
		latestMessageId = null;
	}

	/**
	 * Takes the larger of the newest message's own id and the newest representation's last message
	 * id, so either source alone is enough; the result is null only when both lookups give
	 * nothing.
	 */
	private @Nullable String findLatestMessageId() {
		final MailMessage latestMessage = findLatestMessage();
		final MailThreadRepresentation mailThreadRepresentation = findLatestRepresentation();
		final String fromMessages = latestMessage != null ? latestMessage.getMailMessageId() : null;
		final String fromRepresentations = mailThreadRepresentation != null ? mailThreadRepresentation.getLastMessageId() : null;
		return max(fromRepresentations, fromMessages);
	}

	/**
	 * Null-tolerant maximum: one null side returns the other and two nulls give null; equal values
	 * return item2, because only a strictly positive compareTo picks item1. Example: max("b", "a")
	 * gives "b" and max(null, "a") gives "a".
	 */
	public static <T extends Comparable<T>> T max(@Nullable T item1,  @Nullable T item2) {
		T result = null;
		if (item1 == null && item2 == null) {
			result = null;
		}
		else if (item1 == null) {
			result = item2;
		}
		else if (item2 == null) {
			result = item1;
		}
		else {
			result = item1.compareTo(item2) > 0 ? item1 : item2;
		}
		return result;
	}

	private @Nullable MailThreadRepresentation findLatestRepresentation() {
		MailThreadRepresentation result = null;
		// A SQLException is swallowed here and yields null, which findLatestMessageId treats as no
		// data from representations.
		try {
			final QueryBuilder<MailThread, Integer> threadsBuilder = threadDao.queryBuilder();
			// The raw clause ties the subquery's thread id to the outer representation row's
			// mail_thread column, so EXISTS keeps only representations whose thread belongs to
			// this account.
			threadsBuilder.where().eq("account", getAccountName())
					.and().raw(String.format("%s = %s.%s", "id",
							"mail_thread_representation", "mail_thread"));
			final QueryBuilder<MailThreadRepresentation, Integer> builder = representationDao.queryBuilder();
			// Descending order on last puts the row with the greatest last value first;
			// queryForFirst returns that row, or null when there are no rows.
			builder.orderBy("last", false).
					where().exists(threadsBuilder);
			result = builder.queryForFirst();
		}
		catch (SQLException ignored) {
		}
		return result;
	}

	private @Nullable MailMessage findLatestMessage() {
		MailMessage message = null;
		try {
			final QueryBuilder<MailMessage, Integer> mailMessageQueryBuilder = messageDao.queryBuilder();
			// The newest row is the one with the highest _id in the account, taken across all
			// folders because no folder filter is applied.
			mailMessageQueryBuilder.orderBy("_id", false).where().eq("account", getAccountName());
			message = mailMessageQueryBuilder.queryForFirst();
		}
		catch (SQLException ignored) {
		}
		return message;
	}

	public List<MergeEventSource<MailMessage>> getEvents() {
		// A read-only view over the live list rather than a snapshot, so events added later show
		// through it.
		return Collections.unmodifiableList(events);
	}

	public void addInsertEvent(MailMessage message, InsertPosition position) {
		// All three add methods lock on this instance, so appends to the LinkedList are
		// serialised.
		synchronized (this) {
			events.add(new InsertEvent(message, position));
		}
	}

	public void addDeleteEvent(MailMessage message) {
		synchronized (this) {
			events.add(new DeleteEvent(message));
		}
	}

	public void addChangeEvent(MailMessage oldMessage, MailMessage newMessage) {
		synchronized (this) {
			events.add(new ChangeEvent(oldMessage, newMessage));
		}
	}

	/**
	 * Each event keeps its data from creation and delivers it synchronously when a listener is
	 * set, so setting a listener twice delivers the event twice.
	 */
	static class ChangeEvent implements MergeEventSource<MailMessage> {
		private final MailMessage oldMessage;
		private final MailMessage newMessage;

		private ChangeEvent(MailMessage oldMessage, MailMessage newMessage) {
			this.oldMessage = oldMessage;
			this.newMessage = newMessage;
		}

		@Override
		public void setListener(MergeEventSource.MergeListener<MailMessage> listener) {
			listener.onItemChanged(oldMessage, newMessage);
		}

		@Override
		public String toString() {
			return "ChangeEvent{mItemId=" + oldMessage.getId() + "}";
		}
	}

	static class DeleteEvent implements MergeEventSource<MailMessage> {
		private final MailMessage message;

		private DeleteEvent(MailMessage message) {
			this.message = message;
		}

		@Override
		public void setListener(MergeEventSource.MergeListener<MailMessage> listener) {
			listener.onItemRemoved(message);
		}

		@Override
		public String toString() {
			return "DeleteEvent{mItemId=" + message.getId() + "}";
		}
	}

	static class InsertEvent implements MergeEventSource<MailMessage> {
		private final MailMessage message;
		private final InsertPosition position;

		private InsertEvent(MailMessage message, InsertPosition position) {
			this.message = message;
			this.position = position;
		}

		@Override
		public void setListener(MergeEventSource.MergeListener<MailMessage> listener) {
			listener.onItemInserted(message, position);
		}

		@Override
		public String toString() {
			return "InsertEvent{mItemId=" + message.getId() + ", mPosition=" + position + "}";
		}
	}
}
