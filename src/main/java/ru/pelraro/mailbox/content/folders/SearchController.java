/*
 * Search results controller built on the virtual folder controller. It supplies a search empty
 * state and a headers controller bound to the search. It also leaves banners out of the list and
 * marks every header info it returns as coming from search.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;

import unnamed.BannersAdapterWrapper;
import unnamed.EmptyStateDecoration;
import unnamed.HeadersEventSource;
import unnamed.MailHeadersPresenter;
import unnamed.ProgressListener;
import unnamed.SearchHeadersController;
import unnamed.SearchMailMessagesAdapter;

/**
 * searchList controller
 */
public class SearchController extends VirtualFolderController {

    public SearchController(HeadersEventSource message, SwipeRefreshLayout layout, OnRefreshControllerCallback<MailMessage> callback, ProgressListener listener,
                            MailboxSearch virtualFolder, EditModeController editModeController) {
        super(message, layout, callback, listener, EmptyStateDecoration.forSearchResults(), virtualFolder, editModeController, createHeadersAccessor(message, virtualFolder));
    }

    @NonNull
    private static MailHeadersPresenter<MailMessage, MailboxSearch> createHeadersAccessor(HeadersEventSource agent, MailboxSearch search) {
        // The concrete type is SearchHeadersController, bound to the event source and the search.
        return new SearchHeadersController(agent, search);
    }

    @Override
    protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMailMessagesAdapter adapter, Activity hostActivity) {
        // Wraps the adapter alone, with no banners adapter or plate entry; hostActivity is not
        // used.
        return new BannersAdapterWrapper(adapter);
    }

    @Override
    public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage object) {
        SearchHeaderInfo<MailMessage> info = super.getHeaderInfoFromItem(object);
        // The parent builds the info; this only sets the search flag on that same object before
        // returning it.
        info.setFromSearchActivity(true);
        return info;
    }
}
