package unnamed;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * This wrapper is redirecting all calls to the wrapped adapter.
 * <br>
 * If you derive from this wrapper you can customize the returned
 * items and views. To override all views please override <code>getView(int, View, ViewGroup)</code>.
 *
 *
 */
public class ListAdapterWrapper extends BaseAdapter
{

	private ListAdapter adapter = null;

	public ListAdapterWrapper(ListAdapter adapter)
	{
		super();
		this.adapter = adapter;
		// The adapter must be non-null. The observer is never unregistered, so the wrapped adapter
		// keeps a reference to this wrapper.
		this.adapter.registerDataSetObserver(createObserver());
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * assigned.
	 */
	protected DataSetObserver createObserver()
	{
		return new WrapperObserver();
	}

	@Override
	public Object getItem(int position)
	{
		return adapter.getItem(position);
	}

	@Override
	public int getCount()
	{
		return adapter.getCount();
	}

	@Override
	public long getItemId(int position)
	{
		return adapter.getItemId(position);
	}

	@Override
	public int getViewTypeCount()
	{
		return adapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return adapter.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position)
	{
		return adapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return adapter.getView(position, convertView, parent);
	}

	protected ListAdapter getWrappedAdapter()
	{
		return adapter;
	}

	public class WrapperObserver extends DataSetObserver
	{

		public WrapperObserver()
		{
			super();
		}

		/**
		 * Called when the wrapped adapter's data set has changed.
		 */
		@Override
		public void onChanged()
		{
			// Re-broadcasts the wrapped adapter's change to this wrapper's observers.
			notifyDataSetChanged();
		}

		/**
		 * Called when the wrapped adapter's data has become invalid.
		 */
		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	}
}
