/*
 * Hub that fans banner-related events out to registered listeners. Each event method calls one
 * method on every listener in one list, in registration order. It stores no event value itself, so
 * a listener registered after an event never receives it. Every add and set method appends and
 * none replaces; clearListeners empties all lists, and only selection and banner listeners can be
 * removed one at a time. PositionsListener is the only class here with state: a count of reported
 * positions, which onCloseClicked, reset and clearBanners set back to zero.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.RequestCode;

public class BannerListeners {
    /**
     * Go by each list's declared element type, not its field name, to find the method that fills
     * it and the one that dispatches to it.
     */
    List<BaseQuickActionAdapter> updatableItems = new ArrayList<>();
    List<PlusOneListener> refreshListeners = new ArrayList<>();
    List<PositionsListener> notifiers = new ArrayList<>();
    List<BannerListener> adListeners = new ArrayList<>();
    List<ContentListener> visibilityListeners = new ArrayList<>();
    List<RefreshListener> actionListeners = new ArrayList<>();
    List<LoadingListener> contentListeners = new ArrayList<>();
    List<VisibilityListener> apiListeners = new ArrayList<>();
    List<CloseListener> dataListeners = new ArrayList<>();
    List<FolderSelectionListener> lifecycleListeners = new ArrayList<>();
    List<ActivityLifecycleListener> stateListeners = new ArrayList<>();
    List<ConnectionQualityListener> activityResultListeners = new ArrayList<>();
    private BaseMailMessagesAdapter<?, ?> messagesAdapter;
    private HeadersController headersAccessor;

    public void setMessagesAdapter(BaseMailMessagesAdapter<?, ?> adapter) {
        messagesAdapter = adapter;
    }

    public void setHeadersAccessor(HeadersController accessor) {
        headersAccessor = accessor;
    }

    /**
     * A banner is about to be closed: the positions after it move, so they are released again.
     */
    public void onCloseClicked() {
        resetNotifiers();
    }

    /**
     * A header change is passed on as an update to every quick-action adapter.
     */
    public void onHeadersUpdated() {
        updateBanners();
    }

    public void reset() {
        clearBanners();
    }

    public void saveState(Bundle outState) {
        // All state listeners share the same Bundle, in registration order, so each needs its own
        // keys.
        for (ActivityLifecycleListener stateListener : stateListeners) {
            stateListener.saveInstanceState(outState);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        for (ActivityLifecycleListener stateListener : stateListeners) {
            stateListener.restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * The message list's selection became empty.
     */
    public void onDataSetEmpty() {
        for (FolderSelectionListener activityLifecycleListener : lifecycleListeners) {
            activityLifecycleListener.onSelectionCleared();
        }
    }

    /**
     * Calls onSelectionRestored on each FolderSelectionListener, the counterpart of
     * onDataSetEmpty.
     */
    public void onDataSetFilled() {
        for (FolderSelectionListener activityLifecycleListener : lifecycleListeners) {
            activityLifecycleListener.onSelectionRestored();
        }
    }

    public void updateBanners() {
        // These loops iterate the live ArrayLists, so a listener that adds or removes listeners
        // from inside a callback causes ConcurrentModificationException.
        for (BaseQuickActionAdapter updatableItem : updatableItems) {
            updatableItem.update();
        }
    }

    public void setVisibleRange(int firstVisibleItem, int lastVisibleItem) {
        // firstVisibleItem goes into onScroll's first parameter and lastVisibleItem into its
        // second, the one the converter turns into a count.
        for (PositionsListener notifier : notifiers) {
            notifier.onScroll(firstVisibleItem, lastVisibleItem);
        }
    }

    public void handleRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Every listener receives every result; matching the request code is left to each
        // listener.
        for (ConnectionQualityListener resultListener : activityResultListeners) {
            resultListener.onRequestResult(requestCode, resultCode, data);
        }
    }

    public void resetNotifiers() {
        for (PositionsListener notifierListener : notifiers) {
            notifierListener.reset();
        }
    }

    public void addSelectionListener(FolderSelectionListener activityLifecycleListener) {
        lifecycleListeners.add(activityLifecycleListener);
    }

    public void removeSelectionListener(FolderSelectionListener activityLifecycleListeners) {
        // Removes only the first occurrence. Apart from selection and banner listeners, listeners
        // can be removed only through clearListeners.
        lifecycleListeners.remove(activityLifecycleListeners);
    }

    public void closeBanner(AdvertisingBanner banner) {
        // A listener added through both addBannerListener and setBannerListener, or twice through
        // either, is told twice.
        for (BannerListener adListener : adListeners) {
            adListener.onBannerClosed(banner);
        }
    }

    public interface CloseListener {
        void setHolderListenerApi(ResultCallback3<BannersAdapter.BannerViewHolder> holderListener);
    }

    /**
     * The list's screen was paused: each plate hides unless its action is still running.
     */
    public void pause() {
        for (PlusOneListener refreshListener : refreshListeners) {
            refreshListener.onResume();
        }
    }

    /**
     * Banners cannot be used while the list is in edit mode.
     */
    public void setEditMode(boolean visibility) {
        for (ContentListener visibilityListener : visibilityListeners) {
            // The edit-mode flag is passed unchanged as each ContentListener's loading flag.
            visibilityListener.setLoading(visibility);
        }
    }

    public void setBannersContent(BannersContent content) {
        // The content is passed to each LoadingListener and not kept here.
        for (LoadingListener contentListener : contentListeners) {
            contentListener.onBannersLoaded(content);
        }
    }

    /**
     * Drops the banners shown; positions are released from the start again.
     */
    public void clearBanners() {
        // Also reached through reset(). Scroll progress goes back to zero before each
        // RefreshListener is reset.
        resetNotifiers();
        for (RefreshListener actionListener : actionListeners) {
            actionListener.reset();
        }
    }

    public void setListener(BannerClickListenerFactory config) {
        // The factory goes only to VisibilityListeners registered at call time and is not kept, so
        // it must be passed again after new listeners are added.
        for (VisibilityListener apiListener : apiListeners) {
            apiListener.setCloseListenerApi(config);
        }
    }

    public void setBannerClickHandler(ResultCallback3<BannersAdapter.BannerViewHolder> clickHandler) {
        for (CloseListener dataListener : dataListeners) {
            // As with setListener, only listeners registered now receive the handler.
            dataListener.setHolderListenerApi(clickHandler);
        }
    }

    public void setQuickActionAdapter(BaseQuickActionAdapter updatableItem) {
        updatableItems.add(updatableItem);
    }

    public void setPositionsListener(PositionsListener notifier) {
        notifiers.add(notifier);
    }

    public void addBannerListener(BannerListener adListener) {
        adListeners.add(adListener);
    }

    public void setBannerListener(BannerListener adListener) {
        adListeners.add(adListener);
    }

    public void removeBannerListener(BannerListener adListener) {
        // List.remove drops only the first matching entry, so a listener added twice remains once.
        adListeners.remove(adListener);
    }

    public void setContentListener(ContentListener visibilityListener) {
        visibilityListeners.add(visibilityListener);
    }

    public void addLoadingListener(LoadingListener contentListener) {
        contentListeners.add(contentListener);
    }

    public void setRefreshListener(RefreshListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void setVisibilityListener(VisibilityListener apiListener) {
        apiListeners.add(apiListener);
    }

    public void setCloseListener(CloseListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void addPlusOneListener(PlusOneListener refreshListener) {
        refreshListeners.add(refreshListener);
    }

    public void addConnectionQualityListener(ConnectionQualityListener resultListener) {
        activityResultListeners.add(resultListener);
    }

    public void addActivityLifecycleListener(ActivityLifecycleListener stateListener) {
        stateListeners.add(stateListener);
    }

    public void clearListeners() {
        // Clears all twelve lists; the messages adapter and headers controller references stay as
        // they are.
        notifiers.clear();
        updatableItems.clear();
        adListeners.clear();
        visibilityListeners.clear();
        contentListeners.clear();
        actionListeners.clear();
        apiListeners.clear();
        refreshListeners.clear();
        lifecycleListeners.clear();
        stateListeners.clear();
        dataListeners.clear();
        activityResultListeners.clear();
    }

    public interface VisibilityListener {
        void setCloseListenerApi(BannerClickListenerFactory factory);
    }

    public interface FolderSelectionListener {
        void onSelectionCleared();
        void onSelectionRestored();
    }

    /**
     * Reports banner items shown as scrolling reaches them. Progress only moves forward until reset.
     */
    public static class PositionsListener {
        /**
         * Count of prefetch positions already reported. It only rises in onScroll and goes back to
         * 0 in reset.
         */
        private int notifiedCount;
        private PositionsConverter positionMapper;
        private BannersAdapter listener;

        /**
         * The converter supplies both the prefetch index and the ad positions; each position it
         * returns is passed to the adapter's onItemShown.
         */
        public PositionsListener(PositionsConverter positionMapper, BannersAdapter listener) {
            this.positionMapper = positionMapper;
            this.listener = listener;
        }

        public void onScroll(int lastVisible, int totalCount) {
            // Example: with notifiedCount 0 and a prefetch index of 10, the ad positions the
            // converter finds from 0 to 10 are reported and notifiedCount becomes 10. A later call
            // that maps to 8 reports nothing.
            totalCount = positionMapper.getPrefetchIndex(totalCount);
            if (totalCount > notifiedCount) {
                // Covers only the range between the last notified count and the new one, so no
                // index is reported twice before reset.
                List<Integer> indices = positionMapper.getAdPositions(notifiedCount, totalCount);
                for (Integer index : indices) {
                    listener.onItemShown(index);
                }
                // Recorded after reporting, so a throw from onItemShown leaves the same range to
                // be retried on the next scroll.
                notifiedCount = totalCount;
            }
        }

        public void reset() {
            notifiedCount = 0;
        }
    }

    public interface ConnectionQualityListener {
        void onRequestResult(RequestCode requestCode, int resultCode, Intent data);
    }

    public interface PlusOneListener {
        void onResume();
    }

    public interface LoadingListener {
        void onBannersLoaded(BannersContent content);
    }

    public interface RefreshListener {
        void reset();
    }

    public interface ContentListener {
        void setLoading(boolean isLoading);
    }

    public interface ActivityLifecycleListener {
        void saveInstanceState(Bundle outState);
        void restoreInstanceState(Bundle savedInstanceState);
    }

}
