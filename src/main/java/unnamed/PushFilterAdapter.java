/*
 * Shows push filters as rows with a title and a checkbox, and toggles a filter when its row is
 * tapped. The adapter keeps its own copy of the list, which updateFilters replaces as a whole. A
 * tap asks PushFilterEditor to flip the filter's state and then redraws the list. Taps do nothing
 * while offline or while enabled is false.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterItem;

import tormail.mail.ru.R;

public class PushFilterAdapter extends BaseAdapter {

	private final List<PushFilterItem> filters;
	private final View.OnClickListener itemClickListener;
	private final LayoutInflater inflater;
	private PushFilterEditor filterEditor;

	/**
	 * Read both when rows are bound and when taps are handled, so a row shows as disabled and
	 * ignores clicks at the same time.
	 */
	private boolean enabled = true;

	public PushFilterAdapter(Context context, @NotNull List<PushFilterItem> filters) {
		inflater = LayoutInflater.from(context);
		// Because the list is copied, later changes to the caller's list are not seen until
		// updateFilters is called.
		this.filters = new ArrayList<PushFilterItem>(filters);
		itemClickListener = new ItemClickListener();
		filterEditor = CommonDataManager.from(getInflater().getContext()).getPushFilterEditor();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PushFilter filter = filters.get(position);
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.push_filter_item, null);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

			// The listener and holder are attached only when a row is inflated. Recycled rows keep
			// them, and only the holder's contents change below.
			convertView.setOnClickListener(itemClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(filter.getTitle());
		// Refreshed on every bind, so a tap on a recycled row acts on the filter now shown there,
		// not the one it first displayed.
		holder.filter = filter;
		holder.checkBox.setChecked(filter.getState());

		updateEnabledState(convertView);

		return convertView;
	}

	private void updateEnabledState(View convertView) {
		convertView.setEnabled(enabled);
	}

	public void updateFilters(List<PushFilterItem> filters) {
		this.filters.clear();
		this.filters.addAll(filters);
		notifyDataSetChanged();
	}

	private LayoutInflater getInflater() {
		return inflater;
	}

	class ItemClickListener implements View.OnClickListener {

		private ItemClickListener() {
		}

		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isNetworkAvailable(getInflater().getContext()) || !enabled) {
				return;
			}
			final PushFilter filter = ((ViewHolder) v.getTag()).filter;
			// Marks the filter with the opposite of its current state. The redraw then rebinds
			// each checkbox from getState.
			filterEditor.mark(filter, !filter.getState());
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		TextView title;
		CheckBox checkBox;
		PushFilter filter;

		private ViewHolder() {
		}
	}
}
