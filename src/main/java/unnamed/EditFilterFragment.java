/*
 * Edits an existing mail filter by reusing the new-filter screen. When created without saved state
 * it requests the filter by id and account, and onQueryComplete stores it and fills the sender
 * list, mark-as-read box and destination folder; across recreation the filter is kept in the saved
 * bundle instead. saveFilter compares the form with the loaded filter and either opens a progress
 * dialog that submits the edit and reports back through onRequestResult, or finishes the activity
 * when nothing changed, then logs an analytics event.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class EditFilterFragment extends NewFilterFragment implements GetFilterEvent.OnCompleteListener {

    private Filter filter;

    /**
     * Only conditions flagged as sender conditions become recipient entries; other conditions are
     * skipped.
     */
    private void applyFromConditions(Filter filter) {
        for (FilterCondition condition : filter.getFrom()) {
            if (condition.isFrom()) {
                getFromView().addRecipient(new ConditionItem(condition.getValue()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filter", filter);
    }

    /**
     * A null bundle skips both the parent restore and the filter restore.
     */
    @Override
    public void restoreState(Bundle state) {
        if (state != null) {
            super.restoreState(state);
            restoreFilter(state);
        }
    }

    private void restoreFilter(Bundle state) {
        filter = (Filter) state.getSerializable("filter");
    }

    /**
     * The id and account travel as arguments and are read again in onCreateView and saveFilter.
     */
    public static Fragment newInstance(String filterId, String account) {
        Fragment filterFragment = new EditFilterFragment();
        Bundle args = new Bundle();
        args.putString("filter_id", filterId);
        args.putString("account_name", account);
        filterFragment.setArguments(args);
        return filterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // With saved state the filter comes back from the bundle, so it is not requested again.
        if (savedInstanceState == null) {
            String filterId = getArguments().getString("filter_id");
            String accountName = getArguments().getString("account_name");
            FilterKey key = new FilterKey<>(filterId, accountName);
            onAccessEvent(new GetFilterEvent(this, key));
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the menu with the edit-filter menu; the superclass is not asked to add items.
        inflater.inflate(R.menu.filter_edit, menu);
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_filter;
    }

    @Override
    @Analytics
    public void saveFilter() {
        // Requires filter to be loaded, either by onQueryComplete or from saved state, since
        // hasChanges reads it.
        FilterParameters parameters = buildFilterParameters();
        if (hasChanges(parameters)) {
            BaseDialogFragment2 progressDialog = DialogFactory.createEditFilterDialog(getArguments().getString("account_name"), parameters, getArguments().getString("filter_id"));
            // The dialog reports to this fragment under FILTER_ADDED_SUCCESS, which
            // onRequestResult turns into the activity's result.
            progressDialog.setResultReceiver(this, RequestCode.FILTER_ADDED_SUCCESS);
            progressDialog.show(getFragmentManager(), "progress_dialog");
        } else {
            getActivity().finish();
        }
        // Outside an attached fragment a DetachedContext is used, and the check below then skips
        // logging.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Edit"));
        params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Settings_Filters_Action", params);
        }
    }

    /**
     * A differing folder id or read flag, a checked apply-to-inbox option, or a different sender
     * list counts as a change; a checked apply-to-inbox option always resubmits.
     */
    private boolean hasChanges(FilterParameters parameters) {
        return filter.getDestFolder() != parameters.getMoveFolderId()
                || filter.isRead() != parameters.isMarkAsRead()
                || isApplyToInbox()
                || !hasSameSenders(filter, parameters.getFroms());
    }

    private static boolean hasSameSenders(Filter filter, List<String> conditions) {
        List<String> filterConditions = new ArrayList<>();
        Iterable<FilterCondition> sourceConditions = filter.getFrom();
        for (FilterCondition condition : sourceConditions) {
            if (condition.isFrom()) {
                filterConditions.add(condition.getValue());
            }
        }
        // List equality is order-sensitive: senders a, b in the filter against b, a in the form
        // count as different.
        return filterConditions.equals(conditions);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a successful result carrying data becomes the activity's OK result; the parent
        // still receives every result.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.FILTER_ADDED_SUCCESS && data != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        applyFromConditions(filter);
        getMarkAsReadBox().setChecked(filter.isRead());
        getFolderView().setText(filter.getDestFolderName(getActivity()));
        setFolderId(filter.getDestFolder());
        // The menu is refreshed once the filter's values are in place.
        refreshMenu();
    }
}
