/*
 * Lists message suggestions as single text rows showing each ShareTarget's title. setSuggestions
 * does not notify; SearchSuggestAdapter calls notifyDataSetChanged after setting the list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tormail.mail.ru.R;

public class SuggestMessagesAdapter extends BaseAdapter {

    private Context context;
    private List<ShareTarget> suggestions;

    public SuggestMessagesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty, so no rows are requested.
        return suggestions != null ? suggestions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return suggestions != null ? suggestions.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the list without a null check, relying on getCount having reported at least one
        // row.
        String suggestion = suggestions.get(position).getTitle();
        SuggestViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, then cached with its text view in a holder stored as the
            // tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.search_suggest_message, null);
            holder = new SuggestViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.suggestion);
            convertView.setTag(holder);
        } else {
            holder = (SuggestViewHolder) convertView.getTag();
        }
        if (suggestion != null) {
            holder.textView.setText(suggestion);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not stable across list changes.
        return position;
    }

    public void setSuggestions(List<ShareTarget> suggestions) {
        this.suggestions = suggestions;
    }

    static class SuggestViewHolder {
        TextView textView;

        private SuggestViewHolder() {
        }
    }

}
