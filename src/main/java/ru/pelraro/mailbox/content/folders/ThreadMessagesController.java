/*
 * Shows the messages of a single thread. The headers presenter is keyed by the thread's id and
 * uses the thread messages manager factory, and the event source's activity serves as context. A
 * message list adapter supplies the rows, and a thread header adapter is placed into the banner
 * wrapper beside them; both go to setAdapters. Header infos for opened messages carry the thread
 * id. Applying the controller updates the headers and then refreshes them.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;

import unnamed.BannersAdapter;
import unnamed.BannersAdapterWrapper;
import unnamed.DividedPositionSpec;
import unnamed.EmptyStateDecoration;
import unnamed.HeadersController;
import unnamed.HeadersEventSource;
import unnamed.MailHeadersPresenter;
import unnamed.MessageListAdapter;
import unnamed.ProgressListener;
import unnamed.StrategyPositionConverter;
import unnamed.ThreadHeaderAdapter;

public class ThreadMessagesController extends MailItemsController<MailMessage> {

    private final MessageListAdapter mAdapter;

    private final ThreadHeaderAdapter mHeaderAdapter;

    private final MailThreadRepresentation mRepresentation;

    public ThreadMessagesController(HeadersEventSource message, SwipeRefreshLayout layout,
                                    OnRefreshControllerCallback<MailMessage> callback,
                                    ProgressListener listener, EditModeController editModeController,
                                    MailThreadRepresentation threadRepresentation) {
        super(layout, callback, EmptyStateDecoration.forThreads(), editModeController, createHeadersAccessor(message, threadRepresentation),
                message.getActivity());
        mRepresentation = threadRepresentation;
        // The context is the event source's activity, and this cast throws unless it implements
        // AccessibilityErrorDelegate. The holder's second argument is left null.
        AccessCallBackHolder holder = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mAdapter = new MessageListAdapter(getContext(), listener, getHeadersAccessor(), holder);
        // Reads the same thread representation kept in mRepresentation.
        mHeaderAdapter = new ThreadHeaderAdapter(getContext(), mRepresentation);
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, mHeaderAdapter, message.getActivity()));
    }

    private static HeadersController createHeadersAccessor(HeadersEventSource message, MailThreadRepresentation argThreadRepresentation) {
        return new MailHeadersPresenter<>(message, new ThreadMessagesManagerFactory(), argThreadRepresentation.getMailThread().getId());
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(MessageListAdapter adapter, ThreadHeaderAdapter headerAdapter, Activity activity) {
        // The header adapter is used twice: as the wrapper's entry here and again through
        // insertAdapter below.
        BannersAdapterWrapper.AdapterEntry entry = new BannersAdapterWrapper.AdapterEntry(headerAdapter);
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(adapter, new BannersAdapter(getContext(), activity),
                entry);
        // Banners are reset before the header adapter is inserted, as a reset drops every
        // inserted adapter.
        bannersAdapterWrapper.resetBanners();
        // The header adapter is inserted at index 2 with a divided position spec. The delegate
        // reports the header adapter's own item ids as custom ids.
        bannersAdapterWrapper.insertAdapter(2, new StrategyPositionConverter.AdapterDelegate(headerAdapter) {
            @Override
            public Long getCustomId(int position) {
                return headerAdapter.getItemId(position);
            }
        }, new DividedPositionSpec(0, 0));
        return bannersAdapterWrapper;
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        getHeadersAccessor().refreshHeaders();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadMailClick";
    }

    @NotNull
    @Override
    public MessageListAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage object) {
        MailViewFragment.MailMessageHeaderInfo info = getHeaderInfo(object);
        // Wraps the plain message header info together with the id of this controller's thread.
        return new ThreadMailHeaderInfo<>(info, mRepresentation.getMailThread().getId());
    }

    @NonNull
    private MailViewFragment.MailMessageHeaderInfo getHeaderInfo(MailMessage object) {
        return new MailViewFragment.MailMessageHeaderInfo(object);
    }

    /**
     * Returns the header adapter built in the constructor, the same instance given to the banner
     * wrapper.
     */
    public ThreadHeaderAdapter getHeaderAdapter() {
        return mHeaderAdapter;
    }
}
