/*
 * Flattens an ordered list of sections, each wrapping its own Adapter, into one list with an
 * optional header row before each non-empty section. The row-counting methods all walk the
 * sections the same way: skip empty sections, treat position 0 as the header when the section has
 * one, and otherwise subtract the section's row count until the position falls inside a section.
 * Subclasses build header rows in getHeaderView. A registered observer is forwarded to every
 * section adapter, including ones added later.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** Composite adapter that support optional sections with or without title.
 */
public abstract class CompositeAdapter2 extends BaseAdapter {

    /**
     * Type 0 is reserved for header rows; section item types are shifted so they start at 1.
     */
    private static int headerViewType = 0;
    /**
     * When true, all sections share one type range taken from the first section; when false each
     * section gets its own consecutive range.
     */
    private boolean sharedViewTypes;
    protected List<Section> sections = new ArrayList<Section>();
    /**
     * Last registered observer, kept so addSection can attach it to sections added afterwards.
     */
    private DataSetObserver observer;
    private Context context;

    public CompositeAdapter2(Context context, boolean sharedViewTypes) {
        this.context = context;
        this.sharedViewTypes = sharedViewTypes;
    }

    public Context getContext() {
        return context;
    }

    /** Public constructor.
     * Sections are added with addSection.
     */
    public CompositeAdapter2(Context context){
        this(context, false);
    }

    /** Add adapter's section.
     * @param section of adapter sub-adapter and it's title
     */
    public void addSection(Section section){
        sections.add(section);
        if (observer != null) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;  // HEADER_TYPE
        if (sharedViewTypes) {
            // at least one of the sections should return all view types that it contains
            if (sections.size() > 0) {
                count += sections.get(0).adapter.getViewTypeCount();
            }
        } else {
            // Separate ranges give one header type plus the sum, e.g. sections with 1, 2 and 1
            // types give 5.
            for (Section section : sections) {
                count += section.adapter.getViewTypeCount();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example, not shared: sections A (2 items, header, 1 type), B (empty, 2 types) and C (3
        // items, no header, 1 type). Position 4 passes A's 3 rows (base becomes 2), skips B (base
        // becomes 4) and lands on C item 1, returning 4 plus its inner type 0.
        int type = headerViewType + 1;
        for (Section section :  sections) {
            int size = section.adapter.getCount();
            if (size == 0) {
                // Empty sections show no rows but still use up their type range, so later sections
                // keep stable type numbers.
                type += !sharedViewTypes ? section.adapter.getViewTypeCount() : 0;
                continue;
            }
            if (position == 0 && section.hasHeader) return headerViewType;  // section header
            if (section.hasHeader) size++;
            if (position < size) {
                int positionInSection = section.hasHeader ? position-1 : position;
                return type + section.adapter.getItemViewType(positionInSection);
            }
            position -= size;
            type += !sharedViewTypes ? section.adapter.getViewTypeCount() : 0;
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report as disabled; any other position, including one past the end, is
        // enabled.
        return getItemViewType(position) != headerViewType;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when rows shift.
        return position;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            int size = section.adapter.getCount();
            if (size == 0) continue;
            if (section.hasHeader) size++;
            total += size;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            int size = section.adapter.getCount();
            if (size == 0) continue;
            // For a header row the Section object itself is returned as the item.
            if (position == 0 && section.hasHeader) return section;  // section header
            if (section.hasHeader) size++;
            if (position < size) {
                int positionInSection = section.hasHeader ? position-1 : position;
                return section.adapter.getItem(positionInSection);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Only one observer is remembered; a second registration replaces it for sections added
        // later.
        this.observer = observer;
        for (Section section : sections) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        this.observer = null;
        for (Section section : sections) {
            section.adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Index of the section among all sections, counting empty ones, passed to getHeaderView.
        int i = 0;
        for (Section section :  sections) {
            int size = section.adapter.getCount();
            if (size == 0) {
                i++;
                continue;
            }
            if (position == 0 && section.hasHeader) {
                return getHeaderView(section.title, i, convertView, parent);
            }
            if (section.hasHeader) size++;
            if (position < size) {
                int positionInSection = section.hasHeader ? position-1 : position;
                return section.adapter.getView(positionInSection, convertView, parent);
            }
            position -= size;
            i++;
        }
        return null;
    }

    /**
     * Receives the section title and that section's index among all sections, including empty
     * ones.
     */
    abstract public View getHeaderView(String caption, int position, View convertView, ViewGroup parent);

    public static class Section {

        private final String title;
        protected final Adapter adapter;
        private final boolean hasHeader;

        /**
         * A header row is drawn only when hasHeader is true and the adapter has at least one item.
         */
        public Section(String title, Adapter adapter, boolean hasHeader){
            this.title = title;
            this.adapter = adapter;
            this.hasHeader = hasHeader;
        }

        public Section(String caption, Adapter adapter){
            this(caption, adapter, true);
        }

        /**
         * Untitled sections get an empty title and no header row.
         */
        public Section(Adapter adapter) {
            this("", adapter, false);
        }

    }

}
