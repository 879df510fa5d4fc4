/*
 * Tests the ad pieces one at a time, each built directly on the plain Robolectric application.
 * PositionsConverter gets an Items adapter for the messages and another for the banners with a
 * GridPositionSpec, and rebuild() lays out the flat list. BannerListeners is wired to a single
 * Recorder that implements every listener interface, so each call shows which part it reached.
 * FakeBinder replaces the ad request and the validity check, so ExternalProviderBannerBinder's
 * timeout runs on the paused looper clock. The plate tests write launch_count and the
 * "_last_modified" preferences directly to steer ShowCounter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.ui.RequestCode;

/**
 * Banners placed in the message list, the provider fallback when an ad network has no
 * ad, and the rules that decide when a promo plate shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsRulesTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    // ---- banner positions in the list ----

    @Test
    public void bannersGoBetweenMessagesAtTheSpecPositions() {
        PositionsConverter positions = new PositionsConverter(new StrategyPositionConverter.StableIdConverter(new Items(10)));
        assertEquals(10, positions.getCount());

        // First banner at 2, then one every 3 messages: banner slots 2 and 6 of the flat list.
        positions.addAdapter(1, new StrategyPositionConverter.StableIdConverter(new Items(2)), new GridPositionSpec(2, 3, 0));
        positions.rebuild();

        // Ten messages plus two banners make twelve rows.
        assertEquals(12, positions.getCount());
        assertEquals(1, positions.getEntry(2).getAdapterIndex());
        assertEquals(0, positions.getEntry(2).getRelativePosition());
        assertEquals(1, positions.getEntry(6).getAdapterIndex());
        assertEquals(1, positions.getEntry(6).getRelativePosition());
        // findAdPosition maps a banner's index back to its flat position, the inverse of getEntry
        // for banner rows.
        assertEquals(2, positions.findAdPosition(0));
        assertEquals(6, positions.findAdPosition(1));
        // The messages keep their order around the banners.
        assertEquals(0, positions.getEntry(0).getAdapterIndex());
        // Flat position 3 holds message 2, because message positions skip the banner at 2.
        assertEquals(2, positions.getEntry(3).getRelativePosition());
    }

    @Test
    public void tooFewMessagesShowNoBanner() {
        PositionsConverter positions = new PositionsConverter(new StrategyPositionConverter.StableIdConverter(new Items(2)));
        // With only two messages this spec places no banner, so the count stays at two.
        positions.addAdapter(1, new StrategyPositionConverter.StableIdConverter(new Items(1)), new GridPositionSpec(0, 3, 5));
        positions.rebuild();

        assertEquals(2, positions.getCount());
        // -1 means banner 0 has no place in the flat list.
        assertEquals(-1, positions.findAdPosition(0));
    }

    @Test
    public void clearDropsTheBannersAndKeepsTheMessages() {
        PositionsConverter positions = new PositionsConverter(new StrategyPositionConverter.StableIdConverter(new Items(10)));
        positions.addAdapter(1, new StrategyPositionConverter.StableIdConverter(new Items(2)), new GridPositionSpec(2, 3, 0));
        positions.rebuild();

        // clear removes the banner adapter; the count is read only after the next rebuild lays the
        // list out again.
        positions.clear();
        positions.rebuild();

        assertEquals(10, positions.getCount());
        assertEquals(-1, positions.findAdPosition(0));
    }

    // ---- the list's banner listeners ----

    @Test
    public void bannerListenersReachEveryRegisteredPart() {
        // One recorder is registered in every role, so each assertion below tells which listener a
        // BannerListeners call reached.
        BannerListeners listeners = new BannerListeners();
        Recorder recorder = new Recorder();
        listeners.addLoadingListener(recorder);
        listeners.setBannerListener(recorder);
        listeners.setContentListener(recorder);
        listeners.setRefreshListener(recorder);
        listeners.setCloseListener(recorder);
        listeners.setVisibilityListener(recorder);
        listeners.addSelectionListener(recorder);
        listeners.addPlusOneListener(recorder);
        listeners.addConnectionQualityListener(recorder);
        listeners.addActivityLifecycleListener(recorder);

        BannersContent content = new BannersContent();
        listeners.setBannersContent(content);
        // Compared by identity: the same content object must be passed through, not a copy.
        assertTrue(recorder.content == content);

        AdvertisingBanner banner = new AdvertisingBanner();
        listeners.closeBanner(banner);
        assertTrue(recorder.closed == banner);

        listeners.setEditMode(true);
        assertTrue(recorder.loading);

        listeners.clearBanners();
        // clearBanners resets the registered parts once.
        assertEquals(1, recorder.resets);

        ResultCallback3<BannersAdapter.BannerViewHolder> clickHandler = new ResultCallback3<BannersAdapter.BannerViewHolder>() {
            @Override
            public void onResult(BannersAdapter.BannerViewHolder result) {
            }
        };
        listeners.setBannerClickHandler(clickHandler);
        assertTrue(recorder.holderListener == clickHandler);

        BannerClickListenerFactory factory = new BannerClickListenerFactory() {
            @Override
            public View.OnClickListener createClickListener(AdvertisingBanner banner) {
                return null;
            }
        };
        listeners.setListener(factory);
        assertTrue(recorder.closeFactory == factory);

        listeners.onDataSetEmpty();
        listeners.onDataSetFilled();
        // The recorder appends in call order, so an empty data set clears the selection and a
        // filled one restores it.
        assertEquals("cleared restored ", recorder.selection.toString());

        listeners.pause();
        assertEquals(1, recorder.resumes);

        listeners.handleRequestResult(RequestCode.PLUS_ONE, 7, null);
        // The result code reaches the listener unchanged.
        assertEquals(7, recorder.resultCode);

        Bundle state = new Bundle();
        listeners.saveState(state);
        listeners.restoreState(state);
        // saveState and restoreState each reach the listener once.
        assertEquals(2, recorder.stateCalls);

        listeners.removeBannerListener(recorder);
        listeners.closeBanner(new AdvertisingBanner());
        // The recorder still holds the first banner, so the close that followed
        // removeBannerListener did not reach it.
        assertTrue(recorder.closed == banner);
    }

    // ---- provider fallback ----

    @Test
    public void providerBinderRequestsOnceAndFailsOnTimeout() {
        LoadRecorder loads = new LoadRecorder();
        FakeBinder binder = new FakeBinder(mApp, bannerWithTimeout(1000), loads);

        // onShown runs twice but requests the ad only once.
        binder.onShown();
        binder.onShown();
        assertEquals(1, binder.requests);
        assertFalse(binder.isTimedOut());

        // The paused looper clock moves exactly 1000 ms, up to the banner's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(binder.isTimedOut());
        assertEquals(1, loads.failed);
        // A late error after the timeout is not reported a second time.
        binder.reportBindError("loading");
        assertEquals(1, loads.failed);
    }

    @Test
    public void providerBinderWithItsAdInTimeIsNotTimedOut() {
        LoadRecorder loads = new LoadRecorder();
        FakeBinder binder = new FakeBinder(mApp, bannerWithTimeout(1000), loads);

        binder.onShown();
        // Set valid before notifyListenerShown, so the binder finds a valid ad when it reports the
        // show.
        binder.valid = true;
        binder.notifyListenerShown();
        // The same 1000 ms that timed out the other binder passes here, but the ad came first, so
        // no timeout and no failure follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertFalse(binder.isTimedOut());
        assertEquals(1, loads.loaded);
        assertEquals(0, loads.failed);
    }

    @Test
    public void interstitialWithoutAdFallsBackOnce() {
        SelectionRecorder selection = new SelectionRecorder();
        FacebookInterstitialAd ad = new FacebookInterstitialAd(mApp, new Interstitial(), selection);

        ad.load();
        // The outcome of load reaches the listener through the main looper, so counts are read
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, selection.failed);
        assertEquals(0, selection.loaded);

        // A destroyed interstitial tells nobody.
        ad.load();
        // Destroyed before the looper runs, so the second load's outcome reaches nobody and failed
        // stays at 1.
        ad.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, selection.failed);
    }

    @Test
    public void adLinksGetTheirClickHandler() {
        // One extras map is shared by all calls; only the data query value adds entries to it.
        Map<String, String> extras = new HashMap<>();
        assertTrue(AdActionFactory.create(mApp, "p", Uri.parse("ad://store?store_id=x"), extras) instanceof StoreAdAction);
        assertTrue(AdActionFactory.create(mApp, "p", Uri.parse("ad://open_link?link=y"), extras) instanceof OpenLinkAction);
        assertTrue(AdActionFactory.create(mApp, "p", Uri.parse("ad://other"), extras) instanceof FallbackAdAction);
        // A store link with a video_url but no store_id gets no action at all.
        assertNull(AdActionFactory.create(mApp, "p", Uri.parse("ad://store?video_url=v"), extras));
        // Uri.encode keeps the JSON as one query value; its key "k" and value "v" end up in
        // extras.
        AdActionFactory.create(mApp, "p", Uri.parse("ad://store?data=" + Uri.encode("{\"k\":\"v\"}")), extras);
        assertEquals("v", extras.get("k"));
    }

    // ---- plates: limit, close, one plate a day ----

    @Test
    public void plateShowsUntilItsLimitIsUsedUp() {
        // Five launches are enough for a plate to show; zero are not, as
        // plateWaitsForEnoughLaunches shows.
        setLaunchCount(5);
        String key = PlateType.INVITE_ANDROID.getPrefKey();

        // Each call builds a new counter, so the shows recorded live in preferences; two recorded
        // shows use up this plate's limit.
        assertTrue(counter(key).shouldShow());
        counter(key).recordShow();
        assertTrue(counter(key).shouldShow());
        counter(key).recordShow();
        assertFalse(counter(key).shouldShow());
    }

    @Test
    public void closedPlateStaysHidden() {
        setLaunchCount(5);
        String key = PlateType.INVITE_ANDROID.getPrefKey();

        // Closing hides the plate even though none of its shows were used.
        counter(key).markClosed();
        assertFalse(counter(key).shouldShow());
    }

    @Test
    public void plateWaitsForEnoughLaunches() {
        setLaunchCount(0);
        assertFalse(counter(PlateType.INVITE_ANDROID.getPrefKey()).shouldShow());
    }

    @Test
    public void anotherPlateShownTodayComesFirst() {
        setLaunchCount(5);
        String other = PlateType.SHARE_UNIFIED.getPrefKey();
        String mine = PlateType.INVITE_ANDROID.getPrefKey();

        // A show of another plate today keeps this plate from showing on the same day.
        counter(other).recordShow();
        assertFalse(counter(mine).shouldShow());

        // A day later the other plate no longer holds the place.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putLong(other + "_last_modified", System.currentTimeMillis() - 2 * 86400000L).apply();
        assertTrue(counter(mine).shouldShow());
    }

    // ---- helpers ----

    private ShowCounter counter(String key) {
        // Key and name are the same string here, so every counter for one plate reads the same
        // preferences.
        return new ShowCounter.OrdinalShowCounter(mApp, key, key, 1, 2);
    }

    private void setLaunchCount(long count) {
        // apply() updates the in-memory preferences at once, so the next counter created sees the
        // new count.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong("launch_count", count).apply();
    }

    private static AdvertisingBanner bannerWithTimeout(int delayMs) {
        AdsProvider provider = new AdsProvider();
        // The provider's delay timeout is the deadline the binder starts when the banner is shown.
        provider.setDelayTimeout(delayMs);
        AdvertisingBanner banner = new AdvertisingBanner();
        banner.setAdsProviders(Collections.singletonList(provider));
        banner.moveToNext();
        BannersContent content = new BannersContent();
        List<AdvertisingBanner> banners = new ArrayList<>();
        banners.add(banner);
        content.setAdvertisingBanners(banners);
        // The banner and its content point at each other: the content lists the banner and the
        // banner refers back to its content.
        banner.setBannersContent(content);
        return banner;
    }

    /**
     * Counts requestAd calls instead of loading anything, and lets the test decide through valid
     * whether the banner counts as valid.
     */
    static class FakeBinder extends ExternalProviderBannerBinder {
        int requests;
        boolean valid;

        FakeBinder(Context context, AdvertisingBanner banner, BannerLoadListener listener) {
            super(context, banner, Advertising.Location.FOLDER, listener);
        }

        @Override
        protected boolean isBannerValid() {
            return valid;
        }

        @Override
        protected void requestAd() {
            requests++;
        }
    }

    /**
     * Counts load results, so the tests can check each outcome is reported exactly once.
     */
    static class LoadRecorder implements BannerLoadListener {
        int loaded;
        int failed;

        @Override
        public void onBannerLoaded() {
            loaded++;
        }

        @Override
        public void onBannerLoadFailed() {
            failed++;
        }
    }

    /**
     * Counts interstitial load results; refresh requests are ignored.
     */
    static class SelectionRecorder implements RefreshRequestListener {
        int loaded;
        int failed;

        @Override
        public void onAdsLoaded() {
            loaded++;
        }

        @Override
        public void onAdsFailed() {
            failed++;
        }

        @Override
        public void onRefreshRequested() {
        }
    }

    /**
     * Keeps the last value or a count for every call, so one instance can check every listener
     * role.
     */
    static class Recorder implements BannerListeners.LoadingListener, BannerListener, BannerListeners.ContentListener,
            BannerListeners.RefreshListener, BannerListeners.CloseListener, BannerListeners.VisibilityListener,
            BannerListeners.FolderSelectionListener, BannerListeners.PlusOneListener,
            BannerListeners.ConnectionQualityListener, BannerListeners.ActivityLifecycleListener {
        BannersContent content;
        AdvertisingBanner closed;
        boolean loading;
        int resets;
        ResultCallback3<BannersAdapter.BannerViewHolder> holderListener;
        BannerClickListenerFactory closeFactory;
        /**
         * Names are appended in call order, so one string shows both which calls came and their
         * order.
         */
        StringBuilder selection = new StringBuilder();
        int resumes;
        int resultCode;
        int stateCalls;

        @Override
        public void onBannersLoaded(BannersContent content) {
            this.content = content;
        }

        @Override
        public void onBannerClosed(AdvertisingBanner banner) {
            closed = banner;
        }

        @Override
        public void setLoading(boolean isLoading) {
            loading = isLoading;
        }

        @Override
        public void reset() {
            resets++;
        }

        @Override
        public void setHolderListenerApi(ResultCallback3<BannersAdapter.BannerViewHolder> holderListener) {
            this.holderListener = holderListener;
        }

        @Override
        public void setCloseListenerApi(BannerClickListenerFactory factory) {
            closeFactory = factory;
        }

        @Override
        public void onSelectionCleared() {
            selection.append("cleared ");
        }

        @Override
        public void onSelectionRestored() {
            selection.append("restored ");
        }

        @Override
        public void onResume() {
            resumes++;
        }

        @Override
        public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
        }

        @Override
        public void saveInstanceState(Bundle outState) {
            stateCalls++;
        }

        @Override
        public void restoreInstanceState(Bundle savedInstanceState) {
            stateCalls++;
        }
    }

    /**
     * A list of count items whose ids are their positions.
     */
    static class Items extends RecyclerView.Adapter<Items.Holder> {
        private final int mCount;

        Items(int count) {
            mCount = count;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holders get empty views, and binding does nothing, because the tests read only
            // counts and entries.
            return new Holder(new View(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        static class Holder extends RecyclerView.ViewHolder implements OnPositionListener {
            Holder(View itemView) {
                super(itemView);
            }

            /**
             * The position callbacks do nothing; no test depends on them.
             */
            @Override
            public void onPositionChanged(int position) {
            }

            @Override
            public void onPositionSelected(int position) {
            }
        }
    }
}
