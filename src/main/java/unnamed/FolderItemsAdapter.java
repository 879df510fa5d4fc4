/*
 * Fills a list of menu rows from a fixed list of menu items, each row with a left icon, a title
 * and an optional trailing icon. Rows reuse convertView when the list passes one back.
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

public class FolderItemsAdapter extends BaseAdapter {
    private final Context context;
    private List<SectionedMenuAdapter.MenuItem2> items;
    private final LayoutInflater inflater;

    public FolderItemsAdapter(Context context, List<SectionedMenuAdapter.MenuItem2> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_item, null);
        }
        ImageView leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
        leftIcon.setImageResource(getItemAt(position).iconRes);

        int endDrawableRes = getItemAt(position).endIconRes;
        TextView title = (TextView) convertView.findViewById(R.id.text);
        title.setText(getItemAt(position).title);
        // An endIconRes of 0 places no trailing drawable; 0 is the default from the three-argument
        // MenuItem2 constructor.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, endDrawableRes, 0);
        return convertView;
    }

    @Override
    public int getCount() {
        // items must be non-null; the count is its size.
        return items.size();
    }

    public SectionedMenuAdapter.MenuItem2 getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
}
