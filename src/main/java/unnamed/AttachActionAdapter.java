/*
 * Feeds a list of attach actions into an AdapterView. Each row is inflated from one layout and
 * shows the action's text, built with the inflater's context. The row shows or hides an icon
 * depending on whether the action supplies a resource id, and may carry the action's tag on the
 * row view. The list passed in is held by reference, not copied, so callers must call
 * notifyDataSetChanged after changing it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tormail.mail.ru.R;

public class AttachActionAdapter<T extends ActionsDialogFragment.AttachAction> extends BaseAdapter{

    private final LayoutInflater inflater;
    private final List<T> items;

    public AttachActionAdapter(Context context, List<T> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so an item gets a new id whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a null convertView inflates a new row, and it is
        // inflated without a parent.
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.add_attach_action, null);
        }
        final TextView text = (TextView)convertView.findViewById(R.id.add_attach_action);
        final ImageView iconView = (ImageView)convertView.findViewById(R.id.add_attach_icon);
        final T item = items.get(position);
        text.setText(item.toString(getInflater().getContext()));
        // A resource id of 0 or less means no icon, and the icon is then GONE. The VISIBLE branch
        // is still needed because a recycled row may have had its icon hidden.
        if(item.getIconResId() > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(item.getIconResId());
        } else {
            iconView.setVisibility(View.GONE);
        }
        // A null tag leaves whatever tag the recycled view already had.
        if(item.getTag(getInflater().getContext()) != null) {
            convertView.setTag(item.getTag(getInflater().getContext()));
        }
        return convertView;
    }
}
