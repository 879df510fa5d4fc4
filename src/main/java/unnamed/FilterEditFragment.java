/*
 * Shows one mail filter read-only: its sender conditions, its destination folder and its
 * mark-as-read flag. The filter is fetched through a GetFilterEvent keyed by the filter id and
 * account name from the fragment arguments. onQueryComplete receives the filter, keeps it in a
 * field and fills the views. The toolbar edit action opens an editor for that filter, and an OK
 * result from the editor carries a filter id that starts another fetch. The fetched filter is
 * written to the saved state, so recreation shows it without fetching again.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class FilterEditFragment extends AbstractAccessFragment implements GetFilterEvent.OnCompleteListener {
    private CompoundLetterView fromView;
    private TextView folderView;
    private CheckBox markAsReadBox;
    /**
     * Last fetched filter, written to the saved state and read back in loadFilter. It stays null
     * until a fetch completes or a saved copy is restored.
     */
    private Filter filter;

    /**
     * Reads the same two extras that newInstance stores, so an intent carrying filter_id and
     * account_name maps straight onto the fragment arguments.
     */
    public static FilterEditFragment fromIntent(Intent intent) {
        String filterId = intent.getStringExtra("filter_id");
        String accountName = intent.getStringExtra("account_name");
        return newInstance(filterId, accountName);
    }

    public static FilterEditFragment newInstance(String filterId, String accountName) {
        FilterEditFragment fragment = new FilterEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter_id", filterId);
        bundle.putString("account_name", accountName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filter, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.filter_view);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.toolbar_action_filter_edit:
                        // Read at click time rather than at creation, because onQueryComplete may
                        // have replaced filter_id with the id of the filter returned by the last
                        // fetch.
                        String filterId = getArguments().getString("filter_id");
                        String accountName = getArguments().getString("account_name");
                        Intent intent = new Intent(getString(R.string.action_edit_filter));
                        intent.putExtra("filter_id", filterId);
                        intent.putExtra("account_name", accountName);
                        // The editor's answer comes back in onRequestResult under
                        // RequestCode.UPDATE_FILTER.
                        startActivityForRequest(intent, RequestCode.UPDATE_FILTER);
                        return true;
                }

                return false;
            }
        });

        fromView = (CompoundLetterView) rootView.findViewById(R.id.from);
        // The sender field only displays addresses here, so its users icon is hidden and
        // autocomplete is switched off.
        fromView.findViewById(R.id.users_icon).setVisibility(View.INVISIBLE);
        fromView.setAutoCompleteAdapter(null);
        folderView = (TextView) rootView.findViewById(R.id.folder);
        markAsReadBox = (CheckBox) rootView.findViewById(R.id.mark_as_read);
        // Runs after the views are bound, because showFilter writes into them directly when a
        // saved filter is restored.
        loadFilter(savedInstanceState);
        return rootView;
    }

    @Override
    public void onRequestResult(RequestCode request, int resultCode, Intent data) {
        super.onRequestResult(request, resultCode, data);
        // Only a confirmed edit that returns data triggers a refetch; a cancelled edit leaves the
        // shown filter as it was.
        if (resultCode == Activity.RESULT_OK && request == RequestCode.UPDATE_FILTER && data != null) {
            String updatedId = data.getStringExtra("updated_filter_id");
            String accountName = getArguments().getString("account_name");
            // The key uses the id the editor returned under updated_filter_id, paired with the
            // unchanged account name.
            FilterKey filterKey = new FilterKey<>(updatedId, accountName);
            onAccessEvent(new GetFilterEvent(this, filterKey));
        }
    }

    private void loadFilter(Bundle savedInstanceState) {
        // A fresh start fetches the filter. A recreation reuses the saved filter and shows it only
        // when one was saved.
        if (savedInstanceState == null) {
            String filterId = getArguments().getString("filter_id");
            String accountName = getArguments().getString("account_name");
            FilterKey filterKey = new FilterKey<>(filterId, accountName);
            onAccessEvent(new GetFilterEvent(this, filterKey));
        } else {
            filter = (Filter) savedInstanceState.getSerializable("state_filter");
            if (filter != null) {
                showFilter(filter);
            }
        }
    }

    private void showFilter(Filter filter) {
        // Cleared first, so a refetch after editing replaces the senders instead of appending to
        // them.
        fromView.clearRecipients();
        for (FilterCondition fc : filter.getFrom()) {
            // Only conditions that report isFrom become recipient chips; other entries returned by
            // getFrom are skipped.
            if (fc.isFrom()) {
                fromView.addRecipient(new ConditionItem(fc.getValue()));
            }
        }
        // Disabled so the shown senders cannot be changed here; changes go through the toolbar
        // edit action.
        fromView.setEnabled(false);
        folderView.setText(filter.getDestFolderName(getActivity()));
        markAsReadBox.setChecked(filter.isRead());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_filter", filter);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        // Storing the returned id keeps the edit action and later recreations pointed at the
        // filter that was fetched last.
        getArguments().putString("filter_id", filter.getId());
        showFilter(filter);
    }
}
