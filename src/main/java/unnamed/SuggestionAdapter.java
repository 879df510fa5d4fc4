/*
 * Filterable list adapter that also accepts a help text for the permission row and a filter text,
 * and can be told its data changed.
 */
package unnamed;

import android.widget.Filterable;
import android.widget.ListAdapter;

public interface SuggestionAdapter extends Filterable, ListAdapter {
    void setPermissionText(String helpText);
    void setFilterText(String text);
    void notifyDataSetChanged();
}
