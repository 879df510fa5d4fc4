/*
 * Base for commands that load mail items and merge them into the local database, then report the
 * loaded items with a sync timestamp and the merge listeners. Subclasses implement run and the
 * factory methods. Building the load and merge commands through createLoadCommand(params) and
 * prepareMerge records them, and the isLoad/isMerge checks match results to those records by
 * identity. Each sub-command result passes through onExecuteCommand: a null result or a failed
 * database response sets an error result and calls removeAllCommands, and a successful merge
 * stores its listeners. onDone then wraps OK or NOT_MODIFIED results in a MailsResult.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;

public abstract class MailsLoaderCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends BaseMailboxCommand {

	/**
	 * Null until setLoadedItems is called, and getLoadedItems returns an empty list meanwhile. The
	 * setter copies the collection, so later changes to the caller's collection are not seen here.
	 */
	private List<P> loadedItems;
	private final RequestInitiator initiator;
	/**
	 * Grows with each addItems call; getItems returns this live list, not a copy.
	 */
	private final List<T> items = new ArrayList<T>();
	private CommandResult<?, ?> loadCommand;
	private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> mergeCommand;
	/**
	 * Replaced by the listener list of the latest successful merge; stays empty if no merge
	 * succeeds.
	 */
	private List<MergeEventSource<T>> chunks = Collections.emptyList();
	private final LoadMailsParams<ID> params;

	void setLoadedItems(Collection<P> loadedItems) {
		this.loadedItems = new ArrayList<P>(loadedItems);
	}

	protected List<CommandResult> createCommands(Collection<Long> messageIds, Collection<String> remoteList) {
		return new ArrayList<CommandResult>();
	}

	public List<P> getLoadedItems() {
		return loadedItems == null ? Collections.<P>emptyList() : loadedItems;
	}

	public List<T> getItems() {
		return items;
	}

	public MailsLoaderCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
		// Background mode is set only when the initiator is BACKGROUND.
		super(context, params.getMailboxContext(), initiator.equals(RequestInitiator.BACKGROUND));
		this.initiator = initiator;
		this.params = params;
	}

	@Override
	public LoadMailsParams<ID> getParams() {
		return params;
	}

	public abstract void run();

	abstract boolean accepts(List<T> container, P representation, int index);

	abstract CommandResult<?, ?> createLoadCommand(LoadMailsParams<ID> params, RequestInitiator initiator);

	abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> createMergeCommand(List<T> envelopes, int size);

	abstract long getSyncTimestamp();

	int getPageSize() {
		return SettingsHelper.from(getContext()).getPageSize();
	}

	CommandResult<?, ?> createLoadCommand(LoadMailsParams<ID> params) {
		// Stores the command it returns. The result checks compare with it by identity, so a load
		// command made by calling the abstract overload directly is never recognised.
		loadCommand = createLoadCommand(params, initiator);
		return loadCommand;
	}

	MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> prepareMerge(List<T> envelopes, int size) {
		mergeCommand = createMergeCommand(envelopes, size);
		return mergeCommand;
	}

	<V> boolean isLoadSuccess(CommandResult<?, V> cmd, V result) {
		// Before createLoadCommand(params) has run, loadCommand is null and no result matches.
		return cmd == loadCommand
				&& StatusUtils.statusOK(result);
	}

	<V> boolean isLoadFailure(CommandResult<?, V> cmd, V result) {
		return cmd == loadCommand
				&& !StatusUtils.statusOK(result);
	}

	<V> boolean isNotModifiedResponse(CommandResult<?, V> cmd, V result) {
		return cmd == loadCommand
				&& result instanceof CommandStatus.NOT_MODIFIED;
	}

	<V> boolean isMergeSuccess(CommandResult<?, V> cmd, V result) {
		// The cast assumes merge results are CommonResponse. A null result is simply not a success
		// here; handleResponseError has already flagged it.
		return cmd == mergeCommand
				&& result != null
				&& !((AsyncDbHandler.CommonResponse) result).isFailed();
	}

	@Override
	@CheckForNull
	@Nullable
	protected <V> V onExecuteCommand(CommandResult<?, V> cmd) {
		V r = super.onExecuteCommand(cmd);
		// Error handling runs before the merge check. A failed merge therefore sets the error
		// result and clears queued commands, while isMergeSuccess returns false and chunks keeps
		// its previous value.
		if (handleResponseError(r)) {
			removeAllCommands();
		}
		if (isMergeSuccess(cmd, r)) {
			chunks = ((ListenerContainer) ((AsyncDbHandler.CommonResponse) r).getObj()).getListeners();
		}
		return r;
	}

	<V> boolean handleResponseError(V r) {
		boolean error = false;
		// A null result from any sub-command becomes EMPTY_RESULT_ERROR, and a failed
		// CommonResponse becomes an ERROR carrying its error. Other results, including non-OK
		// statuses, are not treated as errors here.
		if (r == null) {
			setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
			error = true;
		} else if (r instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse) r).isFailed()){
			setResult(new CommandStatus.ERROR<>(((AsyncDbHandler.CommonResponse) r).getError()));
			error = true;
		}
		return error;
	}

	void addItems(List<T> fetchedList) {
		items.addAll(fetchedList);
	}

	@Override
	protected void onDone() {
		super.onDone();
		// NOT_MODIFIED is checked first so the result keeps that kind. An OK status is replaced by
		// an OK wrapping a MailsResult built from the current state, and any other status is left
		// as set.
		if (getResult() instanceof CommandStatus.NOT_MODIFIED) {
			setResult(new CommandStatus.NOT_MODIFIED<MailsResult<T, P>>(new MailsResult<T, P>(getLoadedItems(), getSyncTimestamp(), chunks)));
		} else if (StatusUtils.statusOK(getResult())) {
			setResult(new CommandStatus.OK<MailsResult<T, P>>(new MailsResult<T, P>(getLoadedItems(), getSyncTimestamp(), chunks)));
		}

		if (isCancelled() && statusOK()) {
		}
	}

	public static class MailsResult<T, P> {
		private final List<P> items;
		private List<MergeEventSource<T>> mergeLog;
		private long timestamp;

		MailsResult() {
			this.items = new ArrayList<P>();
			this.mergeLog = Collections.emptyList();
		}

		/**
		 * Copies the items into its own list but keeps the merge log reference as given.
		 */
		public MailsResult(Collection<P> items, long timestamp, List<MergeEventSource<T>> mergeLog) {
			this.items = new ArrayList<P>();
			this.mergeLog = mergeLog;
			addAllItems(items);
			setTimestamp(timestamp);
		}

		/**
		 * Appends items rather than replacing them, so copying into a non-empty result combines
		 * both lists; the timestamp and merge log are overwritten.
		 */
		void copyFrom(MailsResult<T, P> other) {
			addAllItems(other.getItems());
			setTimestamp(other.getTimestamp());
			setMergeLog(other.getMergeLog());
		}

		private void addAllItems(Collection<P> aItems) {
			items.addAll(aItems);
		}

		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public List<P> getItems() {
			return items;
		}

		public List<MergeEventSource<T>> getMergeLog() {
			return mergeLog;
		}

		public void setMergeLog(List<MergeEventSource<T>> mergeLog) {
			this.mergeLog = mergeLog;
		}

		@SuppressWarnings("SimplifiableIfStatement")
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MailsResult<?, ?> that = (MailsResult<?, ?>) o;

			// Two results are equal when timestamp, items and merge log all match, with nulls
			// comparing equal to nulls.
			return timestamp == that.timestamp
					&& !(items != null ? !items.equals(that.items) : that.items != null)
					&& !(mergeLog != null ? !mergeLog.equals(that.mergeLog) : that.mergeLog != null);

		}

		@Override
		public int hashCode() {
			int result = items != null ? items.hashCode() : 0;
			result = 31 * result + (mergeLog != null ? mergeLog.hashCode() : 0);
			// Folds the 64-bit timestamp into an int by XORing its high and low halves.
			result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "ResultCheckNewHolder{" +
					"mContainersList=" + items +
					", mMergeLog=" + mergeLog +
					", mCount=" + timestamp +
					'}';
		}
	}
}
