package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.JobTestSupport.await;
import static ru.pelraro.JobTestSupport.find;
import static ru.pelraro.JobTestSupport.runStartedJobs;
import static ru.pelraro.JobTestSupport.startGreenMail;
import static ru.pelraro.JobTestSupport.useAccount;
import static ru.pelraro.JobTestSupport.useApiServer;
import static ru.pelraro.JobTestSupport.useImapAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.PlateBindDelegate;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MutableConfiguration;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.sync.AdvertisingSyncTaskService;
import ru.pelraro.ui.SlideStackActivity;

import standin.mailapi.MailApiServer;

/**
 * Ads from their starts: the ad configuration comes from the mail API stand-in; the message list
 * places its banner as the configuration says, falls back from a network whose stand-in has no ad
 * and reports the banner's closing through the advertising sync job; the splash goes on when its
 * interstitial's networks have no ad; a permission plate shows and acts. The measured connection
 * must be good for any of it, as the connection class library measures it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {

    private static final String LOGIN = "bob@example.test";
    private static final String PASSWORD = "secret";

    private MailApiServer mServer;
    private GreenMail mGreenMail;
    private Context mContext;
    private String mTrack;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mContext = RuntimeEnvironment.getApplication();
        mTrack = "http://127.0.0.1:" + useApiServer(mContext, mServer) + "/api/v1/ads/track?event=";
        ConnectionClassManager.getInstance().reset();
    }

    @After
    public void tearDown() throws Exception {
        // the next test's app must not get the results of this one's commands
        await(() -> RequestArbitor.from(mContext).hasNoActiveRequests());
        ConnectionClassManager.getInstance().reset();
        mServer.stop();
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
    }

    /** A fast connection as the connection class library measures it from finished downloads. */
    private void measureFastConnection() {
        BandwidthManager bandwidth = Locator.from(mContext).locate(BandwidthManager.class);
        for (int i = 0; i < 10; i++) {
            ConnectionClassManager.getInstance().addBandwidth(1000000, 100);
        }
        assertTrue(bandwidth.getCurrentQuality() == ConnectionQuality.GOOD || bandwidth.getCurrentQuality() == ConnectionQuality.EXCELLENT);
    }

    /** bob@example.test on GreenMail (the IMAP/SMTP ports providers.json gives example.test), signed in. */
    private CommonDataManager signIn() throws Exception {
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash");
        ServerSetup smtp = mGreenMail.getSmtp().getServerSetup();
        for (int i = 1; i <= 5; i++) {
            GreenMailUtil.sendTextEmail(LOGIN, "alice@example.test", "m" + i, "Body " + i, smtp);
        }
        return addProfile();
    }

    /** The account's profile as a sign-in leaves it, current. */
    private CommonDataManager addProfile() throws Exception {
        return useAccount(mContext, new MailboxProfile(LOGIN, PASSWORD).switchTransport(MailboxProfile.TransportType.IMAP),
                "type", Authenticator.Type.DEFAULT.toString(), "transport_type", MailboxProfile.TransportType.IMAP.toString());
    }

    /** Runs the main looper, its clock 100 ms a step, until the condition holds (at most 1000 steps). */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int step = 0; !condition.call(); step++) {
            assertTrue("timed out", step < 1000);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private String statistics() {
        return "{\"inject_fail\": \"" + mTrack + "inject\", \"request_timeout_fail\": \"" + mTrack + "timeout\","
                + " \"external_provider_error\": \"" + mTrack + "external\"}";
    }

    private static BannersAdapterWrapper listAdapter(MailsFragment fragment) {
        RecyclerView list = fragment.getRecyclerView();
        if (list == null || !(list.getAdapter() instanceof EndlessAdapter)) {
            return null;
        }
        return (BannersAdapterWrapper) ((EndlessAdapter) list.getAdapter()).getInnerAdapter();
    }

    /** The list's rows: "mail" for a message, "ad" for a banner, "plate" for a promo plate. */
    private static List<String> rows(BannersAdapterWrapper adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(new String[]{"mail", "ad", "plate"}[adapter.getItemViewType(i) / 10000]);
        }
        return rows;
    }

    /** The configuration of the list's banners: one banner, Facebook's network first, then the server's own ad. */
    private String folderBanners() {
        return "[{\"type\": \"banners\", \"location\": \"folder\", \"content\": {"
                + "\"statistics\": " + statistics() + ","
                + "\"banners\": [{\"can_be_closed\": true, \"adSource\": ["
                + "{\"provider\": \"facebook\", \"placement_id\": \"p1\"},"
                + "{\"provider\": \"rb_server\", \"title\": \"Own offer\", \"description\": \"Try it\","
                + " \"statistic\": [{\"type\": \"closedbyuser\", \"url\": \"" + mTrack + "closed\"}]}]}],"
                + "\"settings\": {\"first\": 1, \"interval\": 3, \"banners_ttl\": 3600}}}]";
    }

    /**
     * The message list: a measured good connection brings a permission plate, which asks for its
     * permission; the next refresh places the configured banner, which falls back from Facebook's
     * network (its stand-in has no ad) to the server's own ad; closing it is reported through the
     * advertising sync job.
     */
    @Test
    public void messageListShowsPlateAndBannerAsConfigured() throws Exception {
        mServer.setAds(folderBanners());
        // permission plates wait for the fifth launch
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("launch_count", 5).commit();
        signIn();
        final SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        final MailsFragment fragment = find(activity, MailsFragment.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BannersAdapterWrapper adapter = listAdapter(fragment);
                return adapter != null && adapter.adapter.getItemCount() == 5;
            }
        });

        measureFastConnection();
        waitUntil(() -> rows(listAdapter(fragment)).contains("plate") && plateHolder(fragment) != null);
        plateHolder(fragment).itemView.findViewById(tormail.mail.ru.R.id.enable_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(rows(listAdapter(fragment)).contains("plate"));

        // the list reloads, as a pull to refresh reloads it
        fragment.reloadData();
        waitUntil(() -> rows(listAdapter(fragment)).contains("ad"));
        assertEquals(Arrays.asList("mail", "ad", "mail", "mail", "mail", "mail"), rows(listAdapter(fragment)));
        final AdvertisingBanner banner = listAdapter(fragment).bannerHandler.getBanners().get(0);
        waitUntil(() -> banner.getCurrentProvider().getType() == AdsProvider.Type.RB_SERVER);

        // the close action of the banner's quick actions
        fragment.createClickListener(banner).onClick(null);
        assertEquals(Arrays.asList("mail", "mail", "mail", "mail", "mail"), rows(listAdapter(fragment)));
        // the statistic link goes out with the advertising sync job
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedJobs(RuntimeEnvironment.getApplication(), AdvertisingSyncTaskService.class);
                return mServer.getAdHits().contains("closed");
            }
        });
    }

    /** Plates switched off while one shows: the next configuration the app takes in takes the plate's row away. */
    @Test
    public void plateRowGoesWhenPlatesAreSwitchedOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("launch_count", 5).commit();
        mGreenMail = startGreenMail(LOGIN, PASSWORD, "Drafts", "Sent", "Spam", "Trash");
        GreenMailUtil.sendTextEmail(LOGIN, "alice@example.test", "m", "Body", mGreenMail.getSmtp().getServerSetup());
        useImapAccount(mContext, LOGIN, PASSWORD);
        final MailsFragment fragment = find(Robolectric.buildActivity(SlideStackActivity.class).setup().get(), MailsFragment.class);
        waitUntil(() -> listAdapter(fragment) != null && listAdapter(fragment).adapter.getItemCount() == 1);
        measureFastConnection();
        waitUntil(() -> plateHolder(fragment) != null);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("prefs_key_plates_enabled", false).commit();
        // as the configuration sync hands in what it brought
        Locator.from(mContext).locate(ConfigurationManager.class).updateConfiguration(new MutableConfiguration());
        waitUntil(() -> plateHolder(fragment) == null && !rows(listAdapter(fragment)).contains("plate"));
    }

    /**
     * The interstitial hands the splash back once: when its networks have no ad before its
     * deadline, the deadline passing later does not hand it back again, which would open the main
     * screen a second time.
     */
    @Test
    public void splashInterstitialWithoutAdReturnsOnce() throws Exception {
        serveSplashInterstitial(1000);

        for (int launch = 0; launch < 2; launch++) {
            ActivityController<SplashScreenActivity> controller = launchSplashUntilTheMessageList();
            // past the splash's delay and the interstitial's deadline
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            controller.pause().stop().destroy();
        }
    }

    /** An account whose configuration has a splash interstitial from two networks, with the given deadline, on a fast connection. */
    private void serveSplashInterstitial(int timeout) throws Exception {
        mServer.setAds("[{\"type\": \"interstitial\", \"location\": \"splash\", \"content\": {"
                + "\"settings\": {\"timeout\": " + timeout + "}, \"adSource\": ["
                + "{\"provider\": \"google\", \"placement_id\": \"g1\"}, {\"provider\": \"facebook\", \"placement_id\": \"f1\"}]}}]");
        addProfile();
        measureFastConnection();
    }

    /** Starts the splash with its interstitial, as showInterstitial adds it, and waits until it opens the message list. */
    private static ActivityController<SplashScreenActivity> launchSplashUntilTheMessageList() throws Exception {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();
        final SplashScreenActivity splash = controller.get();
        splash.addFragment(InterstitialsFragment.newInstance(new SelectInterstitial.Params(Advertising.Location.SPLASH), true), "INTERSTITIAL");
        controller.start().postCreate(null).resume().visible();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(splash).getNextStartedActivity();
                return next != null && SlideStackActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        return controller;
    }

    private static PlateBindDelegate.PlateViewHolder plateHolder(MailsFragment fragment) {
        RecyclerView list = fragment.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof PlateBindDelegate.PlateViewHolder) {
                return (PlateBindDelegate.PlateViewHolder) holder;
            }
        }
        return null;
    }

    /**
     * The splash waits for its interstitial (added as showInterstitial adds it where the flavour
     * has interstitials). The first launch stores the configuration; on the next one its two
     * networks' stand-ins have no ad, and the splash goes on to the message list long before the
     * interstitial's ten-minute deadline.
     */
    @Test
    public void splashInterstitialWithoutAdLetsTheSplashGoOn() throws Exception {
        serveSplashInterstitial(600000);

        for (int launch = 0; launch < 2; launch++) {
            ActivityController<SplashScreenActivity> controller = launchSplashUntilTheMessageList();
            controller.pause().stop().destroy();
            // the first launch leaves the configuration for the next one, whose networks are tried
            SelectInterstitial stored = new SelectInterstitial(mContext, new SelectInterstitial.Params(Advertising.Location.SPLASH));
            stored.execute();
            assertNotNull(((AsyncDbHandler.CommonResponse<?, ?>) stored.getResult()).getItem());
        }
    }
}
