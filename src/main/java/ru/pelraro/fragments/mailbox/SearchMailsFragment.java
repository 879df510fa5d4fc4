/*
 * Shows search results as a message list: newInstance puts the search and its type in the
 * arguments, and createMessagesController builds a SearchController from getSearch().
 * loadFolderData asks the headers accessor to refresh. When a refresh finishes,
 * SearchRefreshCallback restores the saved selection. search() swaps the stored query and then
 * rebuilds the controller and reloads, in that order, so the new controller reads the new query.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.SearchController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.MarkNotSpamActions;

/**
 * The results of a mail search, loaded page by page from the server (or the local store, for
 * IMAP) as the list scrolls. A new query replaces the results.
 */
@LogConfig(logLevel = Level.D, logTag = "SearchMailsFragment")
public class SearchMailsFragment extends BaseAdvertisingFragment {

    /**
     * The arguments keys; the search is stored as a Parcelable and the type as its string name.
     */
    private static final String ARG_SEARCH = "extra_search";
    private static final String ARG_SEARCH_TYPE = "extra_search_type";

    /**
     * What the query was started from: text typed in the search field, or a sender.
     */
    public enum SearchType {
        TEXT,
        FROM;

        /**
         * Matches by the constant's string form, and anything unknown or null falls back to TEXT.
         * For example, "FROM" gives FROM, while null or "from" gives TEXT.
         */
        public static SearchType from(String name) {
            for (SearchType type : values()) {
                if (type.toString().equals(name)) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    public static SearchMailsFragment newInstance(MailboxSearch search, SearchType type) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_SEARCH, search);
        // Stored as a string, which SearchType.from reads back in getSearchType.
        args.putString(ARG_SEARCH_TYPE, type.toString());
        SearchMailsFragment fragment = new SearchMailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public MailboxSearch getSearch() {
        return getArguments().getParcelable(ARG_SEARCH);
    }

    public SearchType getSearchType() {
        return SearchType.from(getArguments().getString(ARG_SEARCH_TYPE));
    }

    /**
     * Runs a new query in place of the current one.
     */
    public void search(MailboxSearch search) {
        // The query is written into the arguments first, because reloadController builds a new
        // SearchController from getSearch().
        getArguments().putParcelable(ARG_SEARCH, search);
        // With no view yet, nothing reloads now; the stored query is picked up when the controller
        // is first created.
        if (getView() != null) {
            reloadController();
            loadFolderData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up pull to refresh after the base view setup.
        setupRefresh();
    }

    @Override
    public BaseMessagesController<?, ?> createMessagesController() {
        // This fragment serves as two of the controller's collaborators. The refresh callback
        // restores selection after each headers refresh.
        SearchController controller = new SearchController(this, getRefreshLayout(), new SearchRefreshCallback(), this,
                getSearch(), new MarkNotSpamActions(this));
        // Item actions and selection changes in the list are routed back to this fragment.
        controller.getMailsAdapter().setActionFactory(getClickFactory());
        controller.getMailsAdapter().setSelectionObserver(this);
        return controller;
    }

    @Override
    public int getLayoutId() {
        return R.layout.mails_list;
    }

    @Override
    public void loadFolderData() {
        // The results come from a headers refresh, whose completion reaches SearchRefreshCallback.
        getHeadersAccessor().updateHeaders();
    }

    @Override
    public void onFolderReady(MailBoxFolder folder) {
        // The title is the name of the folder the controller reports.
        setTitle(folder.getName(getActivity()));
    }

    @Override
    public String buildTitle(int selected, int total) {
        // Only the total is passed; the selected count does not change the title.
        return getMessagesController().buildEditModeTitle(total);
    }

    @Override
    public String getFolderStatisticName() {
        // A fixed name for the statistics, whatever the query is.
        return "Search";
    }

    @Override
    public Advertising.Location getAdsLocation() {
        return Advertising.Location.FOLDER;
    }

    class SearchRefreshCallback extends HeadersRefreshCallback<MailMessage> {
        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            // Runs after the base completion handling, so the reselected items are the freshly
            // loaded ones.
            restoreSelectionState();
        }
    }
}
