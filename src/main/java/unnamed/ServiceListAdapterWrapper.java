/*
 * Gives wrappers access to the callback of a wrapped ServiceListAdapter; any other adapter type
 * fails the cast in the constructor.
 */
package unnamed;

import android.widget.ListAdapter;

class ServiceListAdapterWrapper extends ListAdapterWrapper
{

	private final ServiceListAdapter adapter;

	public ServiceListAdapterWrapper(ListAdapter adapter)
	{
		super(adapter);
		this.adapter = (ServiceListAdapter) adapter;
	}

	ResourcesCallback getListener()
	{
		return adapter.getListener();
	}
}
