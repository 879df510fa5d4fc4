/*
 * Drives the message list for a mail search: it builds a search adapter, wraps it together with a
 * banner adapter, and gives both to the base list controller. The public constructor makes a
 * SearchHeadersController from the event source and the search object, then passes it to the
 * package-private constructor, which accepts any HeadersController. When the controller is applied
 * and the search has text, it starts a refresh and asks the headers accessor to reload. Header
 * info for a message pairs that message's header info with the same search object.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.BannersAdapter;
import unnamed.BannersAdapterWrapper;
import unnamed.SearchMailMessagesAdapter;
import unnamed.HeadersController;
import unnamed.HeadersEventSource;
import unnamed.EmptyStateDecoration;
import unnamed.SearchHeadersController;
import unnamed.MessagesListCallbacks;
import unnamed.ProgressListener;

public class VirtualFolderController extends MailItemsController<MailMessage> {

    private final SearchMailMessagesAdapter mAdapter;
    private final MailboxSearch mMailBoxSearch;

    /**
     * Builds the headers controller from the same event source and search object that the rest of
     * the controller uses, then hands everything to the package-private constructor.
     */
    public VirtualFolderController(HeadersEventSource headersEventSource, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailMessage> controllerEventHost,
                                   ProgressListener progressListener, final EmptyStateDecoration emptyStateDecoration, MailboxSearch mailBoxSearch,
                                   EditModeController editModeController) {
        this(headersEventSource, swipeRefreshLayout, controllerEventHost, progressListener, emptyStateDecoration, mailBoxSearch, editModeController,
                createHeadersAccessor(headersEventSource, mailBoxSearch));
    }

    @NonNull
    private static SearchHeadersController createHeadersAccessor(HeadersEventSource headersEventSource, MailboxSearch mailBoxSearch) {
        return new SearchHeadersController(headersEventSource, mailBoxSearch);
    }

    /**
     * This is called from the constructor, so an override runs before any field initializers of a
     * subclass have run.
     */
    protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMailMessagesAdapter adapter, Activity activity) {
        return new BannersAdapterWrapper(adapter, new BannersAdapter(getContext(), activity));
    }

    /**
     * Package-private so that code in this package can supply any HeadersController. The super
     * call takes the activity from the event source, and that activity also feeds the banner
     * adapter below.
     */
    VirtualFolderController(HeadersEventSource headersEventSource, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailMessage> controllerEventHost,
                                   ProgressListener progressListener, final EmptyStateDecoration emptyStateDecoration, MailboxSearch mailBoxSearch,
                                   EditModeController editModeController, HeadersController headersController) {
        super(swipeRefreshLayout, controllerEventHost, emptyStateDecoration, editModeController, headersController, headersEventSource.getActivity());
        this.mMailBoxSearch = mailBoxSearch;
        // The access holder gets no access callback here, and the context is cast to the error
        // delegate, so the hosting context must implement that interface or construction throws.
        AccessCallBack accessCallBack = null;
        mAdapter = new SearchMailMessagesAdapter(getContext(), progressListener, new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), accessCallBack), getHeadersAccessor());
        // The wrapper wraps the same adapter instance that is passed as the first argument, so
        // both views share one data source; mAdapter must already be assigned here.
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, headersEventSource.getActivity()));
    }

    @Override
    HeadersEvent.HeadersHost<MailMessage> createHeadersEventReceiver() {
        return new MessagesListCallbacks<>(this);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // TextUtils.isEmpty treats both null and "" as empty, so applying the controller without a
        // query sends no refresh. The spinner is started before the headers request.
        if (!TextUtils.isEmpty(mMailBoxSearch.getSearchText())) {
            startRefresh();
            getHeadersAccessor().refreshHeaders();
        }
    }

    @Override
    public String getMailItemClickName() {
        return "MailClick";
    }

    @NotNull
    @Override
    public SearchMailMessagesAdapter getMailsAdapter() {
        return mAdapter;
    }

    /**
     * Each call builds new header info objects that all refer to the shared search object, so a
     * message opened from the results keeps the current query.
     */
    @Override
    public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage mailMessage) {
        return new SearchHeaderInfo<MailMessage>(getHeaderInfo(mailMessage), mMailBoxSearch);
    }

    @NonNull
    private MailViewFragment.MailMessageHeaderInfo getHeaderInfo(MailMessage mailMessage) {
        return new MailViewFragment.MailMessageHeaderInfo(mailMessage);
    }
}
