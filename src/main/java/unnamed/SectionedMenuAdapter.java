/*
 * A sectioned menu whose sections are added in constructor order. Each header row shows the
 * section id as its text. Menu entries are MenuItem2 values that carry an action, icons and a
 * title.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tormail.mail.ru.R;

public class SectionedMenuAdapter extends CompositeAdapter2 {
    public SectionedMenuAdapter(Context context, Section... section) {
        super(context);
        for (Section s : section) {
            addSection(s);
        }
    }

    @Override
    public View getHeaderView(String sectionId, int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given; otherwise inflates the section row.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            convertView = li.inflate(R.layout.folder_list_section_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(sectionId);
        return convertView;
    }

    public static class MenuItem2 {
        /**
         * Public so callers can run it when the item is picked; nothing here invokes it.
         */
        public final Runnable action;
        final int iconRes;
        final String title;
        final int endIconRes;

        public MenuItem2(Runnable action, int iconRes, String title) {
            // No trailing icon: endIconRes is 0.
            this(action, iconRes, title, 0);
        }

        public MenuItem2(Runnable action, int iconRes, String title, int endIconRes) {
            this.action = action;
            this.iconRes = iconRes;
            this.title = title;
            this.endIconRes = endIconRes;
        }

        public String getTitle() {
            return this.title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
