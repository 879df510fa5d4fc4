/*
 * Builds the app's shared state when the process starts. onCreate wires up crash logging and
 * lifecycle tracking, registers lazy service factories with the locator and runs the set-up steps.
 * It then starts the push classes and applies the saved debug, file log and shrink alarm settings
 * again. The order matters: set-up steps may locate services, so the factories are registered
 * before them, and the analytics logger must exist before any factory that hands it out is first
 * used. The image loader and account manager wrapper are built lazily under the application's
 * lock, and the push factory exists only after onCreate has run.
 */
package ru.pelraro;

import android.app.AlarmManager;
import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.PermissionAccessHistoryImpl;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;
import ru.pelraro.mailbox.serverapi.request.Pool;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.LocalPushPollingStrategy;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.push.ShowNotificationTaskListener;
import ru.pelraro.util.push.stub.StubbedPushFactory;

import unnamed.AccountManagerWrapper;
import unnamed.AccountManagerWrapperProvider;
import unnamed.AdsManager2;
import unnamed.FacebookAccountProvider;
import unnamed.FacebookAccountProviderImpl;
import unnamed.AnalyticsLogger;
import unnamed.CrashListener;
import unnamed.BandwidthManager;
import unnamed.BitmapCacheAdapter;
import unnamed.BitmapLruCache;
import unnamed.CompositeConnectionClassManager;
import unnamed.DefaultNetworkInfoProvider;
import unnamed.LifecycleConnectionClassManager;
import unnamed.ConfigurationManager;
import unnamed.DebugUrlBuilder;
import unnamed.FilterListenerManager;
import unnamed.FirebaseInitializer;
import unnamed.GalleryControllerFactory;
import unnamed.HasAnalyticsLogger;
import unnamed.LifecycleListener;
import unnamed.LocalContactsWriter;
import unnamed.MailImageLoader;
import unnamed.MediaSource;
import unnamed.MyTargetAdsManager;
import unnamed.MyTrackerAnalytics;
import unnamed.SynchronizedLifecycleTracker;
import unnamed.SyncCommandBuilder;
import unnamed.WebViewInitializer;

import tormail.mail.ru.R;

/**
 * The application: runs the set-up steps and holds the app-wide services, which the rest of the
 * code reaches through {@link Locator}.
 */
@LogConfig(logLevel = Level.D, logTag = "MailApplication")
public class MailApplication extends Application implements HasAnalyticsLogger, AccountManagerWrapperProvider {

    /**
     * Created together with the application, so the locator exists before onCreate and every
     * factory receives this instance.
     */
    private final Locator mLocator = new Locator(this);
    private final LifecycleListener mLifecycleHandler = new SynchronizedLifecycleTracker();
    private final ShrinkAlarmReceiver mShrinkAlarmReceiver = new ShrinkAlarmReceiver();
    private MailImageLoader mImageLoader;
    private AccountManagerWrapper mAccountManagerWrapper;
    private PermissionAccess.History mPermissionsAccessHistory;
    private PushFactory mPushFactory;
    private PushMessagesTransport mPushTransport;
    private MailResources mMailResources;
    private AnalyticsLogger mAnalyticsLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous default handler is passed to the logging handler, and the result becomes
        // the new default.
        Thread.setDefaultUncaughtExceptionHandler(Log.createUncaughExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        // Registered before the rest of set-up, so activities started afterwards are tracked from
        // their first lifecycle callback.
        registerActivityLifecycleCallbacks(mLifecycleHandler);
        mPermissionsAccessHistory = new PermissionAccessHistoryImpl(this);
        mAnalyticsLogger = new MyTrackerAnalytics(this);
        // Registering only stores factories and creates nothing here. The set-up loop below is
        // where services may first be built.
        registerServices();
        for (SetUpStep step : createSetUpSteps()) {
            step.setUp(this);
        }
        // The stub factory supplies both transport and updater. The transport is kept for
        // getPushTransport, and licence info is later read from this same factory.
        mPushFactory = new StubbedPushFactory();
        mPushTransport = mPushFactory.createTransport(this);
        PushUpdater pushUpdater = mPushFactory.createUpdater(this, mPushTransport);
        pushUpdater.update();
        // The shrink alarm is set again only when the saved setting asks for it; a missing setting
        // counts as off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("db_shrink_alarm", false)) {
            enableShrinkScheduler();
        }
        restoreDebugMode();
        restoreFileLog();
        new LocalContactsWriter(this).addDefaultShortcuts();
    }

    /**
     * The debug mode setting outlives the process; the HTTP log handler does not, so it is set up
     * again here as the settings screen does when the setting is turned on.
     */
    private void restoreDebugMode() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_pref_log_debug_mode", false);
        if (enabled) {
            // The HTTP log target comes from a DebugUrlBuilder for "logdebugmode", with
            // platform-specific parameters added to that same builder before it is turned into a
            // string.
            DebugUrlBuilder urlBuilder = new DebugUrlBuilder(this, "logdebugmode");
            Uri.Builder builder = urlBuilder.getUrlBuilder();
            urlBuilder.getPlatformSpecificParams(builder);
            Log.configureHttpLogger(builder.build().toString(), this);
        }
        // Called whether or not the setting is on, so a disabled setting also turns debug mode off
        // explicitly.
        Log.enableDebugMode(enabled);
    }

    /**
     * The file log's level and directory settings outlive the process; the level in use and the
     * file logger's directory do not, so they are applied again here as the settings screen does
     * when they are changed.
     */
    private void restoreFileLog() {
        String level = PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_key_file_log_level", null);
        if (level != null) {
            // The saved string must name a Level constant exactly. Level.valueOf throws otherwise,
            // and that exception would end onCreate.
            Log.setFileLogLevel(Level.valueOf(level).getValue());
            String directory = BaseSettingsActivity.getLogDirectory(this);
            Log.configFileLogger(this, directory, directory);
        }
    }

    /**
     * The data manager step runs first: the others may already reach it through the locator.
     */
    protected List<SetUpStep> createSetUpSteps() {
        // Subclasses may override this to change the steps; they run in list order.
        return Arrays.asList(new SetUpDataManager(), new SetUpFacebookSdk(), new FirebaseInitializer());
    }

    /**
     * Services are created on first use, in the order their users ask for them.
     */
    private void registerServices() {
        // Each factory receives the application and runs at most once, inside the locator's lock,
        // the first time its key is located.
        mLocator.register(RequestArbitor.class, new Locator.Factory<RequestArbitor>() {
            @Override
            public RequestArbitor create(MailApplication app) {
                // Built with every Pool constant.
                return new RequestArbitor(app, Pool.values());
            }
        });
        mLocator.register(ConfigurationManager.class, new Locator.Factory<ConfigurationManager>() {
            @Override
            public ConfigurationManager create(MailApplication app) {
                return new ConfigurationManager(app);
            }
        });
        mLocator.register(BandwidthManager.class, new Locator.Factory<BandwidthManager>() {
            @Override
            public BandwidthManager create(MailApplication app) {
                // The composite's primary source is the locator's shared
                // LifecycleConnectionClassManager, so both keys lead to one measuring instance.
                // That factory being registered after this one does no harm, because the lookup
                // happens only when this factory runs.
                CompositeConnectionClassManager manager = new CompositeConnectionClassManager(app);
                // the bandwidth measured by the connection class library
                manager.setPrimaryManager(app.mLocator.locate(LifecycleConnectionClassManager.class));
                return manager;
            }
        });
        mLocator.register(LifecycleConnectionClassManager.class, new Locator.Factory<LifecycleConnectionClassManager>() {
            @Override
            public LifecycleConnectionClassManager create(MailApplication app) {
                // Reads network state through a DefaultNetworkInfoProvider bound to the
                // application.
                return new LifecycleConnectionClassManager(app, new DefaultNetworkInfoProvider(app)) {
                };
            }
        });
        // The SyncCommandBuilder key is served by a FilterListenerManager instance.
        mLocator.register(SyncCommandBuilder.class, new Locator.Factory<SyncCommandBuilder>() {
            @Override
            public SyncCommandBuilder create(MailApplication app) {
                return new FilterListenerManager(app);
            }
        });
        mLocator.register(WebViewInitializer.class, new Locator.Factory<WebViewInitializer>() {
            @Override
            public WebViewInitializer create(MailApplication app) {
                return new WebViewInitializer(app);
            }
        });
        mLocator.register(SignalIndicatorManager.class, new Locator.Factory<SignalIndicatorManager>() {
            @Override
            public SignalIndicatorManager create(MailApplication app) {
                return new SignalIndicatorManager(app);
            }
        });
        // The AdsManager2 key is served by the MyTargetAdsManager implementation.
        mLocator.register(AdsManager2.class, new Locator.Factory<AdsManager2>() {
            @Override
            public AdsManager2 create(MailApplication app) {
                return new MyTargetAdsManager(app);
            }
        });
        mLocator.register(LocalPushPollingStrategy.class, new Locator.Factory<LocalPushPollingStrategy>() {
            @Override
            public LocalPushPollingStrategy create(MailApplication app) {
                return new LocalPushPollingStrategy();
            }
        });
        mLocator.register(ShowNotificationTaskListener.class, new Locator.Factory<ShowNotificationTaskListener>() {
            @Override
            public ShowNotificationTaskListener create(MailApplication app) {
                return new ShowNotificationTaskListener();
            }
        });
        mLocator.register(MediaSource.class, new Locator.Factory<MediaSource>() {
            @Override
            public MediaSource create(MailApplication app) {
                // Gives the gallery the image loader's memory cache, building the loader first if
                // it does not exist yet.
                return GalleryControllerFactory.create(app, new BitmapCacheAdapter(app.getImageLoader().getMemoryCache()));
            }
        });
        mLocator.register(FacebookAccountProvider.class, new Locator.Factory<FacebookAccountProvider>() {
            @Override
            public FacebookAccountProvider create(MailApplication app) {
                return new FacebookAccountProviderImpl(app);
            }
        });
        // Hands out the same object as getAnalyticsLogger, cast to the log provider type.
        // mAnalyticsLogger is set in onCreate before registration, so it is present whenever this
        // factory runs.
        mLocator.register(CrashListener.LogProvider.class, new Locator.Factory<CrashListener.LogProvider>() {
            @Override
            public CrashListener.LogProvider create(MailApplication app) {
                // the analytics logger keeps the events the app reports
                return (CrashListener.LogProvider) app.mAnalyticsLogger;
            }
        });
    }

    public Locator getLocator() {
        return mLocator;
    }

    public CommonDataManager getDataManager() {
        // locate throws IllegalStateException until CommonDataManager has been registered with the
        // locator, and registerServices does not register it.
        return mLocator.locate(CommonDataManager.class);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    public synchronized MailImageLoader getImageLoader() {
        // Built once under the application's lock. The placeholder and default images are both the
        // avatar drawable, and the disk cache lives in an "images" folder under the app's cache
        // directory.
        if (mImageLoader == null) {
            mImageLoader = new MailImageLoader(this);
            mImageLoader.setPlaceholderResource(R.drawable.avatar);
            mImageLoader.setDefaultResource(R.drawable.avatar);
            mImageLoader.initCache(new BitmapLruCache.CacheCallback() {
                @Override
                public File getDiskCacheDir() {
                    return new File(getCacheDir(), "images");
                }
            });
        }
        return mImageLoader;
    }

    @Override
    public synchronized AccountManagerWrapper getAccountManagerWrapper() {
        // Created on the first request under the application's lock, so all callers share one
        // wrapper.
        if (mAccountManagerWrapper == null) {
            mAccountManagerWrapper = new SynchronizedAccountManagerWrapper(this);
        }
        return mAccountManagerWrapper;
    }

    public LifecycleListener getLifecycleHandler() {
        return mLifecycleHandler;
    }

    /**
     * Null until onCreate has assigned the transport.
     */
    public PushMessagesTransport getPushTransport() {
        return mPushTransport;
    }

    /**
     * Null until onCreate creates the history.
     */
    public PermissionAccess.History getPermissionsAccessHistory() {
        return mPermissionsAccessHistory;
    }

    @Override
    public AnalyticsLogger getAnalyticsLogger() {
        return mAnalyticsLogger;
    }

    public void requestUrgentSync(String authority) {
        // Goes through getDataManager, so it needs the same CommonDataManager registration.
        getDataManager().requestUrgentSync(authority);
    }

    public void enableShrinkScheduler() {
        // The first run is one day from now and then every day after: at time T the alarm is set
        // for T + 86,400,000 ms, with that same repeat interval.
        mShrinkAlarmReceiver.setAlarm(this, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY);
    }

    public void disableShrinkScheduler() {
        mShrinkAlarmReceiver.cancelAlarm();
    }

    /**
     * Holds whatever was last set, and getMailResources returns null until then.
     */
    public void setMailResources(MailResources mailResources) {
        mMailResources = mailResources;
    }

    public MailResources getMailResources() {
        return mMailResources;
    }

    /**
     * Licences of the components that the build links in; the push factory adds its own, if any.
     */
    public List<LicenceInfo> getComponentLicences() {
        List<LicenceInfo> licences = new ArrayList<>();
        // mPushFactory is assigned in onCreate, so this must not be called before onCreate has
        // run.
        LicenceInfo pushLicence = mPushFactory.createLicenceInfo(this);
        if (pushLicence != null) {
            licences.add(pushLicence);
        }
        return licences;
    }

    /**
     * One step of the application set-up, run from {@link MailApplication#onCreate()}.
     */
    public interface SetUpStep {
        /**
         * Receives the application after its services are registered, so a step may call
         * app.getLocator().locate.
         */
        void setUp(MailApplication app);
    }
}
