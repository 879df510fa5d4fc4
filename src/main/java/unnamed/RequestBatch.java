/*
 * Holds an ordered list of GraphRequest objects as a java.util.List, with completion callbacks, an
 * optional Handler and a unique id, and hands itself to the GraphRequest batch methods to run. The
 * raw List overrides cast to GraphRequest and forward to the typed methods, which act on the
 * backing ArrayList.
 */
package unnamed;

import android.os.Handler;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestBatch extends AbstractList
{
	/**
	 * Shared by all batches; each constructor increments it, so the first batch gets id "1", the
	 * next "2".
	 */
	private static AtomicInteger idCounter;
	private List<GraphRequest> requests;
	private int progressCount;
	private final String batchId;
	private String tag;
	private List<OnBatchCompletedCallback> callbacks;
	private Handler handler;

	/**
	 * Passing anything but a GraphRequest to the raw add and set methods throws
	 * ClassCastException.
	 */
	@Override
	public void add(final int index, final Object request)
	{
		insertRequest(index, (GraphRequest) request);
	}

	@Override
	public boolean add(final Object request)
	{
		return addRequest((GraphRequest) request);
	}

	@Override
	public Object get(final int index)
	{
		return getRequest(index);
	}

	@Override
	public Object remove(final int index)
	{
		return removeRequest(index);
	}

	@Override
	public Object set(final int index, final Object request)
	{
		return setRequest(index, (GraphRequest) request);
	}
	
	public int getProgressCount()
	{
		return progressCount;
	}

	/**
	 * Duplicates by equals are ignored, so a callback is kept once.
	 */
	public void addCallback(final OnBatchCompletedCallback callback)
	{
		if (!callbacks.contains(callback))
		{
			callbacks.add(callback);
		}
	}

	public final boolean addRequest(final GraphRequest request)
	{
		return requests.add(request);
	}

	public final void insertRequest(final int index, final GraphRequest request)
	{
		requests.add(index, request);
	}

	@Override
	public final void clear()
	{
		requests.clear();
	}

	public final GraphRequest getRequest(final int index)
	{
		return requests.get(index);
	}

	public final GraphRequest removeRequest(final int index)
	{
		return requests.remove(index);
	}

	public final GraphRequest setRequest(final int index, final GraphRequest request)
	{
		return requests.set(index, request);
	}

	@Override
	public final int size()
	{
		return requests.size();
	}

	public final String getBatchId()
	{
		return batchId;
	}

	public final Handler getHandler()
	{
		return handler;
	}

	final void setHandler(final Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Returns the backing list itself, so changes to it change the batch.
	 */
	public final List<GraphRequest> getRequests()
	{
		return requests;
	}

	public final List<OnBatchCompletedCallback> getCallbacks()
	{
		return callbacks;
	}

	public final String getTag()
	{
		return tag;
	}

	public RequestBatch()
	{
		this.progressCount = 0;
		this.callbacks = new ArrayList<OnBatchCompletedCallback>();
		this.batchId = Integer.valueOf(RequestBatch.idCounter.incrementAndGet()).toString();
		this.requests = new ArrayList<GraphRequest>();
	}

	public RequestBatch(final Collection<GraphRequest> collection)
	{
		this.progressCount = 0;
		this.callbacks = new ArrayList<OnBatchCompletedCallback>();
		this.batchId = Integer.valueOf(RequestBatch.idCounter.incrementAndGet()).toString();
		// Copies the collection, so later changes to the caller's collection do not reach the
		// batch.
		this.requests = new ArrayList<GraphRequest>(collection);
	}

	public RequestBatch(final GraphRequest... array)
	{
		this.progressCount = 0;
		this.callbacks = new ArrayList<OnBatchCompletedCallback>();
		this.batchId = Integer.valueOf(RequestBatch.idCounter.incrementAndGet()).toString();
		// Copies the array, so later changes to it do not affect the batch.
		this.requests = new ArrayList<GraphRequest>(Arrays.asList(array));
	}

	public final List<GraphResponse> executeAndWait()
	{
		return this.executeAndWaitImpl();
	}

	public final Batch executeAsync()
	{
		return this.executeAsyncImpl();
	}

	/**
	 * Blocking path: returns what GraphRequest.executeBatchAndWait gives for this batch.
	 */
	List<GraphResponse> executeAndWaitImpl()
	{
		return GraphRequest.executeBatchAndWait(this);
	}

	Batch executeAsyncImpl()
	{
		return GraphRequest.executeBatchAsync(this);
	}

	/**
	 * Runs at class initialization, before any constructor can increment the counter.
	 */
	static
	{
		RequestBatch.idCounter = new AtomicInteger();
	}

	/**
	 * Extends the completion callback, so it is registered through addCallback like any other.
	 */
	public interface OnProgressCallback extends OnBatchCompletedCallback
	{
		void onProgress(RequestBatch p0, long p1, long p2);
	}

	public interface OnBatchCompletedCallback
	{
		void onBatchCompleted(RequestBatch p0);
	}
}
