/*
 * Lists the mail filters of one account, with actions to add, open, edit and delete them. Filters
 * come from CommonDataManager. A non-empty cached list is shown at once; an empty one shows a
 * progress dialog while a LoadFiltersEvent fetches the filters. A ResourceObserver on the filters
 * table rebuilds the list from the cache on each change while the view exists, and each resume
 * sends a RefreshFiltersEvent. Deletion goes through DeleteFilterDialog, whose OK result reloads
 * the list and logs an analytics event.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFiltersEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class FiltersSettingsFragment extends AbstractAccessFragment {
    private ListView listView;
    private FiltersAdapter adapter;
    private CommonDataManager dataManager;
    private View emptyView;
    private Toolbar toolbar;
    private ProgressDialogWrapper loadingDialog;
    /**
     * Copied from the arguments in onCreate. Every intent, dialog and load request sent from this
     * screen passes it on.
     */
    private String accountName;

    /**
     * Watches the filters table content type. It is registered in onCreateView and unregistered in
     * onDestroyView, so list updates only arrive while the view exists.
     */
    private ResourceObserver observer = new FilterObserver("vnd.android.cursor.dir/vnd.tormail.mail.ru.content.filters_table");

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the adapter having tagged the edit button with its Filter.
            Filter filter = (Filter) v.getTag();
            Intent intent = new Intent(getString(R.string.action_edit_filter));
            intent.putExtra("filter_id", filter.getId());
            intent.putExtra("account_name", accountName);
            startActivity(intent);
        }
    };

    private View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Here the Filter is read from the row's filter_info child, while the edit and delete
            // listeners read the tag on the clicked view itself.
            View view = v.findViewById(R.id.filter_info);
            Filter filter = (Filter) view.getTag();
            openFilter(filter);
        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Filter filter = (Filter) v.getTag();
            // The dialog takes an array of ids; here it holds the single id of the tapped filter.
            DeleteFilterDialog dialog = DeleteFilterDialog.newInstance(accountName, new String[]{String.valueOf(filter.getId())});
            // Routes the dialog's result back to onRequestResult with RequestCode.DELETE_FILTER.
            dialog.setRequestTarget(FiltersSettingsFragment.this, RequestCode.DELETE_FILTER);
            // commitAllowingStateLoss lets the dialog be added even after the state has been
            // saved; in that case the dialog is not kept across recreation.
            getFragmentManager().beginTransaction().add(dialog, "DeleteFilterDialog").commitAllowingStateLoss();
        }
    };

    public static FiltersSettingsFragment newInstance(String accountName) {
        FiltersSettingsFragment fragment = new FiltersSettingsFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getArguments().getString("account_name");
        dataManager = CommonDataManager.from(getActivity());
        loadingDialog = new ProgressDialogWrapper(getActivity());
        loadingDialog.setMessage3(getActivity().getString(R.string.progress_load_filters));
        // Asks for a forced, expedited contacts sync each time this screen is created.
        syncContacts();
    }

    private void syncContacts() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        // Without a profile there is no login to build the account from, so no sync is requested.
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
            Bundle bundle = new Bundle();
            bundle.putBoolean("force", true);
            bundle.putBoolean("expedited", true);
            dataManager.requestSync(account, "tormail.mail.ru.contacts", bundle);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataManager.unregisterObserver(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filters_settings, null);
        toolbar = ((Toolbar) rootView.findViewById(R.id.toolbar));
        toolbar.setTitle(R.string.filters);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.toolbar_action_new_filter: {
                        Intent intent = new Intent(getString(R.string.action_add_filter));
                        intent.putExtra("account_name", accountName);
                        startActivity(intent);
                        return true;
                    }
                }

                return false;
            }
        });
        toolbar.inflateMenu(R.menu.filters);
        listView = (ListView) rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.empty);

        adapter = new FiltersAdapter(getActivity());
        adapter.setItemClickListener(infoListener);
        adapter.setEditClickListener(editListener);
        adapter.setDeleteClickListener(deleteListener);
        listView.setAdapter(adapter);
        // An empty cached list is treated as not yet loaded. The progress dialog stays up until
        // LoadFiltersEvent completes or the observer reports a change.
        List<Filter> filters = dataManager.getFilters(accountName);
        if (filters.size() == 0) {
            loadingDialog.show();
            loadFilters(accountName);
        } else {
            adapter.setFilters(filters);
            updateEmptyView();
        }
        // Registered after the first fill, so later table changes replace the list through
        // FilterObserver.onChanged.
        dataManager.registerObserver(observer);
        return rootView;
    }

    private void updateEmptyView() {
        // ListView then shows emptyView whenever the adapter has no items. This is called each
        // time filters are handed to the adapter.
        listView.setEmptyView(emptyView);
    }

    private void openFilter(Filter filter) {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("account_name", accountName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen asks for fresh filters for the account named in the
        // arguments.
        refreshFilters();
    }

    private void refreshFilters() {
        RefreshFiltersEvent event = new RefreshFiltersEvent(this);
        onAccessEvent(event);
    }


    private void loadFilters(String account) {
        LoadFiltersEvent event = new LoadFiltersEvent(this, account);
        onAccessEvent(event);
    }

    private void dismissLoading() {
        // Checks isShowing, so both the load completion and the observer can call this without
        // trouble.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onRequestResult(RequestCode request, int resultCode, Intent data) {
        // Any other request, or a dialog that was not confirmed, is ignored. The base method is
        // not called here.
        if (resultCode == Activity.RESULT_OK && request == RequestCode.DELETE_FILTER) {
            onFilterDeleted();
        }
    }

    @Analytics
    private void onFilterDeleted() {
        // Reloads the filters so the deleted one leaves the list.
        loadFilters(accountName);

        // When the fragment is not added, ctx becomes a DetachedContext and the analytics event is
        // not sent.
        final ContextWrapper ctx = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Logged as Settings_Filters_Action with the Action value Delete.
        data.put("Action", String.valueOf("Delete"));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("Settings_Filters_Action", data);
        }
    }

    /**
     * Asks the data manager to refresh the account's filters. The fragment and its account name
     * are looked up when the event runs, not when it is created.
     */
    static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = 8972854634705380026L;

        protected RefreshFiltersEvent(FiltersSettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // getFragmentOrThrow and getDataManagerOrThrow may throw the AccessibilityException
            // that access declares.
            Bundle arguments = getFragmentOrThrow().getArguments();
            String account = arguments.getString("account_name");
            getDataManagerOrThrow().refreshFilters(holder, account, this);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

    }

    /**
     * Fetches the account's filters and hands the result straight to the adapter on completion.
     */
    static class LoadFiltersEvent extends GetFiltersEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = -546199459996981090L;

        protected LoadFiltersEvent(FiltersSettingsFragment fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        public void onFiltersLoadingCompleted(@NonNull FiltersSettingsFragment fragment,
                                                 @NonNull List<Filter> filters) {
            // Writes the fragment's private adapter directly, which works because this class is
            // nested in it.
            fragment.adapter.setFilters(filters);
            fragment.updateEmptyView();
            fragment.dismissLoading();
        }
    }

    /**
     * An inner class, so it reads the fragment's adapter, dataManager and accountName.
     */
    class FilterObserver extends ResourceObserver {

        public FilterObserver(String... types) {
            super(types);
        }

        @Override
        public void onChanged() {
            // Re-reads the whole list from the data manager rather than applying only the change.
            adapter.setFilters(dataManager.getFilters(accountName));
            updateEmptyView();
            dismissLoading();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled the same way as a change: the list is rebuilt from the data
            // manager.
            onChanged();
        }
    }

}
