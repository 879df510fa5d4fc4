/*
 * Builds the suggestion adapter for a recipient field. When the contacts permission still needs
 * asking, it chains a local permission row ahead of the server-side address-book suggestions. The
 * static create and createAdapter pair chooses between this chained adapter and a plain
 * address-book adapter. In the chained form, filtering runs the address-book filter and adds the
 * local row count to the total. On publish it feeds the typed text to the local adapter, then
 * hands the original results back to the address-book side.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.Permission;

public class ContactsAutoCompleteAdapter extends CompositeAdapter2 implements SuggestionAdapter {

    private final AddressbookAutoCompleteAdapter addressbookAdapter;//контакты, добавляемые с серверной базы
    private final ContactsPermissionAdapter2 localAdapter;
    private final ShowCounter showCounter;//счетчик показа списка контактов

    /**
     * Private, so instances come only from createAdapter. The section order fixes the layout: the
     * local permission row first, then the address-book rows.
     */
    private ContactsAutoCompleteAdapter(Activity context, ShowCounter showCounter, String permissionText) {
        super(context);
        addressbookAdapter = new AddressbookAutoCompleteAdapter(context);
        localAdapter = new ContactsPermissionAdapter2(permissionText);
        this.showCounter = showCounter;
        addSection(new Section(localAdapter));
        addSection(new Section(addressbookAdapter));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records a show the first time row 0 is drawn; once the counter reports the show, later
        // draws skip it.
        if (position == 0 && !showCounter.isShownReported()) {
            showCounter.recordShow();
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getHeaderView(String sectionId, int position, View convertView, ViewGroup parent) {
        // Returning null means the sections get no header rows.
        return null;
    }

    @Override
    public void setPermissionText(String permissionText) {
        // Only the address-book side receives the text here; the local adapter gets the typed text
        // in publishResults.
        addressbookAdapter.setPermissionText(permissionText);
    }

    @Override
    public void setFilterText(String filterText) {
        addressbookAdapter.setFilterText(filterText);
    }

    @Override
    public Filter getFilter() {
        return new ContactsFilter(addressbookAdapter.getSuggestionFilter());
    }

    /**
     * The chained adapter needs both conditions: the counter allows another show and the checker
     * says to request the permission. Otherwise the plain address-book adapter is returned, with
     * no permission row.
     */
    static SuggestionAdapter createAdapter(Activity context, ShowCounter showCounter,
                                           String permissionText, PermissionChecker permissionChecker) {
        //Если нужно показать запрос разрешения, то сцепляем адаптеры
        //Если нет, то используем только адаптер с серверной базы
        return showCounter.shouldShow() && permissionChecker.shouldRequestPermission(context) ?
                new ContactsAutoCompleteAdapter(context, showCounter, permissionText) :
                new AddressbookAutoCompleteAdapter(context);
    }

    public static SuggestionAdapter create(@NotNull Activity context, ShowCounter showCounter, String permissionText) {
        return createAdapter(context, showCounter, permissionText,
                        new PermissionChecker(context.getApplicationContext(), Permission.READ_CONTACTS));
    }

    class ContactsFilter extends Filter {

        private final AddressbookAutoCompleteAdapter.SuggestionFilter delegate;

        private ContactsFilter(AddressbookAutoCompleteAdapter.SuggestionFilter delegate) {
            this.delegate = delegate;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Example: the delegate finds 4 matches and the local adapter has 1 row, so the
            // combined count is 5, while values still carries the delegate's own results.
            return new CombinedFilterResults(delegate.performFiltering(constraint),
                    localAdapter.getCount());
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint becomes an empty string.
            localAdapter.setPermissionText(constraint == null ? "" : constraint.toString());
            //Передаем делегату его исходные результаты
            CombinedFilterResults combinedResults = (CombinedFilterResults)results;
            delegate.publishResults(constraint, combinedResults.getDelegateResults());

        }

        class CombinedFilterResults extends FilterResults {

            private CombinedFilterResults(FilterResults filterResults, int localCount) {
                count = filterResults.count + localCount;
                values = filterResults;
            }

            public FilterResults getDelegateResults() {
                return (FilterResults) values;
            }
        }
    }

}
