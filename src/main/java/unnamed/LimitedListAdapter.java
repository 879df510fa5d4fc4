/*
 * Wraps the service list and shows at most a computed number of rows, turning the last shown row
 * into an "other service" entry. Taps on any row report the tapped view's tag and the row position
 * to the wrapped adapter's callback.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;

public class LimitedListAdapter extends ServiceListAdapterWrapper
{

	private int limit;
	private final int maxCount;

	public LimitedListAdapter(ListAdapter adapter, int limit, int maxCount)
	{
		super(adapter);
		this.limit = limit;
		this.maxCount = maxCount;
	}

	@Override
	public int getCount()
	{
		// With wrapped count n: when limit is 0 or n is below limit, all n rows show. Otherwise
		// limit is used if it reaches maxCount, or else the smaller of n and maxCount. Example: n
		// 9, limit 4 and maxCount 6 give 6.
		return getWrappedAdapter().getCount() >= limit && limit != 0
		    ? limit >= maxCount ? limit : getWrappedAdapter().getCount() >= maxCount ? maxCount : getWrappedAdapter().getCount()
		    : getWrappedAdapter().getCount();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		View view = null;
		if (position == getCount() - 1) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_service_item, parent, false);
			((TextView) view).setText(R.string.otherServiceLabel);
			view.setTag(MailServiceResources.OTHER);
			view.setTag(R.id.serviceTag, parent.getContext().getString(R.string.serviceOther));
		} else {
			view = getWrappedAdapter().getView(position, convertView, parent);
		}
		view.setOnClickListener(new ItemClickListener(position));
		return view;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	class ItemClickListener implements View.OnClickListener
	{

		private final int position;

		public ItemClickListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			// The plain tag is read as the service, so every clickable row must carry a service as
			// its tag.
			final MailServiceResources service = (MailServiceResources) v.getTag();
			getListener().onResultReceived(service, getPosition());
		}

		private int getPosition()
		{
			return position;
		}
	}
}
