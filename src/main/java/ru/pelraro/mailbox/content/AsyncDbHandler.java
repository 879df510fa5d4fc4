/*
 * Runs ORMLite queries, updates, deletes, inserts and custom requests on one background looper
 * thread shared by every instance, and hands each result either to main-thread callbacks or to a
 * caller blocked waiting for it. Each start or blocking call wraps its work in an InfoHolder,
 * records it in the pending set and posts it to the worker handler. The worker fills the holder
 * and then either posts it back to this main-looper handler, which dispatches to the completion
 * hooks, or stores a CommonResponse under the request's token and wakes waiters on mLock. A
 * non-SQL failure marks the instance interrupted, answers every pending request with that error
 * and detaches the shared looper.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SqlTableRegistry;

/**
 * Subclasses override the completion hooks to receive asynchronous results; the token and cookie
 * given to a start call come back unchanged.
 */
@LogConfig(logLevel = Level.I, logTag = "AsyncDbHandler")
public class AsyncDbHandler extends Handler {
	/**
	 * Bit added to a request type to mark it blocking: markBlocking(MSG_QUERY) gives 2 | 16 = 18,
	 * extractActualMessageType(18) gives 18 & 15 = 2, and isBlocking(18) is true while
	 * isBlocking(2) is false. Request types must stay below 16 for this to round-trip.
	 */
	private static final int MSG_BLOCK_OFFSET = (1 << 4);
	private static final int MSG_INSERT = (1),
			MSG_QUERY = (2),
			MSG_UPDATE = (3),
			MSG_DELETE = (4),
			MSG_CUSTOM = (5);
	/**
	 * Handler on the shared worker looper, so requests from every instance run one at a time on
	 * that thread in posting order.
	 */
	private final Handler mThreadedHandler;
	/**
	 * Token source for blocking calls only, starting at 1; asynchronous calls use the caller's
	 * token and never enter mResponses.
	 */
	private final AtomicInteger mTokenGenerator;
	/**
	 * Finished blocking responses keyed by token, guarded by mLock; an entry lives from
	 * putResponse until the waiting caller removes it.
	 */
	private final Map<Integer, CommonResponse<?, ?>> mResponses;
	/**
	 * Created lazily under the class lock and reset to null after a fatal failure, so the next
	 * constructor starts a new worker thread.
	 */
	private static Looper sLooper;
	/**
	 * Set by the worker on any non-SQL failure. After that, every blocking call fails fast in
	 * checkWorkThreadInterruptedStatus, and the worker runs none of this handler's requests.
	 */
	volatile boolean mInterrupted = false;
	/**
	 * Requests posted but not yet answered, guarded by mLock; the fatal-failure path walks it to
	 * answer each one.
	 */
	private Set<InfoHolder<?, ?>> mRequests = new HashSet<InfoHolder<?, ?>>();
	/**
	 * Guards mRequests and mResponses, and is the monitor that blocking callers wait on.
	 */
	private final Object mLock = new Object();

	public AsyncDbHandler() {
		// Bound to the main looper, so handleMessage and the completion hooks run on the main
		// thread.
		super(Looper.getMainLooper());
		// The check and the thread start share the class lock, so concurrent constructors create
		// only one worker thread.
		synchronized (AsyncDbHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncDbHandler");
				thread.start();

				sLooper = thread.getLooper();
			}
		}
		mThreadedHandler = createHandler(sLooper);
		mTokenGenerator = new AtomicInteger(0);
		mResponses = new HashMap<Integer, CommonResponse<?, ?>>();
	}

	/**
	 * Called from the constructor; a subclass may return a different handler for the worker
	 * looper.
	 */
	protected Handler createHandler(Looper looper) {
		return new WorkerHandler(looper);
	}

	/**
	 * Receives holders the worker posts back for asynchronous requests. Their what is the unmarked
	 * type, so the switch matches, and each hook reads the field the worker filled for that type.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		@SuppressWarnings("unchecked") final InfoHolder<Object,Object> info = (InfoHolder<Object, Object>) msg.obj;
		switch (msg.what) {
			case MSG_INSERT:
				onInsertComplete(info.token, info.cookie, info.result);
				break;
			case MSG_QUERY:
				onQueryComplete(info.token, info.cookie, info.data);
				break;
			case MSG_UPDATE:
				onUpdateComplete(info.token, info.cookie, info.count);
				break;
			case MSG_DELETE:
				onDeleteComplete(info.token, info.cookie, info.count);
				break;
			case MSG_CUSTOM:
				// A failed request gets a response that carries its error, as a blocking one does.
				onCustomRequestComplete(info.token, info.cookie, info.error == null ? info.resp : info.getRespForBlockingRequest());
				break;
		}
	}

	/**
	 * Queues a query; the result list arrives in onQueryComplete on the main thread.
	 */
	public final <T, ID> void startQuery(final Dao<T, ID> dao, final QueryBuilder<T, ID> query, final int token, final Object cookie) {
		sendQueryMessage(MSG_QUERY, dao, query, token, cookie);
	}

	private <T, ID> void sendQueryMessage(final int message, final Dao<T, ID> dao, final QueryBuilder<T, ID> query, final int token, final Object cookie) {
		final Message msg = Message.obtain();
		msg.what = message;

		final InfoHolder<T, ID> info = new InfoHolder<T, ID>(this, token, cookie, dao, query);
		msg.obj = info;

		// Registered before posting: if the worker finished first, its removeRequest would run
		// before this add and leave a stale entry that a later fatal failure would answer a second
		// time.
		addRequest(message, info);
		mThreadedHandler.sendMessage(msg);
	}

	private <T, ID> void addRequest(int what, InfoHolder<T, ID> info) {
		synchronized (mLock) {
			// what is kept on the holder so the fatal path can tell blocking from asynchronous
			// requests and repost with the right type.
			info.what = what;
			this.mRequests.add(info);
		}
	}

	private <T, ID> void removeRequest(final InfoHolder<T, ID> info) {
		synchronized (mLock) {
			this.mRequests.remove(info);
		}
	}

	private static int markBlocking(final int message) {
		return message | MSG_BLOCK_OFFSET;
	}

	private static int extractActualMessageType(final int action) {
		return action & (MSG_BLOCK_OFFSET - 1);
	}

	private static boolean isBlocking(final int message) {
		return (message & MSG_BLOCK_OFFSET) == MSG_BLOCK_OFFSET;
	}

	/**
	 * Queues an update; the number of changed rows arrives in onUpdateComplete.
	 */
	public final <T, ID> void startUpdate(final Dao<T, ID> dao, final UpdateBuilder<T, ID> query, final int token, final Object cookie) {
		sendUpdateMessage(MSG_UPDATE, dao, query, token, cookie);
	}

	private <T, ID> void sendUpdateMessage(final int message, final Dao<T, ID> dao, final UpdateBuilder<T, ID> update, final int token, final Object cookie) {
		final Message msg = Message.obtain();
		msg.what = message;
		final InfoHolder<T, ID> info = new InfoHolder<T, ID>(this, token, cookie, dao, update);
		msg.obj = info;

		addRequest(message, info);
		mThreadedHandler.sendMessage(msg);
	}

	/**
	 * Queues a delete; the number of removed rows arrives in onDeleteComplete.
	 */
	public final <T, ID> void startDelete(final Dao<T, ID> dao, final DeleteBuilder<T, ID> delete, final int token, final Object cookie) {
		sendDeleteMessage(MSG_DELETE, dao, delete, token, cookie);
	}

	private <T, ID> void sendDeleteMessage(final int message, final Dao<T, ID> dao, final DeleteBuilder<T, ID> delete, final int token, final Object cookie) {
		final Message msg = Message.obtain();
		msg.what = message;
		final InfoHolder<T, ID> info = new InfoHolder<T, ID>(this, token, cookie, dao, delete);
		msg.obj = info;

		addRequest(message, info);
		mThreadedHandler.sendMessage(msg);
	}

	/**
	 * Queues an insert done with createIfNotExists; onInsertComplete receives the row ORMLite
	 * returns.
	 */
	public final <T, ID> void startInsert(final Dao<T, ID> dao, final T object, final int token, final Object cookie) {
		sendInsertMessage(MSG_INSERT, dao, object, token, cookie);
	}

	private <T, ID> void sendInsertMessage(final int message, final Dao<T, ID> dao, final T object, final int token, final Object cookie) {
		final Message msg = Message.obtain();
		msg.what = message;
		final InfoHolder<T, ID> info = new InfoHolder<T, ID>(this, token, cookie, dao, object);
		msg.obj = info;

		addRequest(message, info);
		mThreadedHandler.sendMessage(msg);
	}

	/**
	 * Queues a custom request; its CommonResponse arrives in onCustomRequestComplete.
	 */
	public final <T, ID> void startCustomRequest(final Dao<T, ID> dao, final CustomRequest<T, ID> customRequest, final int token, final Object cookie) {
		sendCustomMessage(MSG_CUSTOM, dao, customRequest, token, cookie);
	}

	private <T, ID> void sendCustomMessage(final int message, final Dao<T, ID> dao, final CustomRequest<T, ID> request, final int token, final Object cookie) {
		final Message msg = Message.obtain();
		msg.what = message;
		final InfoHolder<T, ID> info = new InfoHolder<T, ID>(this, token, cookie, dao, request);
		msg.obj = info;

		addRequest(message, info);
		mThreadedHandler.sendMessage(msg);
	}

	/**
	 * Completion hooks, empty by default. Only the custom hook receives an error; a failed query
	 * reaches its hook with null data, and a failed update or delete with a count of 0.
	 */
	protected void onQueryComplete(int token, Object cookie, List<?> data) {

	}

	protected void onUpdateComplete(int token, Object cookie, int count) {

	}

	protected void onDeleteComplete(final int token, final Object cookie, final int count) {

	}

	protected void onInsertComplete(final int token, final Object cookie, final Object result) {

	}

	protected void onCustomRequestComplete(final int token, final Object cookie, final CommonResponse<?, ?> resp) {

	}

	/**
	 * Posts a query marked blocking and waits until the worker stores its response. Fails at once
	 * with IllegalStateException if the worker has already failed fatally, so no new request is
	 * queued then.
	 */
	public <T, ID> List<T> queryBlocking(final Dao<T, ID> dao, final QueryBuilder<T, ID> query) throws IllegalStateException, SQLException, InterruptedException {
		checkWorkThreadInterruptedStatus();

		final int token = mTokenGenerator.incrementAndGet();
		sendQueryMessage(markBlocking(MSG_QUERY), dao, query, token, null);
		CommonResponse<T, ID> res = getResponseBlocking(token);
		// A worker-side error is the call-site throwable with the real failure as its cause, so
		// the cause checks are what match SQL failures; anything else is rethrown as
		// IllegalStateException.
		if (res.exception != null) {
			if (res.exception instanceof SQLException
					|| res.exception instanceof android.database.SQLException
					|| res.exception.getCause() instanceof SQLException
					|| res.exception.getCause() instanceof android.database.SQLException) {
				throw createSqlExceptionCompat("Can't query" + " with dao " + dao.getDataClass().getSimpleName() + " and query " + query.prepareStatementString(), res.exception);
			} else {
				throw createIllegalStateException("Interrupted query with dao " + dao.getDataClass().getSimpleName() + " and query " + query.prepareStatementString(), res.exception);
			}
		}
		return res.getList();
	}

	private static final IllegalStateException createIllegalStateException(final String message, final Throwable cause) {
		return new IllegalStateException(message, cause);
	}

	/**
	 * Same protocol as queryBlocking, but only java.sql.SQLException, directly or as the cause,
	 * maps to SQLException.
	 */
	public <T, ID> int updateBlocking(final Dao<T, ID> dao, final UpdateBuilder<T, ID> updateBuilder) throws IllegalStateException, SQLException, InterruptedException {
		checkWorkThreadInterruptedStatus();

		final int token = mTokenGenerator.incrementAndGet();
		sendUpdateMessage(markBlocking(MSG_UPDATE), dao, updateBuilder, token, null);
		CommonResponse<T, ID> res = getResponseBlocking(token);
		if (res.exception != null) {
			if (res.exception instanceof SQLException
					|| res.exception.getCause() instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query" + " with dao " + dao.getDataClass().getSimpleName() + " and query " + updateBuilder.prepareStatementString(), res.exception);
			} else {
				throw createIllegalStateException("Interrupted query with dao " + dao.getDataClass().getSimpleName() + " and query " + updateBuilder, res.exception);
			}
		}
		// Number of rows the update changed.
		return res.getCount();
	}

	/**
	 * Same protocol as updateBlocking; returns the number of rows deleted.
	 */
	public <T, ID> int deleteBlocking(final Dao<T, ID> dao, final DeleteBuilder<T, ID> deleteBuilder) throws IllegalStateException, SQLException, InterruptedException {
		checkWorkThreadInterruptedStatus();

		final int token = mTokenGenerator.incrementAndGet();
		sendDeleteMessage(markBlocking(MSG_DELETE), dao, deleteBuilder, token, null);
		CommonResponse<T, ID> res = getResponseBlocking(token);
		if (res.exception != null) {
			if (res.exception instanceof SQLException
					|| res.exception.getCause() instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query" + " with dao " + dao.getDataClass().getSimpleName() + " and query " + deleteBuilder.prepareStatementString(), res.exception);
			} else {
				throw createIllegalStateException("Interrupted query with dao " + dao.getDataClass().getSimpleName() + " and query " + deleteBuilder, res.exception);
			}
		}
		return res.getCount();
	}

	/**
	 * Same protocol; returns the created row or the existing one with the same id that
	 * createIfNotExists found.
	 */
	public <T, ID> T insertBlocking(final Dao<T, ID> dao, final T object) throws IllegalStateException, SQLException, InterruptedException {
		checkWorkThreadInterruptedStatus();

		final int token = mTokenGenerator.incrementAndGet();
		sendInsertMessage(markBlocking(MSG_INSERT), dao, object, token, null);
		CommonResponse<T, ID> res = getResponseBlocking(token);
		if (res.exception != null) {
			if (res.exception instanceof SQLException
					|| res.exception.getCause() instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query" + " with dao " + dao.getDataClass().getSimpleName() + " and query " + object, res.exception);
			} else {
				throw createIllegalStateException("Interrupted query with dao " + dao.getDataClass().getSimpleName() + " and query " + object, res.exception);
			}
		}
		return res.getItem();
	}

	/**
	 * Returns the response as it is: errors are not thrown but carried in it, so callers check
	 * isFailed.
	 */
	public <T, ID> CommonResponse<T, ID> customRequestBlocking(final Dao<T, ID> dao, final CustomRequest<T, ID> customRequest) throws IllegalStateException, InterruptedException {
		checkWorkThreadInterruptedStatus();

		final int token = mTokenGenerator.incrementAndGet();
		sendCustomMessage(markBlocking(MSG_CUSTOM), dao, customRequest, token, null);
		return getResponseBlocking(token);
	}

	/**
	 * Loops because notifyAll wakes every waiter whenever any response is stored, and wait may
	 * return spuriously. mLock is reentrant, so the nested synchronized blocks in hasRespond and
	 * retrieveResponse are allowed. Removing the entry on retrieval keeps mResponses from growing.
	 */
	private <T, ID> CommonResponse<T, ID> getResponseBlocking(int token) throws InterruptedException {
		synchronized (mLock) {
			while (!hasRespond(token)) {
				mLock.wait();
			}
			return retrieveResponse(token);
		}
	}

	private <T, ID> CommonResponse<T, ID> retrieveResponse(int token) {
		synchronized (mLock) {
			@SuppressWarnings("unchecked") CommonResponse<T, ID> response = (CommonResponse<T, ID>) mResponses.remove(token);
			return response;
		}
	}

	private boolean hasRespond(int token) {
		synchronized (mLock) {
			return mResponses.containsKey(token);
		}
	}

	/**
	 * notifyAll rather than notify, since waiters wait for different tokens and a single wake
	 * could reach the wrong one.
	 */
	private void putResponse(int token, CommonResponse<?, ?> response) {
		synchronized (mLock) {
			this.mResponses.put(token, response);
			mLock.notifyAll();
		}
	}

	private static SQLException createSqlExceptionCompat(String message, Throwable cause) {
		return new SQLException(message, cause);
	}

	private void checkWorkThreadInterruptedStatus() throws IllegalStateException {
		if (mInterrupted) {
			throw new IllegalStateException("work thread Interrupted");
		}
	}

	/**
	 * Runs its work with the DAO on the worker thread inside callBatchTasks. A SQLException
	 * reaching the worker fails only this request; any other throwable marks the handler
	 * interrupted.
	 */
	public interface CustomRequest<T, ID> {
		public CommonResponse<T, ID> request(final Dao<T, ID> dao) throws SQLException;
	}

	/**
	 * Result of one request: list for queries, count for updates and deletes, item for inserts,
	 * obj for other data, exception on failure, plus an optional SqlTableRegistry. Constructors
	 * are chosen by static argument type: a List goes to list, an Exception to exception, an int
	 * to count, any other object to obj.
	 */
	public static class CommonResponse<T, ID> {
		private final List<T> list;
		private final int count;
		private final T item;
		private final Object obj;
		private final Throwable exception;
		private final SqlTableRegistry undoHolder;

		public CommonResponse(final List<T> list, final int count, final T item, final Object obj, final Throwable exception, final SqlTableRegistry undoHolder) {
			this.list = list;
			this.count = count;
			this.item = item;
			this.obj = obj;
			this.exception = exception;
			this.undoHolder = undoHolder;
		}

		public CommonResponse(final List<T> list, final int count, final T item, final Object obj, final Throwable exception) {
			this(list, count, item, obj, exception, null);
		}

		public CommonResponse(final List<T> list, final int count, final Object obj) {
			this(list, count, null, obj, null);
		}

		public CommonResponse(final List<T> list) {
			this(list, 0, null);
		}

		public CommonResponse(final int count) {
			this(null, count, null);
		}


		public CommonResponse(final Object obj) {
			this(null, 0, obj);
		}

		public CommonResponse(final T item, final int count) {
			this(null, count, item, null, null);
		}

		public CommonResponse(final Exception exception) {
			this(null, 0, null, null, exception);
		}

		public CommonResponse(final int count, final SqlTableRegistry undoHolder) {
			this(null, count, null, null, null, undoHolder);
		}

		public CommonResponse(final Object obj, final SqlTableRegistry undoHolder) {
			this(null, 0, null, obj, null, undoHolder);
		}

		public CommonResponse(final List<T> list, final SqlTableRegistry undoHolder) {
			this(list, 0, null, null, null, undoHolder);
		}

		public CommonResponse(final SqlTableRegistry undoHolder) {
			this(null, 0, null, null, null, undoHolder);
		}

		@Nullable
		public List<T> getList() {
			return list;
		}

		public int getCount() {
			return count;
		}

		@Nullable
		public Object getObj() {
			return obj;
		}

		@Nullable
		public T getItem() {
			return item;
		}

		public Throwable getError() {
			return exception;
		}

		/**
		 * True when the response carries an error, whether from the worker or set by a custom
		 * request.
		 */
		public boolean isFailed() {
			return exception != null;
		}

		public SqlTableRegistry getUndoHolder() {
			return undoHolder;
		}

		/**
		 * Compares every field except undoHolder; hashCode uses the same fields, so the two stay
		 * consistent.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CommonResponse<?, ?> that = (CommonResponse<?, ?>) o;

			if (count != that.count) return false;
			if (exception != null ? !exception.equals(that.exception) : that.exception != null)
				return false;
			if (item != null ? !item.equals(that.item) : that.item != null) return false;
			if (list != null ? !list.equals(that.list) : that.list != null) return false;
			if (obj != null ? !obj.equals(that.obj) : that.obj != null) return false;

			return true;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("CommonResponse{");
			sb.append("list=").append(Arrays.asList(list));
			sb.append(", count=").append(count);
			sb.append(", item=").append(item);
			// A Collection obj is wrapped with Arrays.asList; any other obj goes through
			// String.valueOf, so null prints as "null".
			sb.append(", obj=").append(obj instanceof Collection ? (Object) Arrays.asList(obj) : (Object) String.valueOf(obj));
			sb.append(", exception=").append(exception);
			sb.append('}');
			return sb.toString();
		}

		@Override
		public int hashCode() {
			int result = list != null ? list.hashCode() : 0;
			result = 31 * result + count;
			result = 31 * result + (item != null ? item.hashCode() : 0);
			result = 31 * result + (obj != null ? obj.hashCode() : 0);
			result = 31 * result + (exception != null ? exception.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Inputs and outputs of one request, passed between threads as msg.obj. The constructors set
	 * exactly one of query, update, delete, insert or request, and the worker then fills data,
	 * count, result, resp or error. initialCall captures the stack of the thread that made the
	 * request, and a worker failure is attached to it as the cause, so the reported error shows
	 * where the request came from.
	 */
	static class InfoHolder<T, ID> {
		final int token;
		final Dao<T, ID> dao;
		final QueryBuilder<T, ID> query;
		final Object cookie;
		final UpdateBuilder<T, ID> update;
		final DeleteBuilder<T, ID> delete;
		final CustomRequest<T, ID> request;
		final T insert;
		final Handler handler;
		/**
		 * Message type, blocking bit included, set by addRequest.
		 */
		int what;
		List<T> data;
		int count;
		T result;
		Throwable error;
		CommonResponse<T, ID> resp;
		Throwable initialCall;

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final QueryBuilder<T, ID> query, final UpdateBuilder<T, ID> update, final DeleteBuilder<T, ID> delete, final T insert, final CustomRequest<T, ID> request) {
			this.handler = handler;
			this.token = token;
			this.cookie = cookie;
			this.dao = dao;
			this.query = query;
			this.update = update;
			this.delete = delete;
			this.insert = insert;
			this.request = request;
			this.initialCall = new Throwable();
		}

		/**
		 * Without a custom response, builds one from the worker-filled fields; resp is null there,
		 * so obj is null. With one, copies its fields, keeping its own error and undo holder
		 * rather than the holder's error.
		 */
		private CommonResponse<?, ?> getRespForBlockingRequest() {
			return resp == null ? new CommonResponse<T, ID>(data, count, result, resp, error) :
					new CommonResponse<T, ID>(resp.list, resp.count, resp.item, resp.obj, resp.getError(), resp.getUndoHolder());
		}

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final QueryBuilder<T, ID> query) {
			this(handler, token, cookie, dao, query, null, null, null, null);
		}

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final UpdateBuilder<T, ID> update) {
			this(handler, token, cookie, dao, null, update, null, null, null);
		}

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final DeleteBuilder<T, ID> delete) {
			this(handler, token, cookie, dao, null, null, delete, null, null);
		}

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final T insert) {
			this(handler, token, cookie, dao, null, null, null, insert, null);
		}

		public InfoHolder(final Handler handler, final int token, final Object cookie, final Dao<T, ID> dao, final CustomRequest<T, ID> request) {
			this(handler, token, cookie, dao, null, null, null, null, request);
		}

		/**
		 * Each operation runs its DAO call inside callBatchTasks on the worker thread; exceptions
		 * propagate to WorkerHandler.handleMessage.
		 */
		public List<T> query(final PreparedQuery<T> preparedQuery) throws Exception {
			return dao.callBatchTasks(new Callable<List<T>>() {
				@Override
				public List<T> call() throws Exception {
					return dao.query(preparedQuery);
				}
			});
		}

		public int update(final PreparedUpdate<T> preparedQuery) throws Exception {
			return dao.callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return dao.update(preparedQuery);
				}
			});
		}

		public int delete(final PreparedDelete<T> preparedQuery) throws Exception {
			return dao.callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return dao.delete(preparedQuery);
				}
			});
		}

		/**
		 * createIfNotExists returns the existing row when one with the same id is present,
		 * otherwise the one it created.
		 */
		public T insert(final T data) throws Exception {
			return dao.callBatchTasks(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return dao.createIfNotExists(data);
				}
			});
		}

		/**
		 * The worker passes info.dao here, so the request sees the same DAO it was queued with.
		 */
		public CommonResponse<T, ID> performCustom(final Dao<T, ID> dao) throws Exception {
			return dao.callBatchTasks(new Callable<CommonResponse<T, ID>>() {
				@Override
				public CommonResponse<T, ID> call() throws Exception {
					return request.request(dao);
				}
			});
		}
	}

	/**
	 * Inner class, so each instance's worker handler reads that instance's mInterrupted, mRequests
	 * and mResponses while running on the shared looper.
	 */
	public class WorkerHandler extends Handler {
		public WorkerHandler(final Looper looper) {
			super(looper);
		}

		/**
		 * Runs one request, then delivers a reply in the finally block whatever the outcome, so
		 * every posted request is answered exactly once.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked") final InfoHolder<Object, Object> info = (InfoHolder<Object, Object>) msg.obj;
			try {
				final int message = extractActualMessageType(msg.what);
				// After a fatal failure the pending requests are answered as failed (below), so
				// none of them is run any more.
				if (!mInterrupted) {
					performRequest(message, info);
				}
			} catch (final SQLException e) {
				info.error = info.initialCall.initCause(e);
			} catch (final Throwable error) {
				info.error = info.initialCall.initCause(error);
				mInterrupted = true;
			} finally {
				if (mInterrupted) {
					// fatal failure: complete every pending request with the error and drop the worker looper
					synchronized (mLock) {
						// The failing request is still in mRequests here, so this loop answers it
						// too. Requests without their own error get the failing request's
						// call-site throwable; asynchronous ones are posted to info.handler, which
						// is this same instance.
						for (InfoHolder<Object, Object> request : (Set<InfoHolder<Object, Object>>) (Set) mRequests) {
							if (request.error == null) {
								request.error = info.initialCall;
							}
							if (isBlocking(request.what)) {
								putResponse(request.token, request.getRespForBlockingRequest());
							} else {
								final Message message = Message.obtain();
								message.what = request.what;
								message.obj = request;
								info.handler.sendMessage(message);
							}
						}
						mRequests.clear();
					}
					// Sets the worker thread's interrupt flag and clears the shared looper under
					// the class lock, so the next AsyncDbHandler built starts a fresh
					// HandlerThread; handlers already built keep the old looper.
					synchronized (AsyncDbHandler.class) {
						Thread.currentThread().interrupt();
						AsyncDbHandler.sLooper = null;
					}
				} else {
					// msg.what still carries the blocking bit here, which picks the delivery path;
					// an asynchronous reply is reposted with the same unmarked what, so the
					// main-thread switch matches.
					if (isBlocking(msg.what)) {
						putResponse(info.token, info.getRespForBlockingRequest());

					} else {
						final Message message = Message.obtain();
						message.what = msg.what;
						message.obj = info;
						info.handler.sendMessage(message);
					}
					// Removed only after delivery, so a fatal failure on a later request cannot
					// answer this one again.
					AsyncDbHandler.this.removeRequest(info);
				}
			}
		}

		/**
		 * Prepares the builder on the worker and stores the outcome in the matching holder field.
		 * An unknown type leaves the holder untouched, and the caller still gets an empty reply.
		 */
		private <T, ID> void performRequest(final int message, final InfoHolder<T, ID> info) throws Exception {
			switch (message) {
				case MSG_INSERT: {
					info.result = info.insert(info.insert);
					break;
				}
				case MSG_QUERY: {
					info.data = info.query(info.query.prepare());
					break;
				}
				case MSG_UPDATE: {
					info.count = info.update(info.update.prepare());
					break;
				}
				case MSG_DELETE: {
					info.count = info.delete(info.delete.prepare());
					break;
				}
				case MSG_CUSTOM: {
					info.resp = info.performCustom(info.dao);
					break;
				}
				default: {
				}
			}
		}
	}
}
