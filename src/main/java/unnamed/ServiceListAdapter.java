/*
 * Lists mail services as logo rows followed by one extra position for the "other" service, and
 * holds a callback that wrapping adapters use to report choices. Each logo row carries its service
 * as the plain tag and a name string under R.id.serviceTag.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;

public class ServiceListAdapter extends BaseAdapter
{

	private final List<MailServiceResources> resources;
	private final ResourcesCallback listener;

	public ServiceListAdapter(List<MailServiceResources> resources, ResourcesCallback listener)
	{
		this.resources = resources;
		this.listener = listener;
	}

	@Override
	public int getCount()
	{
		// The extra position is index resources.size(), which getServiceAt maps to OTHER.
		return resources.size() + 1; // add support for "other-service"
	}

	public MailServiceResources getServiceAt(int position)
	{
		return position == resources.size() ? MailServiceResources.OTHER : resources.get(position);
	}

	@Override
	public Object getItem(int position)
	{
		return getServiceAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// No logo view is built for the extra position; whatever convertView was passed is
		// returned as is.
		if (position == resources.size()) {
			return convertView;
		}
		// A new view is inflated on every call, so convertView is not reused for logo rows. Only
		// position 0 gets the first-row background.
		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_logo_item, parent, false);
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.first_service_background);
		}
		((ImageView) convertView).setImageResource(resources.get(position).getLogoResourceId());
		convertView.setTag(resources.get(position));
		setServiceTag(resources.get(position), convertView);
		return convertView;
	}

	ResourcesCallback getListener()
	{
		return listener;
	}

	private void setServiceTag(MailServiceResources service, View convertView)
	{
		// A second tag, keyed by R.id.serviceTag, holds the service's name string.
		switch (service) {
			case MAILRU:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceMailru));
				break;
			case MYCOM:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceMycom));
				break;
			case GOOGLE:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceGoogle));
				break;
			case OUTLOOK:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceOutlook));
				break;
			case HOTMAIL:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceHotmail));
				break;
			case YAHOO:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceYahoo));
				break;
			case YANDEX:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceYandex));
				break;
			case EXCHANGE:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceExchange));
				break;
			case OTHER:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceOther));
				break;
			// Any service constant not listed above gets the default name string.
			default:
				convertView.setTag(R.id.serviceTag, convertView.getContext().getString(R.string.serviceDefault));
				break;
		}
	}
}
