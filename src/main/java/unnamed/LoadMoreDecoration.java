/*
 * Uses an item decoration as a scroll hook for endless loading. Each draw reports the last visible
 * position, and more headers are requested when the loading row is shown and the user is within
 * ten rows of the end. The decoration registers itself on the EndlessAdapter as its loading
 * listener and click listener. countAtLastLoad blocks a second request at the same row count,
 * while pendingForce, set when loading turns on or the network returns, allows one anyway. An
 * empty inner list triggers a single refresh instead of a load.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mailbox.NetworkStateReceiver;

public class LoadMoreDecoration extends RecyclerView.ItemDecoration
        implements EndlessAdapter.LoadingStateListener, LoadMoreListener, View.OnClickListener, NetworkStateAware {

    private final EndlessAdapter<?> endlessAdapter;
    private final RecyclerView.Adapter<?> adapter;
    private final LoadMoreCallbacks callbacks;
    private int countAtLastLoad = 0;
    private boolean emptyLoadPending = false;
    private boolean pendingForce = false;
    private boolean networkAvailable;

    public LoadMoreDecoration(EndlessAdapter<?> endlessAdapter, RecyclerView.Adapter<?> adapter) {
        this(endlessAdapter, adapter, new AdapterLoadCallbacks(endlessAdapter, adapter));
    }

    public LoadMoreDecoration(EndlessAdapter<?> endlessAdapter, RecyclerView.Adapter<?> adapter, LoadMoreCallbacks callbacks) {
        this.endlessAdapter = endlessAdapter;
        this.adapter = adapter;
        this.endlessAdapter.setStateListener(this);
        this.endlessAdapter.setClickListener(this);
        this.callbacks = callbacks;
        // Network state is sampled once here and afterwards updated only through
        // onNetworkStateChanged.
        this.networkAvailable = CommonUtils.isNetworkAvailable(endlessAdapter.getContext());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Passes that changed structure are skipped; the layout manager must be a
        // LinearLayoutManager.
        if (!state.didStructureChange()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();
            onPositionVisible(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (networkAvailable) {
            // The inner adapter's count is the loader row's position, so a click asks for a load
            // as if the end were visible, but only when a network is available.
            onPositionVisible(adapter.getItemCount());
        }
    }

    @Override
    public void onPositionVisible(int lastVisiblePosition) {
        if (endlessAdapter.isLoading()) {
            if (lastVisiblePosition >= endlessAdapter.getItemCount()) {
                throw new IndexOutOfBoundsException("lastVisiblePosition was: "
                        + lastVisiblePosition + ", but itemCount: " + endlessAdapter.getItemCount());
            }

            // For example, with 50 rows, positions from 40 up are near the end. A load starts
            // there if the count differs from the last load or a force is pending.
            if (!checkEmptyState() && isNearEnd(lastVisiblePosition) && (countAtLastLoad != endlessAdapter.getItemCount() || pendingForce)) {
                resetLoadState();
                callbacks.onLoadMore();
            }
        }
    }

    private boolean checkEmptyState() {
        boolean emptyState = adapter.getItemCount() == 0;
        // Only the first check of an empty list refreshes and skips the load. Later checks while
        // the list is still empty return false, until a non-empty list clears the flag.
        if (emptyState && !emptyLoadPending) {
            emptyLoadPending = true;
            resetLoadState();
            callbacks.onLoadComplete();
            return true;
        } else if (!emptyState) {
            emptyLoadPending = false;
        }
        return false;
    }

    private void resetLoadState() {
        countAtLastLoad = endlessAdapter.getItemCount();
        pendingForce = false;
    }

    private boolean isNearEnd(int lastVisiblePosition) {
        return lastVisiblePosition + 10 >= endlessAdapter.getItemCount();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // Turning loading on lets the next near-end check load even at the same count.
        pendingForce = loading;
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState state) {
        if (state != NetworkStateReceiver.NetworkState.NONE) {
            if (!networkAvailable) {
                networkAvailable = true;
                pendingForce = true;
            }
        } else {
            networkAvailable = false;
        }
    }

    static class AdapterLoadCallbacks implements LoadMoreCallbacks {

        private final EndlessAdapter<?> endlessAdapter;
        private final RecyclerView.Adapter<?> adapter;

        AdapterLoadCallbacks(EndlessAdapter<?> endlessAdapter, RecyclerView.Adapter<?> adapter) {
            this.endlessAdapter = endlessAdapter;
            this.adapter = adapter;
        }

        @Override
        public void onLoadMore() {
            // The inner adapter's current count is handed to loadMoreHeaders.
            endlessAdapter.getDataSource().loadMoreHeaders(adapter.getItemCount());
        }

        @Override
        public void onLoadComplete() {
            endlessAdapter.getDataSource().refreshHeaders();
        }
    }
}
