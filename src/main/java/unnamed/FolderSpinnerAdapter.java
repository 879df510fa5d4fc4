/*
 * Adapts a list of folder path strings for a spinner. The closed spinner shows the path at the
 * chosen position. The dropdown shows every path indented by its position, with the last entry
 * highlighted as the current one. Both view kinds reuse recycled views through holder objects kept
 * in the view tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FolderListAdapter")
public class FolderSpinnerAdapter  extends ArrayAdapter<String>  implements SpinnerAdapter {
    private static final Log log = Log.getLog(FolderSpinnerAdapter.class);

    private final List<String> folders;
    private final int itemLayoutRes;
    private final int dropDownLayoutRes;

    public FolderSpinnerAdapter(
            Context context, int resource, List<String> objects,
            int dropDownViewLayoutRes) {
        super(context, resource, objects);
        folders = objects;

        itemLayoutRes = resource;
        dropDownLayoutRes = dropDownViewLayoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        // Inflates only when no recycled view is passed in, and caches the child views in the tag
        // so later calls skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayoutRes, null);
            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(AppResources.id.spinner_item_icon);
            holder.label = (TextView) convertView.findViewById(AppResources.id.spinner_item_label);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        String path = folders.get(position);

        if (path != null) {
            holder.label.setText(path);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching lets the dropdown root's layout
            // parameters apply.
            convertView = inflater.inflate(dropDownLayoutRes, parent, false);
            holder = new DropDownViewHolder();
            holder.icon = (ImageView) convertView.findViewById(AppResources.id.dropdown_item_icon);
            holder.label = (HighlightedTextView) convertView.findViewById(AppResources.id.dropdown_item_label);
            convertView.setTag(holder);
        } else {
            holder = (DropDownViewHolder) convertView.getTag();
        }

        bindDropDownItem(holder, position);

        // Left padding grows one step per position. With an 8 px step, position 0 starts at 8 px
        // and position 2 at 24 px, while the other sides keep a single step.
        int pad = getContext().getResources().getDimensionPixelSize(AppResources.dimen.dropdown_item_padding);
        convertView.setPadding((position + 1) * pad, pad, pad, pad);

        return convertView;
    }

    private void bindDropDownItem(DropDownViewHolder holder, int position) {
        String path = folders.get(position);
        if (path != null) {
            boolean selected;
            // The last path in the list counts as the current folder. It is highlighted, its icon
            // is marked selected and it gets the selected text color. All other rows get the
            // normal color, which also resets recycled views.
            if(position == folders.size() -1) {
                selected = true;
            } else {
                selected = false;
            }
            holder.label.setText(path);
            holder.label.setHighlighted(selected);
            holder.icon.setSelected(selected);
            if(selected) {
                holder.label.setTextColor(getContext().getResources().getColor(AppResources.color.dropdown_selected_text));
            } else {
                holder.label.setTextColor(getContext().getResources().getColor(AppResources.color.dropdown_text));
            }
        }
    }

    static class ItemViewHolder {
        ImageView icon;
        TextView label;
    }

    static class DropDownViewHolder {
        ImageView icon;
        HighlightedTextView label;
    }
}
