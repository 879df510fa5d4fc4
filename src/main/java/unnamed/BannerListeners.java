package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.RequestCode;

/**
 * Holds listener lists and calls every listener in registration order. Duplicates are allowed and
 * called once per registration.
 */
public class BannerListeners {
    List<BaseQuickActionAdapter> updatableItems = new ArrayList<>();
    List<PlusOneListener> refreshListeners = new ArrayList<>();
    List<ScrollNotifier> notifiers = new ArrayList<>();
    List<BannerListener> adListeners = new ArrayList<>();
    List<ContentListener> visibilityListeners = new ArrayList<>();
    List<RefreshListener> actionListeners = new ArrayList<>();
    List<LoadingListener> contentListeners = new ArrayList<>();
    List<VisibilityListener> apiListeners = new ArrayList<>();
    List<CloseListener> dataListeners = new ArrayList<>();
    List<FolderSelectionListener> lifecycleListeners = new ArrayList<>();
    List<ActivityLifecycleListener> stateListeners = new ArrayList<>();
    List<ConnectionQualityListener> activityResultListeners = new ArrayList<>();

    public void dispatchSaveState(Bundle outState) {
        // A listener that adds or removes listeners of the same list while being called makes the
        // ArrayList iterator throw ConcurrentModificationException.
        for (ActivityLifecycleListener stateListener : stateListeners) {
            stateListener.onSaveState(outState);
        }
    }

    public void dispatchRestoreState(Bundle savedInstanceState) {
        for (ActivityLifecycleListener stateListener : stateListeners) {
            stateListener.onRestoreState(savedInstanceState);
        }
    }

    public void dispatchPause() {
        for (FolderSelectionListener activityLifecycleListener : lifecycleListeners) {
            activityLifecycleListener.onPause();
        }
    }

    public void dispatchResume() {
        for (FolderSelectionListener activityLifecycleListener : lifecycleListeners) {
            activityLifecycleListener.onResume();
        }
    }

    public void dispatchUpdate() {
        for (BaseQuickActionAdapter updatableItem : updatableItems) {
            updatableItem.update();
        }
    }

    public void dispatchScroll(int firstVisibleItem, int visibleItemCount) {
        for (ScrollNotifier notifier : notifiers) {
            notifier.onScroll(firstVisibleItem, visibleItemCount);
        }
    }

    public void dispatchActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        for (ConnectionQualityListener resultListener : activityResultListeners) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets every notifier's count back to 0, so the next scroll releases items from the start
     * again.
     */
    public void resetNotifiers() {
        for (ScrollNotifier notifierListener : notifiers) {
            notifierListener.reset();
        }
    }

    public void addLifecycleListener(FolderSelectionListener activityLifecycleListener) {
        lifecycleListeners.add(activityLifecycleListener);
    }

    public void removeLifecycleListener(FolderSelectionListener activityLifecycleListeners) {
        // Removes only the first occurrence. Apart from lifecycle and ad listeners, listeners can
        // be removed only through clearListeners.
        lifecycleListeners.remove(activityLifecycleListeners);
    }

    public void dispatchBannerLoaded(AdvertisingBanner banner) {
        for (BannerListener adListener : adListeners) {
            adListener.onBannerSelected(banner);
        }
    }

    public interface CloseListener {
        void onData(ResultCallback3<BannersAdapter.BannerViewHolder> dataListener);
    }

    public void dispatchRefresh() {
        for (PlusOneListener refreshListener : refreshListeners) {
            refreshListener.onRefresh();
        }
    }

    public void dispatchVisibility(boolean visibility) {
        for (ContentListener visibilityListener : visibilityListeners) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    public void dispatchContent(BannersContent content) {
        for (LoadingListener contentListener : contentListeners) {
            contentListener.onContent(content);
        }
    }

    public void dispatchAction() {
        for (RefreshListener actionListener : actionListeners) {
            actionListener.onAction();
        }
    }

    public void dispatchApi(AdConfig config) {
        for (VisibilityListener apiListener : apiListeners) {
            apiListener.onApi(config);
        }
    }

    public void dispatchData(ResultCallback3<BannersAdapter.BannerViewHolder> bannerViewHolderResultCallback3) {
        for (CloseListener dataListener : dataListeners) {
            dataListener.onData(bannerViewHolderResultCallback3);
        }
    }

    public void addUpdatable(BaseQuickActionAdapter updatableItem) {
        updatableItems.add(updatableItem);
    }

    public void addNotifier(ScrollNotifier notifier) {
        notifiers.add(notifier);
    }

    public void addAdListener(BannerListener adListener) {
        adListeners.add(adListener);
    }

    public void removeAdListener(BannerListener adListener) {
        adListeners.remove(adListener);
    }

    public void addVisibilityListener(ContentListener visibilityListener) {
        visibilityListeners.add(visibilityListener);
    }

    public void addContentListener(LoadingListener contentListener) {
        contentListeners.add(contentListener);
    }

    public void addActionListener(RefreshListener actionListener) {
        actionListeners.add(actionListener);
    }

    public void addApiListener(VisibilityListener apiListener) {
        apiListeners.add(apiListener);
    }

    public void addDataListener(CloseListener dataListener) {
        dataListeners.add(dataListener);
    }

    public void addRefreshListener(PlusOneListener refreshListener) {
        refreshListeners.add(refreshListener);
    }

    public void addActivityResultListener(ConnectionQualityListener resultListener) {
        activityResultListeners.add(resultListener);
    }

    public void addStateListener(ActivityLifecycleListener stateListener) {
        stateListeners.add(stateListener);
    }

    /**
     * Empties all twelve lists at once.
     */
    public void clearListeners() {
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
        void onApi(AdConfig config);
    }

    public interface FolderSelectionListener {
        void onPause();
        void onResume();
    }

    /**
     * Releases banner items as scrolling reaches them. Progress only moves forward until reset.
     */
    public static class ScrollNotifier {
        private int notifiedCount;
        private PositionsConverter positionMapper;
        private BannersAdapter listener;

        public ScrollNotifier(PositionsConverter positionMapper, BannersAdapter listener) {
            this.positionMapper = positionMapper;
            this.listener = listener;
        }

        public void onScroll(int lastVisible, int totalCount) {
            // The raw count is mapped to a prefetch index first. Only a value past what was
            // already notified triggers anything.
            totalCount = positionMapper.getPrefetchIndex(totalCount);
            if (totalCount > notifiedCount) {
                // Covers only the range between the last notified count and the new one, so no
                // index is released twice before reset.
                List<Integer> indices = positionMapper.notifyRangeChanged(notifiedCount, totalCount);
                for (Integer index : indices) {
                    listener.releaseItem(index);
                }
                // Recorded after releasing, so a throw from releaseItem leaves the same range to
                // be retried on the next scroll.
                notifiedCount = totalCount;
            }
        }

        public void reset() {
            notifiedCount = 0;
        }
    }

    public interface ConnectionQualityListener {
        void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
    }

    public interface PlusOneListener {
        void onRefresh();
    }

    public interface LoadingListener {
        void onContent(BannersContent content);
    }

    public interface RefreshListener {
        void onAction();
    }

    public interface ContentListener {
        void onVisibilityChanged(boolean visibility);
    }

    public interface ActivityLifecycleListener {
        void onSaveState(Bundle outState);
        void onRestoreState(Bundle savedInstanceState);
    }

}
