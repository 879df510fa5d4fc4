/*
 * Adds list wiring on top of the base controller. setAdapters wraps a subclass's composite adapter
 * in an endless adapter and installs it on the recycler view with load-more and prefetch
 * decorations. It also links the load-more decoration to connectivity changes. A nested receiver
 * is registered for connectivity broadcasts in the constructor and unregistered in destroy; it
 * caches the last network state and passes each change on to its listeners. Subclasses must call
 * setAdapters from their constructor, because destroy and getEndlessAdapter depend on the fields
 * it sets.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.Locator;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BandwidthManager;
import unnamed.BroadcastRequests;
import unnamed.CompositeAdapter;
import unnamed.DataMessagesAdapter;
import unnamed.EmptyStateDecoration;
import unnamed.LoadMoreDecoration;
import unnamed.EndlessRegularAdapter;
import unnamed.HeadersController;
import unnamed.MailPrefetchDecoration;
import unnamed.MessagesListBase;
import unnamed.NetworkStateAware;

/**
 * @param <T>
 *         {@link ru.pelraro.mailbox.content.MailItem}
 */
@LogConfig(logTag = "MailItemsController", logLevel = Level.V)
public abstract class MailItemsController<T extends MailItem<?>> extends BaseMessagesController<T, BaseMessagesController.OnRefreshControllerCallback<T>> {

    /**
     * Set after the base constructor returns but before any subclass constructor body runs, so an
     * override of createHeadersEventReceiver sees subclass fields still unset.
     */
    private HeadersEvent.HeadersHost<T> mReceiver = createHeadersEventReceiver();

    private EndlessRegularAdapter<? extends DataMessagesAdapter<T, ?>> mEndlessAdapter;

    private RecyclerView.ItemDecoration mLoadMoreDecoration;

    private MailPrefetchDecoration mMailContentsPrefetchDecoration;

    private ActiveNetworkStateReceiver mNetworkReceiver;

    MailItemsController(SwipeRefreshLayout layout, OnRefreshControllerCallback<T> callback, EmptyStateDecoration decor, EditModeController controller, HeadersController headersAccessor, Context context) {
        super(layout, callback, decor, controller, headersAccessor, context);
        mNetworkReceiver = new ActiveNetworkStateReceiver(context);
        // Registered only for the connectivity action; destroy unregisters it through the same
        // BroadcastRequests path.
        BroadcastRequests.create(getContext()).register(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).get();
    }

    /**
     * Must run once, from a subclass constructor. Until it runs, getEndlessAdapter returns null,
     * and destroy needs the decorations it assigns. The plain list adapter goes to both the
     * endless adapter and the load-more decoration alongside the composite.
     */
    protected void setAdapters(DataMessagesAdapter<T, ?> adapter, final CompositeAdapter<?> compositeAdapter) {
        mEndlessAdapter = new EndlessRegularAdapter<>(getContext(), compositeAdapter, getHeadersAccessor(), adapter);
        mLoadMoreDecoration = new LoadMoreDecoration(mEndlessAdapter, adapter);
        mMailContentsPrefetchDecoration = new MailPrefetchDecoration(getDataManager());
        getRecyclerView().setAdapter(mEndlessAdapter);
        getRecyclerView().addItemDecoration(mLoadMoreDecoration);
        getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
        // The cast requires LoadMoreDecoration to be NetworkStateAware. Passing false means it
        // gets only later changes, not the state cached when the receiver was built.
        mNetworkReceiver.addListener((NetworkStateAware) mLoadMoreDecoration, false);
    }

    HeadersEvent.HeadersHost<T> createHeadersEventReceiver() {
        return new MessagesListBase<>(this);
    }

    /**
     * {@inheritDoc}
     *
     * @return
     *         {@link ru.pelraro.fragments.mailbox.HeadersEvent.HeadersHost}
     */
    @Override
    public HeadersEvent.HeadersHost<T> getReceiver() {
        return mReceiver;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link EndlessRegularAdapter}
     */
    @NotNull
    @Override
    public EndlessRegularAdapter<? extends DataMessagesAdapter<T, ?>> getEndlessAdapter() {
        return mEndlessAdapter;
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then the decorations added in setAdapters are removed and the
        // endless wrapper stops observing the list adapter.
        super.destroy();
        getRecyclerView().removeItemDecoration(mLoadMoreDecoration);
        getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
        mEndlessAdapter.unregisterObserver();
        BroadcastRequests.create(getContext()).unregister(mNetworkReceiver).get();
    }

    /**
     * The base step registers the mails adapter as an observer, and then the headers accessor is
     * asked to update.
     */
    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        getHeadersAccessor().updateHeaders();
    }

    protected ActiveNetworkStateReceiver getNetworkReceiver() {
        return mNetworkReceiver;
    }

    /**
     * Not cached: each call asks the Locator for the BandwidthManager.
     */
    protected BandwidthManager getConnectionClassManager() {
        return Locator.from(getContext()).locate(BandwidthManager.class);
    }

    public static class ActiveNetworkStateReceiver extends NetworkStateReceiver {

        /**
         * Has no remove method. Adding the same listener twice means it is notified twice for each
         * change.
         */
        private List<NetworkStateAware> mListenerList = new ArrayList<>();

        private NetworkState mLastNetworkState;

        public ActiveNetworkStateReceiver(Context context) {
            super(context);
            // Seeded from the current network info, so a listener added before the first broadcast
            // can still be told the state; addListener guards against null.
            mLastNetworkState = getNetworkState(context, getNetworkInfo(context));
        }

        @Override
        public void onNetworkStateChanged(NetworkState networkInfo) {
            mLastNetworkState = networkInfo;
            for (NetworkStateAware listener : mListenerList) {
                listener.onNetworkStateChanged(networkInfo);
            }
        }

        /**
         * With notifyImmediately true and a cached state, the new listener gets that state at
         * once; otherwise it waits for the next change.
         */
        public void addListener(NetworkStateAware listener, boolean notifyImmediately) {
            mListenerList.add(listener);
            if (mLastNetworkState != null && notifyImmediately) {
                listener.onNetworkStateChanged(mLastNetworkState);
            }
        }
    }
}
