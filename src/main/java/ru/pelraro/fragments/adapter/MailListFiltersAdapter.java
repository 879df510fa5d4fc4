/*
 * Spinner adapter that lists the mail filters for a folder and tracks which one is selected. The
 * filter list is built once, in the constructor, from every Filter value, and WITH_ATTACHMENTS is
 * dropped when the mailbox does not support attachment search. Each row view is produced by the
 * Filter itself using the current folder. Changing the selection refreshes the views and logs an
 * analytics event, and the measure methods let a caller size the drop-down to its widest row.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

public class MailListFiltersAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private MailBoxFolder folder;
    private final ArrayList<Filter> filters;

    /**
     * Indexes into filters, not into Filter.values(); the two differ once WITH_ATTACHMENTS has
     * been dropped.
     */
    private int selectedIndex = 0;

    public MailListFiltersAdapter(Context context, MailBoxFolder folder) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.folder = folder;
        this.filters = loadFilters(context);
    }

    private ArrayList<Filter> loadFilters(Context context) {
        // Feature support is read only here, so a later change in support shows up only in a new
        // adapter.
        boolean hasAttachmentsSupport = Locator.from(context).locate(CommonDataManager.class).getMailboxContext()
                .isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH);
        ArrayList<Filter> list = new ArrayList<Filter>();
        for (Filter filter : Filter.values()) {
            if (filter == Filter.WITH_ATTACHMENTS) {
                if (!hasAttachmentsSupport) {
                    continue;
                }
            }
            list.add(filter);
        }
        return list;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    public Filter getFilter(int position) {
        return filters.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFilter(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they are stable only while the filter list stays the same,
        // which it does after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is built by its Filter with the current folder, so notifyDataSetChanged in
        // setFolder redraws the rows with the new folder.
        return filters.get(position).getView(context, inflater, parent, folder);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Filter filter = getFilter(position);
        // A row is drawn as selected when its filter equals the one at selectedIndex.
        boolean isSelected = filter.equals(getCurrentFilter());
        return filter.getDropDownView(inflater, isSelected, convertView, parent);
    }

    public void setSelectedIndex(int index) {
        // Setting the current index again neither refreshes the views nor logs an event.
        if (selectedIndex != index) {
            this.selectedIndex = index;
            notifySelectionChanged();
        }
    }

    @Analytics
    private void notifySelectionChanged() {
        // Views refresh before logging. The event records the newly selected filter's string form
        // under "Filter".
        notifyDataSetChanged();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("SelectFilter"));
        params.put("Filter", String.valueOf(getCurrentFilter()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
        }
    }

    public Context getContext() {
        return context;
    }

    @Keep
    public Filter getCurrentFilter() {
        // setSelectedIndex accepts any value, so callers must keep the index within getCount(), or
        // this lookup throws.
        return filters.get(selectedIndex);
    }

    public MailBoxFolder getFolder() {
        return folder;
    }

    public void setFolder(MailBoxFolder folder) {
        this.folder = folder;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Возвращает наибольшую ширину элементов выпадающего списка
     * (в обычном и выбранном состоянии)
     * @return ширина в пикселях
     */
    public int measureMaxWidth() {
        // Returns 0 for an empty list. Each call inflates two fresh views per filter.
        int width = 0;
        for (Filter filter : filters) {
            width = Math.max(width, measureWidth(filter, false));
            width = Math.max(width, measureWidth(filter, true));
        }
        return width;
    }

    /**
     * Измеряет ширину элемента выпадающего списка для фильтра
     * @param filter Filter
     * @param isSelected boolean
     * @return ширина в пикселях
     */
    public int measureWidth(Filter filter, boolean isSelected) {
        // Builds a new view with no parent and no recycled view, so layout params have to be set
        // by hand. An UNSPECIFIED spec in both directions lets the view take its natural width.
        View view = filter.getDropDownView(inflater, isSelected, null, null);
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.measure(measureSpec, measureSpec);
        return view.getMeasuredWidth();
    }
}
