/*
 * Lists a folder as threads rather than single messages. The constructor builds a headers
 * presenter keyed by the folder id with the threads manager factory, and a thread list adapter. It
 * also builds a banner wrapper that holds a plate adapter and a decorator. The decorator gives
 * each thread row an id taken from its last message. Banner setup matches the ordinary folder
 * controller: the plate adapter listens to the bandwidth manager and, when a banner handler
 * exists, to banner events. destroy removes the bandwidth listener and the plate adapter's
 * observer.
 */
package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadsManagerFactory;

import unnamed.BannerListeners;
import unnamed.BannersAdapter;
import unnamed.BannersAdapterWrapper;
import unnamed.DividedPositionSpec;
import unnamed.EmptyStateDecoration;
import unnamed.HeadersController;
import unnamed.HeadersEventSource;
import unnamed.MailHeadersPresenter;
import unnamed.PlateAdapter;
import unnamed.ProgressListener;
import unnamed.StrategyPositionConverter;
import unnamed.ThreadListAdapter;

public class ThreadsController extends MailItemsController<MailThreadRepresentation> {

    private final ThreadListAdapter mAdapter;

    private PlateAdapter mPlateAdapter;

    public ThreadsController(HeadersEventSource message, SwipeRefreshLayout layout,
                             ProgressListener listener, OnRefreshControllerCallback<MailThreadRepresentation> callback,
                             EditModeController editModeController, MailBoxFolder folder) {
        super(layout, callback, EmptyStateDecoration.forFolderThreads(), editModeController, createHeadersAccessor(message, folder.getId()), message.getActivity());
        mAdapter = new ThreadListAdapter(getContext(), listener, getHeadersAccessor());
        mPlateAdapter = new PlateAdapter(message.getActivity());
        // Removed again in destroy after the base teardown.
        getConnectionClassManager().addListener(mPlateAdapter);
        BannersAdapterWrapper.AdapterEntry argAdapterEntry = new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        argAdapterEntry.setPolicy(new DividedPositionSpec(0, 0));
        BannersAdapter bannersAdapter = new BannersAdapter(getContext(), message.getActivity());
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(
                mAdapter, getThreadsAdapterDecorator(mAdapter), bannersAdapter,
                argAdapterEntry);
        // Listeners are added only when a banner handler is present, and each cast requires
        // PlateAdapter to implement that listener interface.
        if (bannersAdapterWrapper.getBannerHandler() != null) {
            bannersAdapterWrapper.getBannerHandler().addActivityLifecycleListener((BannerListeners.ActivityLifecycleListener) mPlateAdapter);
            bannersAdapterWrapper.getBannerHandler().addPlusOneListener((BannerListeners.PlusOneListener) mPlateAdapter);
            bannersAdapterWrapper.getBannerHandler().addConnectionQualityListener((BannerListeners.ConnectionQualityListener) mPlateAdapter);
        }
        // Called last, once the wrapper and its listeners are set; the endless adapter also
        // receives the plain thread adapter here.
        setAdapters(mAdapter, bannersAdapterWrapper);
    }

    private static HeadersController createHeadersAccessor(HeadersEventSource message, Long folderId) {
        return new MailHeadersPresenter(message, new ThreadsManagerFactory(), folderId);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        getHeadersAccessor().refreshHeaders();
    }

    @Override
    public String getMailItemClickName() {
        // Names clicks on thread rows, as opposed to MailClick for single messages.
        return "ThreadClick";
    }

    /**
     * decorate current adapter to maintain position for mails
     *
     * @param adapter
     *         original
     * @return modified position converter
     */
    private StrategyPositionConverter.AdapterDelegate getThreadsAdapterDecorator(ThreadListAdapter adapter) {
        // Each row's custom id is the id of its thread's last message, so a thread whose newest
        // message changes gets a new id. The position must be a valid index into the thread
        // adapter.
        return new StrategyPositionConverter.AdapterDelegate<BaseMailMessagesAdapter.ItemViewHolder<ThreadListAdapter.CounterViewHolder, MailThreadRepresentation>,
                String>(adapter) {
            @Override
            public String getCustomId(int position) {
                return ((ThreadListAdapter) getAdapter()).getItem(position).getLastMessageId();
            }
        };
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailThreadRepresentation object) {
        // The whole thread representation becomes the header info, not a single message.
        return new ThreadHeaderInfo(object);
    }

    /**
     * {@inheritDoc}
     *
     * @return
     *         {@link ThreadListAdapter}
     */
    @NotNull
    @Override
    public ThreadListAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then the plate adapter leaves the bandwidth manager and stops
        // observing, undoing the constructor's registration.
        super.destroy();
        getConnectionClassManager().removeListener(mPlateAdapter);
        mPlateAdapter.unregisterObserver();
    }
}
