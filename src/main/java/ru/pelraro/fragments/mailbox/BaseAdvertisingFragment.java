/*
 * Adds advertising banners to a message list, tracks how long each banner stays on screen and
 * reports that time and the user's banner actions through the AdsManager tracker. refreshBanners
 * starts an asynchronous banner load, and ContentLoadListener hands the result to onBannersLoaded.
 * That method attaches AdsVisibilityDecoration and passes the content to the BannerListeners
 * stored as the adapter chain's tag. On each draw pass the decoration adds on-screen time per
 * banner id. reportBannerVisibility later sends the ids shown for at least 500 ms and clears the
 * times; pause, reset, a new load and banner clicks all trigger it. Analytics events are logged
 * only while the fragment is added to an activity.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.CompositeAdapter;
import unnamed.BannerListeners;
import unnamed.BannersAdapter;
import unnamed.EndlessAdapter;
import unnamed.ResultCallback3;
import unnamed.BannerListener;
import unnamed.MessageListAdapter;
import unnamed.BannerHost;
import unnamed.CommandResult;

@LogConfig(logLevel = Level.V, logTag = "BaseAdvertisingFragment")
public abstract class BaseAdvertisingFragment extends MailsAbstractFragment implements BannerHost {
    /**
     * Created in onCreateView, so every path that reports or clears visibility needs onCreateView
     * to have run first.
     */
    private AdsVisibilityDecoration decoration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        decoration = new AdsVisibilityDecoration();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Visibility is sent before the times are cleared below; reversing the order would lose
        // the times gathered since the last report.
        reportBannerVisibility();
        getAdsManager().tracker(getAdsLocation(), new AdsProvider[0]).requestSync();
        clearVisibilityTimes();
    }

    @Override
    @Analytics
    public void onResult(BaseMailMessagesAdapter.ItemViewHolder<MessageListAdapter.MessageViewHolder, ? extends MailItem<?>> clickedView) {
        super.onResult(clickedView);
        // A DetachedContext marks a fragment that is not added, and the instanceof check below
        // then skips logging.
        Context context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf(getActionName()));
        params.put("Folder", String.valueOf(getFolderStatisticName()));
        MailsAbstractFragment.ItemDescriber itemDescriber = new MailsAbstractFragment.ItemDescriber();
        params.put("position", String.valueOf(itemDescriber.describeItem(clickedView)));
        boolean isSelectable = itemDescriber.isSelectable();
        // The click event is logged only when the fragment is attached and the describer reports
        // the item as not selectable.
        if (!(context instanceof DetachedContext) && !isSelectable) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
        }
    }

    /**
     * Subclasses may override this; by default the name comes from the current messages
     * controller.
     */
    protected String getActionName() {
        return getMessagesController().getMailItemClickName();
    }

    public abstract String getFolderStatisticName();

    @Override
    public View.OnClickListener createClickListener(AdvertisingBanner banner) {
        // The tracker is bound to the banner's current provider, so the close event is attributed
        // to that provider.
        return new BannerClickListener(
                banner,
                getBannerListeners(),
                getAdsManager().tracker(getAdsLocation(), banner.getCurrentProvider()));
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // A new banner load is started, and the decoration is detached until onBannersLoaded
        // attaches it again, so no visibility is tracked in between.
        refreshBanners();
        detachDecoration();
    }

    @Override
    protected void setEditMode(boolean isEditMode) {
        super.setEditMode(isEditMode);
        getBannerListeners().setEditMode(isEditMode);
    }

    @Override
    public void detachController(@NotNull BaseMessagesController messagesController) {
        super.detachController(messagesController);
        getBannerListeners().updateBanners();
    }

    private AdsManager getAdsManager() {
        // Resolved through the current activity on each call rather than cached.
        return CommonDataManager.from(getActivity()).getAdsManager();
    }

    public void resetBanners() {
        // Times are reported before the banners are cleared, so time already gathered for the old
        // banners is still sent.
        reportBannerVisibility();
        getBannerListeners().clearBanners();
        getBannerListeners().updateBanners();
    }

    public abstract Advertising.Location getAdsLocation();

    private void clearVisibilityTimes() {
        decoration.clearTimes();
    }

    private void attachDecoration() {
        // Registered both as a decoration, for draw passes, and as a banner listener, so that
        // onBannerClosed reaches it.
        getRecyclerView().addItemDecoration(decoration);
        getBannerListeners().addBannerListener(decoration);
    }

    private void detachDecoration() {
        // Decorations are invalidated before removal, so the list lays out again without this
        // decoration.
        getRecyclerView().invalidateItemDecorations();
        getRecyclerView().removeItemDecoration(decoration);
        getBannerListeners().removeBannerListener(decoration);
    }

    @Override
    public BannerListeners getBannerListeners() {
        // BannerListeners lives as the tag of the CompositeAdapter wrapped inside the
        // EndlessAdapter; a different adapter chain fails here with a ClassCastException.
        return (BannerListeners) ((CompositeAdapter) ((EndlessAdapter) getRecyclerView().getAdapter()).getInnerAdapter()).getTag();
    }

    private void onBannersLoaded(BannersContent result) {
        // Times for the banners shown so far are sent before the new content replaces them.
        reportBannerVisibility();
        // The decoration is attached for each load result. It is added again only after
        // detachDecoration removed it during reloadData.
        attachDecoration();
        getBannerListeners().setBannersContent(result);
    }

    @Analytics
    public void refreshBanners() {
        AdsManager adsManager = getAdsManager();
        try {
            // Access checks are skipped for this load; the result reaches onBannersLoaded through
            // ContentLoadListener, which is registered as detachable on the fragment.
            adsManager.refresh(new SelectBannersContent.Params(getAdsLocation())).withSingleCommandCompleteListener(new ContentLoadListener(this)).withoutPinAccessCheck().withoutDataManagerCheck().withoutAuthorizedAccessCheck().withoutAllFoldersAccessCheck().load();
        } catch (AccessibilityException e) {
            throw new RuntimeException("Wtf ??");
        }
        Context context = isAdded() ? getActivity() : new DetachedContext();
        AdDisplayCase adDisplayCase = new AdDisplayCase(getActivity());
        Map<String, String> params = new LinkedHashMap<>();
        String adswitch = "";
        // resolveCase ignores its argument and returns "null" when ads are hidden, otherwise "0".
        // Hidden ads also block the event below, so a logged event carries "0".
        params.put("adDisplayCase", String.valueOf(adDisplayCase.resolveCase(adswitch)));
        boolean hidden = adDisplayCase.isAdsHidden();
        params.put("bannerSettingsHash", String.valueOf("0"));
        if (!(context instanceof DetachedContext) && !hidden) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Case_State", params);
        }
    }

    private void sendBannerVisibility(boolean clearTimes) {
        // Only ids whose accumulated time passes LongVisiblePredicate are included; with none, the
        // tracker gets an empty array.
        Set<Long> bannerIds = decoration.getLongVisibleBannerIds();
        // Reports every banner that has been on screen for at least 500 ms since the last clear.
        // The times are then dropped only when clearTimes is true.
        getAdsManager().tracker(getAdsLocation(), bannerIds.toArray(new Long[bannerIds.size()])).showOnScroll().requestSync();
        if (clearTimes) {
            clearVisibilityTimes();
        }
    }

    /**
     * Every report also clears the accumulated times, so each report covers only the time since
     * the previous one.
     */
    protected void reportBannerVisibility() {
        sendBannerVisibility(true);
    }

    /**
     * adsHidden is set only by resolveCase, so isAdsHidden returns false until resolveCase has
     * been called.
     */
    static class AdDisplayCase {
        private boolean adsHidden;
        private Context context;

        AdDisplayCase(Context context) {
            this.context = context;
        }

        public String resolveCase(String adswitch) {
            adsHidden = SettingsActivity.readAdsHidden(context);
            if (adsHidden) {
                return "null";
            }
            return "0";

        }

        public boolean isAdsHidden() {
            return adsHidden;
        }
    }

    /**
     * Gives the type name of the banner's current provider, or the text "null" when there is none;
     * isTrackingSource returns false, so it never blocks logging.
     */
    public static class ProviderSourceParam {
        public String describeProvider(BannersAdapter.BannerViewHolder viewHolder) {
            AdsProvider provider = viewHolder.getBanner().getCurrentProvider();
            return provider == null ? "null" : provider.getType().name();
        }

        public boolean isTrackingSource() {
            return false;
        }
    }

    /**
     * Same provider description as ProviderSourceParam, but taken from the banner itself rather
     * than from a view holder.
     */
    public static class BannerSourceParam {
        public String describeBannerProvider(AdvertisingBanner banner) {
            AdsProvider provider = banner.getCurrentProvider();
            return provider == null ? "null" : provider.getType().name();
        }

        public boolean isTrackingBanner() {
            return false;
        }
    }

    /**
     * Gives the holder's ad position as text; isIndexTracked returns false, so it never blocks
     * logging.
     */
    static class BannerIndexParam {
        public String bannerIndex(BannersAdapter.BannerViewHolder viewHolder) {
            return String.valueOf(viewHolder.getAdPosition());
        }

        public boolean isIndexTracked() {
            return false;
        }
    }

    /**
     * On a click, first notifies the listeners, then removes the banner, then sends a close event
     * for the banner's provider.
     */
    static class BannerClickListener implements View.OnClickListener {

        private final AdvertisingBanner banner;
        private final BannerListeners bannerAdapter;
        private final AdsTracker<? extends AdsTracker<?>> tracker;

        private BannerClickListener(AdvertisingBanner banner, BannerListeners bannerAdapter, AdsTracker<? extends AdsTracker<?>> tracker) {
            this.banner = banner;
            this.bannerAdapter = bannerAdapter;
            this.tracker = tracker;
        }

        @Override
        public void onClick(View view) {
            bannerAdapter.onCloseClicked();
            bannerAdapter.closeBanner(banner);
            tracker.close().requestSync();
        }
    }

    /**
     * Accepts records whose accumulated time is at least 500 ms; for example, passes of 300 ms and
     * 250 ms give 550 and pass, while 499 does not.
     */
    static class LongVisiblePredicate implements Predicate<VisibilityRecord> {

        private LongVisiblePredicate() {
        }

        @Override
        public boolean apply(VisibilityRecord visibilityRecord) {
            if (isLongVisible(visibilityRecord)) {
                return true;
            }
            return false;
        }

        public boolean isLongVisible(VisibilityRecord visibilityRecord) {
            return visibilityRecord.getTotalTime() >= 500;
        }
    }

    /**
     * Measures banner visibility during draw passes: it finds the visible positions, trims edge
     * items that show too little, and adds time to the record of each ad item in range.
     */
    static class AdsVisibilityDecoration extends RecyclerView.ItemDecoration implements BannerListener {

        /**
         * Keyed by the masked adapter item id of each banner; an entry is created the first time
         * the banner is seen in range.
         */
        private final Map<Long, VisibilityRecord> viewTimes = new HashMap<>();
        @Nullable
        private LinearLayoutManager layoutManager;
        private int firstVisible;
        private int lastVisible;

        private AdsVisibilityDecoration() {
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Passes in which the adapter structure changed are skipped, because positions may not
            // match the laid-out views then.
            if (!state.didStructureChange()) {
                try {
                    layoutManager = getLinearLayoutManager(parent);
                    super.onDrawOver(c, parent, state);
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    trackVisibleBanners(parent);
                    // The listeners receive the raw visible range, not the trimmed one used for
                    // timing.
                    getBannerAdapter(parent).setVisibleRange(firstVisible, lastVisible);
                } finally {
                    layoutManager = null;
                }
            }
        }

        @NotNull
        LinearLayoutManager getLinearLayoutManager(RecyclerView parent) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager)) {
                // The visible-position queries below need a LinearLayoutManager, so any other
                // manager fails right away.
                throw new ClassCastException("MailsListItemDecorator should be used for recyclerView with LinearLayoutManager only");
            }
            return (LinearLayoutManager) layoutManager;
        }

        @NotNull
        BannerListeners getBannerAdapter(RecyclerView parent) {
            return (BannerListeners) ((CompositeAdapter) ((EndlessAdapter) parent.getAdapter()).getInnerAdapter()).getTag();
        }

        private void trackVisibleBanners(RecyclerView parent) {
            // Edge items that are barely visible are left out, so a sliver of a banner at the top
            // or bottom does not gain time.
            int firstTrackedItem = getFirstTrackedPosition();
            int lastTrackedItem = getLastTrackedPosition();
            for (int i = firstTrackedItem; i <= lastTrackedItem; i++) {
                // Only ad view types with a stable id are tracked; items without one could not be
                // matched across passes.
                if (isAdItem(parent, i) && parent.getAdapter().getItemId(i) != RecyclerView.NO_ID) {
                    long itemId = CompositeAdapter.maskIdBits(parent.getAdapter().getItemId(i));
                    VisibilityRecord record;
                    // The first sighting stores the current time with a zero total; each later
                    // pass adds the time since the banner's last tracked pass. For example, passes
                    // at 1000 and 1016 ms add 16 ms.
                    if (!viewTimes.keySet().contains(itemId)) {
                        record = new VisibilityRecord(System.currentTimeMillis());
                        viewTimes.put(itemId, record);
                    } else {
                        record = viewTimes.get(itemId);
                        long lastTimestamp = record.getLastTimestamp();
                        record.addTime(System.currentTimeMillis() - lastTimestamp);
                        // The timestamp moves forward so the next pass adds only its own interval.
                        record.setLastTimestamp(System.currentTimeMillis());
                    }
                }
            }
        }

        private int getFirstTrackedPosition() {
            int middleVisible = getMiddlePosition();
            // Kept when its visible height is at least 5 percent of the middle view's visible
            // height; otherwise tracking starts one position lower.
            if (isViewVisibleEnough(firstVisible, middleVisible, 5)) {
                return firstVisible;
            } else {
                return firstVisible + 1;
            }
        }

        private int getLastTrackedPosition() {
            int middleVisible = getMiddlePosition();
            // Same 5 percent rule for the bottom edge; a too-small last view moves the range one
            // position up.
            if (isViewVisibleEnough(lastVisible, middleVisible, 5)) {
                return lastVisible;
            } else {
                return lastVisible - 1;
            }
        }

        private boolean isAdItem(RecyclerView parent, int position) {
            // View types of 10000 or more are treated as ad items.
            return parent.getAdapter().getItemViewType(position) >= 10000;
        }

        private int getMiddlePosition() {
            // Integer midpoint; for example, positions 3 and 8 give 5.
            return (firstVisible + lastVisible) / 2;
        }

        // Compares the visible height of the view at position with the visible height of the middle view.
        private boolean isViewVisibleEnough(int position, int middleVisible, int minVisiblePercents) {
            // A position with no laid-out view counts as not visible enough.
            View expectedView = layoutManager.findViewByPosition(position);
            if (expectedView != null) {
                Rect visibleRect = new Rect();
                expectedView.getLocalVisibleRect(visibleRect);
                Rect middleBannerVisibleRect = new Rect();
                View viewByPosition = layoutManager.findViewByPosition(middleVisible);
                viewByPosition.getLocalVisibleRect(middleBannerVisibleRect);
                // For example, 8 visible pixels against a middle view showing 200 gives 4 percent,
                // below the 5 percent used by the callers.
                double percent = visibleRect.height() * 1.0 / middleBannerVisibleRect.height() * 100;
                return percent >= minVisiblePercents;
            }
            return false;
        }

        private Set<Long> getLongVisibleBannerIds() {
            return filterIds(viewTimes, new LongVisiblePredicate());
        }

        /**
         * Builds a new set, so later changes to the map do not affect the returned ids.
         */
        private Set<Long> filterIds(Map<Long, VisibilityRecord> ids, Predicate<VisibilityRecord> predicate) {
            Set<Long> result = new HashSet<>();
            for (Map.Entry<Long, VisibilityRecord> entry : ids.entrySet()) {
                VisibilityRecord record = entry.getValue();
                if (predicate.apply(record)) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }

        private void clearTimes() {
            viewTimes.clear();
        }

        private void removeTimeFor(long id) {
            viewTimes.remove(id);
        }

        @Override
        public void onBannerClosed(AdvertisingBanner banner) {
            // A closed banner drops its record, so it starts from zero if it is tracked again.
            removeTimeFor(banner.getId());
        }
    }

    /**
     * Accumulated on-screen time in milliseconds plus the time of the last pass that counted this
     * banner; the total starts at zero.
     */
    static class VisibilityRecord {
        private long totalTime;
        private long lastTimestamp;

        private VisibilityRecord(long timestamp) {
            this.lastTimestamp = timestamp;
        }

        public void addTime(long time) {
            totalTime += time;
        }

        public long getLastTimestamp() {
            return lastTimestamp;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public void setLastTimestamp(long timestamp) {
            this.lastTimestamp = timestamp;
        }

        @Override
        public String toString() {
            // Shows the total in seconds; for example, 1500 ms gives "1.5".
            return "" + totalTime * 1.0 / 1000;
        }
    }

    /**
     * Handles a banner click: sends pending visibility, sends an open event for the banner's
     * current provider, then logs the click with its ad index and source.
     */
    public class BannerClickHandler implements ResultCallback3<BannersAdapter.BannerViewHolder> {

        @Override
        @Analytics
        public void onResult(BannersAdapter.BannerViewHolder bannerViewHolder) {
            reportBannerVisibility();
            AdsProvider currentProvider = bannerViewHolder.getBanner().getCurrentProvider();
            getAdsManager().tracker(getAdsLocation(), currentProvider).open().requestSync();

            Context context = isAdded() ? getActivity() : new DetachedContext();
            BannerIndexParam bannerIndexParam = new BannerIndexParam();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("Click"));
            params.put("adIndex", String.valueOf(bannerIndexParam.bannerIndex(bannerViewHolder)));
            boolean isIndexTracked = bannerIndexParam.isIndexTracked();
            ProviderSourceParam providerSourceParam = new ProviderSourceParam();
            params.put("adSource", String.valueOf(providerSourceParam.describeProvider(bannerViewHolder)));
            boolean isSourceTracked = providerSourceParam.isTrackingSource();
            // Both tracked flags are false, so the event is logged whenever the fragment is
            // attached.
            if (!(context instanceof DetachedContext) && !isIndexTracked && !isSourceTracked) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Banner_Action", params);
            }
        }
    }

    /**
     * Ties banners to the header refresh cycle: a refresh start reloads banners, completion sends
     * the folder counter event, and an update notifies the banner listeners.
     */
    public abstract class HeadersRefreshCallback<T extends MailItem<?>> implements BaseMessagesController.OnRefreshControllerCallback<T> {
        @Override
        public void onRefreshHeadersComplete() {
            onAccessEvent(new GetCurrentFolderCounterEvent(BaseAdvertisingFragment.this));
        }

        @Override
        public void onRefreshHeadersStarted() {
            refreshBanners();
        }

        @Override
        public void onUpdateHeadersComplete(List<T> items) {
            getBannerListeners().onHeadersUpdated();
        }
    }

    /**
     * Delivers the banner load result back to the fragment; it registers itself as detachable when
     * created.
     */
    static class ContentLoadListener extends DetachableCompleteListener<BaseAdvertisingFragment> {
        private static final long serialVersionUID = -2048197861352358771L;

        protected ContentLoadListener(BaseAdvertisingFragment delegate) {
            super(delegate);
            delegate.addDetachable(this);
        }

        /**
         * A completion without a result does nothing, so the banners stay as they were.
         */
        @Override
        public void onComplete(BaseAdvertisingFragment holder, CommandResult commandDelegate) {
        }

        @Override
        public <Result> void onComplete(BaseAdvertisingFragment delegate, CommandResult<?, Result> commandDelegate, Result result) {
            delegate.onBannersLoaded((BannersContent) extractContent(result));
        }

        private <Content, Result> Content extractContent(Result result) {
            // An OK status yields its data; any other result is cast to CommonResponse, and a
            // result of another type fails with a ClassCastException.
            return result instanceof CommandStatus.OK ? (Content) ((CommandStatus.OK) result).getData() : (Content) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    /**
     * Reads the current folder's message count, or 0 when that folder is not found, and passes it
     * to the tracker's injectError.
     */
    public static class GetCurrentFolderCounterEvent extends FragmentAccessEvent<BaseAdvertisingFragment> {
        private static final long serialVersionUID = -2825312968359798870L;

        protected GetCurrentFolderCounterEvent(BaseAdvertisingFragment delegate) {
            super(delegate);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            BaseAdvertisingFragment fragment = getFragmentOrThrow();
            MailBoxFolder folder = dataManager.getFolder(holder, dataManager.getCurrentFolderId());
            int messagesCount = folder == null ? 0 : folder.getMessagesCount();
            fragment.getAdsManager().tracker(fragment.getAdsLocation(), new AdsProvider[0]).injectError(messagesCount);
            // Completion is signalled only after the count was passed on; an
            // AccessibilityException above skips it.
            onEventComplete();
        }
    }

    /**
     * The ad source of an event is the type of the banner's current provider; the event is
     * skipped when the banner has no provider.
     */
    public static class BannerSourceEvaluator {

        /**
         * Once set it stays true for later calls on the same instance, even when a banner with a
         * provider follows.
         */
        private boolean skipped;

        public String evaluate(AdvertisingBanner banner) {
            // A null banner is handled like a banner without a provider.
            AdsProvider provider = banner == null ? null : banner.getCurrentProvider();
            if (provider == null) {
                skipped = true;
                return null;
            }
            return String.valueOf(provider.getType());
        }

        public boolean isSkipped() {
            return skipped;
        }
    }

    public static class HolderSourceEvaluator extends BannerSourceEvaluator {

        /**
         * Delegates to the banner overload with the holder's banner, so the same skip rule
         * applies.
         */
        public String evaluate(BannersAdapter.BannerViewHolder holder) {
            return evaluate(holder.getBanner());
        }
    }
}
