/*
 * Merges a mail message adapter, an optional banner adapter and optional extra adapters into one
 * RecyclerView list. A PositionsConverter maps each list position to a slot: 0 for messages, 1 for
 * banners when present, and later slots for extra entries. The constructors build the converter
 * and the matching adapter array in the same slot order, then wire a BannerListeners tag that
 * receives data-set and banner events. When banners load, applySettings places the banner slot on
 * a grid taken from the advertising settings and rebuilds positions, and a state event is then
 * logged for analytics.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapterWrapper")
public class BannersAdapterWrapper extends CompositeAdapter<BannerListeners> implements BannerListeners.LoadingListener {

    BannersAdapter bannerHandler;
    BaseMailMessagesAdapter<?, ?> adapter;

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, AdapterEntry... entries) {
        // Without a banner adapter, extra entries take slots from 1 on.
        this(adapter, createCustomIdProvider(adapter), entries);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, BannersAdapter bannersAdapter, AdapterEntry... entries) {
        this(adapter, createCustomIdProvider(adapter), bannersAdapter, entries);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, StrategyPositionConverter.AdapterDelegate provider, AdapterEntry... entries) {
        this(adapter, createAdapterChain(provider, entries, 1), collectAdapters(adapter, entries));
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, StrategyPositionConverter.AdapterDelegate provider, BannersAdapter bannersAdapter, AdapterEntry... entries) {
        this(adapter, createAdapterChain(provider, entries), collectAdaptersWithBanners(adapter, bannersAdapter, entries));
        // Listener wiring runs after the chained constructor because it needs the converter built
        // there.
        setBannerHandler(bannersAdapter);
    }

    private BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, ObservableItemList positions, RecyclerView.Adapter<? extends OnPositionListener>... adapters) {
        super(positions, new BannerListeners(), adapters);
        setHasStableIds(adapter.hasStableIds());
        setBaseAdapter(adapter);
        // The rebuild computes the merged positions once every adapter is registered.
        getWrappedAdapter().rebuild();
    }

    public void setBaseAdapter(BaseMailMessagesAdapter<?, ?> adapter) {
        this.adapter = adapter;
        BannerListeners listeners = getTag();
        if (listeners != null) {
            listeners.setMessagesAdapter(adapter);
            // The message adapter's data-set callbacks become empty and filled events on the
            // listeners.
            adapter.setDataSetListener(new AdapterViewStateListener(listeners));
        }
    }

    private void setBannerHandler(BannersAdapter handler) {
        bannerHandler = handler;
        final BannerListeners listeners = getTag();
        if (listeners != null) {
            if (handler != null) {
                listeners.setPositionsListener(new BannerListeners.PositionsListener(getWrappedAdapter(), handler));
                // Each cast requires the banner adapter to implement that listener interface; if
                // one is missing, construction fails with ClassCastException.
                listeners.setQuickActionAdapter((BaseQuickActionAdapter) handler);
                listeners.setBannerListener((BannerListener) handler);
                listeners.setContentListener((BannerListeners.ContentListener) handler);
                listeners.addLoadingListener((BannerListeners.LoadingListener) handler);
                // The wrapper also registers itself as a loading listener, so onBannersLoaded runs
                // and lays out the banner slot when content arrives.
                listeners.addLoadingListener(this);
                listeners.setRefreshListener((BannerListeners.RefreshListener) handler);
                listeners.setVisibilityListener((BannerListeners.VisibilityListener) handler);
                listeners.setCloseListener((BannerListeners.CloseListener)handler);
            }
        }
    }

    private static <T extends BaseMailMessagesAdapter<?, ?>> StrategyPositionConverter.AdapterDelegate createCustomIdProvider(final T adapter) {
        return new StrategyPositionConverter.AdapterDelegate(adapter) {

            @Override
            public Comparable<?> getCustomId(int position) {
                // Slot 0 rows are identified by the message item's id, which must be Comparable
                // for the cast to succeed.
                return (Comparable<?>) ((BaseMailMessagesAdapter) getAdapter()).getItem(position).getId();
            }
        };
    }

    private static ObservableItemList createAdapterChain(StrategyPositionConverter.AdapterDelegate provider, AdapterEntry[] entries) {
        // With a banner adapter, slot 1 is taken, so entries start at 2.
        return createAdapterChain(provider, entries, 2);
    }

    private static ObservableItemList createAdapterChain(StrategyPositionConverter.AdapterDelegate provider, AdapterEntry[] entries, int firstSlot) {
        // The converter is seeded with the message adapter's id provider as slot 0. It also serves
        // as the list notifier that getWrappedAdapter reads back.
        PositionsConverter positions = new PositionsConverter(provider);
        for (int i = 0; i < entries.length; i++) {
            // Slot 0 is the base adapter and slot 1 is kept for banners when present (see
            // applySettings), so extra entries start at firstSlot. For example, with banners
            // entries[0] goes to slot 2.
            positions.addAdapter(i + firstSlot, entries[i].getIdProvider(), entries[i].getPolicy());
        }
        return positions;
    }

    @Override
    protected ObservableItemList getNotifier() {
        // The notifier is the converter itself; getWrappedAdapter calls super.getNotifier to reach
        // the same object without recursing into this override.
        return getWrappedAdapter();
    }

    public void applySettings(AdvertisingSettings settings) {
        // The converter is cleared, and the banner slot is added again at index 1 with a
        // GridPositionSpec built from the settings' first position, interval and minimum letter
        // count. The rebuild then recomputes positions, and only afterwards are the settings
        // handed to the converter.
        getWrappedAdapter().clear();
        getWrappedAdapter().addAdapter(1, new StrategyPositionConverter.AdapterDelegate(bannerHandler) {
            @Override
            public Comparable getCustomId(int position) {
                // Banner rows use the banner adapter's own item id as their custom id.
                return getAdapterItemId(position);
            }

            public Long getAdapterItemId(int position) {
                return getAdapter().getItemId(position);
            }
        }, new GridPositionSpec(settings.getFirstPosition(), settings.getInterval(), settings.getLetterInjectionMin()));
        getWrappedAdapter().rebuild();
        getWrappedAdapter().setAdvertisingSettings(settings);
    }

    public void insertAdapter(int index, StrategyPositionConverter.AdapterDelegate<? extends OnPositionListener, ? extends Comparable> provider, PositionSpec spec){
        // Unlike applySettings and resetBanners, this does not call rebuild.
        getWrappedAdapter().addAdapter(index, provider, spec);
    }

    public void resetBanners() {
        // Unlike applySettings, no banner slot is added back between the clear and the rebuild.
        getWrappedAdapter().clear();
        getWrappedAdapter().rebuild();
    }

    private static RecyclerView.Adapter<? extends OnPositionListener>[] collectAdapters(BaseMailMessagesAdapter<?, ?> adapter, AdapterEntry... entries) {
        List<RecyclerView.Adapter> array = new ArrayList<RecyclerView.Adapter>();
        // Array order must match the converter's slot numbers: the message adapter first, then
        // entries in their given order.
        array.add(adapter);
        return appendAdapters(array, entries);
    }

    private static RecyclerView.Adapter<? extends OnPositionListener>[] collectAdaptersWithBanners(BaseMailMessagesAdapter<?, ?> adapter, BannersAdapter bannersAdapter, AdapterEntry... entries) {
        List<RecyclerView.Adapter> array = new ArrayList<RecyclerView.Adapter>();
        array.add(adapter);
        // The banner adapter sits second to match slot 1.
        array.add(bannersAdapter);
        return appendAdapters(array, entries);
    }

    private static RecyclerView.Adapter<? extends OnPositionListener>[] appendAdapters(List<RecyclerView.Adapter> array, AdapterEntry... entries) {
        for (AdapterEntry entry : entries) {
            array.add(entry.getAdapter());
        }
        return array.toArray(new RecyclerView.Adapter[array.size()]);
    }

    protected PositionsConverter getWrappedAdapter() {
        return (PositionsConverter) super.getNotifier();
    }

    @Override
    public long getItemId(int position) {
        // Long.MIN_VALUE marks the position one past the end, and every position while there are
        // no messages; for example, with five rows, position 5 gets it.
        return position == getItemCount() || adapter.getItemCount() == 0 ? Long.MIN_VALUE : super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // While the message adapter is empty the whole list reports zero rows, so banners and
        // extra entries never show on their own. For example, with no messages and three converter
        // rows, this returns 0.
        return adapter.getItemCount() > 0 ? getWrappedAdapter().getCount() : 0;
    }

    Context getAdapterContext() {
        // This context picks the analytics logger, and logging is skipped when it is a
        // DetachedContext.
        return adapter.getContext();
    }

    @Override
    @Analytics
    public void onBannersLoaded(BannersContent content) {
        // Settings are applied first so the display case below sees banner positions for the new
        // content.
        applySettings(content.getSettings());
        Context adapterContext = getAdapterContext();
        // A LinkedHashMap keeps the extras in the order they are added.
        Map<String, String> extras = new LinkedHashMap<String, String>();
        AdDisplayCaseInfo displayCaseInfo = new AdDisplayCaseInfo(asWrapper());
        extras.put("adDisplayCase", String.valueOf(displayCaseInfo.getDisplayCase(content)));
        boolean manuallyChangedConfig = displayCaseInfo.isEnabled();
        BannerSettingsInfo settingsInfo = new BannerSettingsInfo();
        extras.put("bannerSettingsHash", String.valueOf(settingsInfo.computeSettingsHash(content)));
        manuallyChangedConfig = manuallyChangedConfig || settingsInfo.hasChangedSettings();
        ClosedBannersInfo closedBannersInfo = new ClosedBannersInfo();
        extras.put("closedBanners", String.valueOf(closedBannersInfo.computeClosedIds(content)));
        manuallyChangedConfig = manuallyChangedConfig || closedBannersInfo.hasClosedBanners();
        // The event is sent only from a context that is not a DetachedContext, and only when none
        // of the three checks reports a manually changed configuration.
        if (!(adapterContext instanceof DetachedContext)
                && !manuallyChangedConfig) {
            AnalyticsLoggerProvider.getAnalyticsLogger(adapterContext).logEvent("Ad_Case_State", extras);
        }
    }

    /**
     * The list's banner listeners; plates register here for the screen's events.
     */
    public BannerListeners getBannerHandler() {
        return getTag();
    }

    private BannersAdapterWrapper asWrapper() {
        return this;
    }

    static class ClosedBannersInfo {

        public boolean hasClosedBanners() {
            return false;
        }

        /**
         * Lists the indexes of banners with a positive close timestamp, each followed by a comma
         * and a space. For example, with three banners where the first and third are closed, the
         * result is "0, 2, "; with none closed it is empty.
         */
        public String computeClosedIds(BannersContent content) {
            int index = 0;
            StringBuilder builder = new StringBuilder();
            for (AdvertisingBanner banner : content.getBanners()) {
                if(banner.getCloseTimestamp() > 0) {
                    builder.append(index).append(", ");
                }
                index++;
            }
            return builder.toString();
        }
    }

    static class BannerSettingsInfo {

        public boolean hasChangedSettings() {
            return false;
        }

        public String computeSettingsHash(BannersContent content) {
            // Encodes the settings object's hashCode as a string.
            return String.valueOf(content.getSettings().hashCode());
        }
    }

    static class AdDisplayCaseInfo {

        private final BannersAdapterWrapper wrapper;

        AdDisplayCaseInfo(BannersAdapterWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public boolean isEnabled() {
            return false;
        }

        public String getDisplayCase(BannersContent content) {
            // Case 1 wins whenever any banner is placed. Case 2 applies when the list has fewer
            // rows than the first banner position, for example 3 rows against a first position of
            // 5. Otherwise the case is 3.
            String adCase;
            if (hasVisibleBanners(content)) {
                adCase = "1";
            } else if (wrapper.getItemCount() < content.getSettings().getFirstPosition()) {
                // not enough emails
                adCase = "2";
            } else {
                // hasn't banners
                adCase = "3";
            }
            return adCase;
        }

        private boolean hasVisibleBanners(BannersContent content) {
            boolean visibleBanners = false;
            // Each banner index is looked up in the converter, and a non-negative ad position
            // counts as visible; the loop checks every banner even after a match.
            for (int i = 0; i < content.getBanners().size(); i++) {
                if (wrapper.getWrappedAdapter().findAdPosition(i) >= 0) {
                    visibleBanners = true;
                }
            }
            return visibleBanners;
        }


    }

    static class AdapterViewStateListener implements BaseQuickActionAdapter.DataSetListener {

        private final BannerListeners presenter;

        public AdapterViewStateListener(BannerListeners listeners) {
            presenter = listeners;
        }

        @Override
        public void onDataSetChanged(boolean isDataSetEmpty, Object lastRequest) {
            // The last request value is not used; only emptiness decides which listener event
            // fires.
            if (isDataSetEmpty) {
                presenter.onDataSetEmpty();
            } else {
                presenter.onDataSetFilled();
            }
        }
    }

    /**
     * Encapsulates the logic about the rules for displaying the additional adapter.
     */
    public static class AdapterEntry {

        private RecyclerView.Adapter<? extends OnPositionListener> adapter;
        private PositionSpec injectionPolicy;
        private StrategyPositionConverter.AdapterDelegate idProvider;

        public AdapterEntry(RecyclerView.Adapter<? extends OnPositionListener> adapter) {
            this.adapter = adapter;
            // By default the entry uses a DividedPositionSpec with both values 0, and ids come
            // from the adapter's stable ids through StableIdConverter.
            injectionPolicy = new DividedPositionSpec(0, 0);
            idProvider = new StrategyPositionConverter.StableIdConverter(this.adapter);
        }

        public void setPolicy(PositionSpec policy) {
            // The policy is read when the wrapper is constructed, so it must be set before the
            // entry is passed to a wrapper constructor.
            injectionPolicy = policy;
        }

        public RecyclerView.Adapter<? extends OnPositionListener> getAdapter() {
            return adapter;
        }

        public PositionSpec getPolicy() {
            return injectionPolicy;
        }

        public StrategyPositionConverter.AdapterDelegate getIdProvider() {
            return idProvider;
        }
    }
}
