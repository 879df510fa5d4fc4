/*
 * Provides the data manager's ad operations: trackers that record banner statistics and close
 * banners, a loader that refreshes ads from the local database and the server together, and a
 * listener that opens ad links in a market app or a browser. Trackers and the refresh loader both
 * extend ActionBuilderImpl, so a caller can attach listeners and access settings before acting,
 * and both submit their commands through the shared CommonDataManager. The refresh loader sends
 * work only when advertising is enabled in settings, and it registers its action only for good
 * connection quality. It forwards a command's result to the single-command listener only while the
 * ad settings are under an hour old and allow the current folder. getFromCache yields a loader
 * whose loadInternal builds an empty list, and getMore throws.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SelectStatisticRule;

import tormail.mail.ru.R;

import unnamed.AdLoadBuilder;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.PackageRequests;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.GetNewAdvertisingChunkCmd;
import unnamed.MarkBannerInvisibleGroup;
import unnamed.CommandCompleteCallback;
import unnamed.OpenAdsLinkCommand;
import unnamed.AdsStatisticsCommand;
import unnamed.SimultaneousCommandGroup;
import unnamed.SingleCompletionListener;
import unnamed.CommandStatusUtils;
import unnamed.StatusUtils;

public class AdsManagerImpl implements AdsManager {

    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour; the refresh loader compares the time since the
     * settings' last refresh against this.
     */
    private static final int ADVERTISING_CACHE_EXPIRED_TIMEOUT = 1 * 60 * 60 * 1000;
    private final CommonDataManager mDataManager;

    public AdsManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location contentType, AdsProvider... providers) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, contentType, providers);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location contentType, Long... ids) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, contentType, ids);
    }

    private Context getAppContext() {
        return mDataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<AdvertisingContent<?>>, ?> getFromCache(SelectAdsContentCommand.Params<?> builder) throws AccessibilityException {
        // The anonymous loader's loadInternal makes a fresh empty list on each call; the params go
        // only to the base loader's constructor.
        return new BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>, BaseEntityManager.FromCacheLoader<SelectAdsContentCommand.Params, AdvertisingContent<?>, ?>>(getAppContext(), mDataManager, builder) {
            @Override
            protected List<AdvertisingContent<?>> loadInternal() {
                return new ArrayList<>();
            }
        };
    }


    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(SelectAdsContentCommand.Params<?> builder) {
        return new RefreshAds(getAppContext(), mDataManager, builder);
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(SelectAdsContentCommand.Params<?> builder, int timeout) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Has no members of its own; it binds ActionBuilderImpl's self-type to the AdsTracker
     * interface so concrete trackers get typed chaining.
     */
    public static abstract class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends ActionBuilderImpl<T> implements AdsTracker<T> {

        public AbstractAdsTrackerImpl(Context context, CommonDataManager dataManager) {
            super(context, dataManager);
        }

    }

    /**
     * An inner class, so it can reach AdsManagerImpl.this.mDataManager; tracker() passes that same
     * manager to the superclass, so both references point to one object.
     */
    class AdsTrackerImpl extends AbstractAdsTrackerImpl<AdsTrackerImpl> {

        /**
         * Ids are what every statistic reports; the provider list is used only by close() to find
         * banners.
         */
        private final List<Long> mAdsProvidersIds = new ArrayList<>();
        private final List<AdsProvider> mAdsProviders = new ArrayList<>();
        private final Advertising.Location mContentType;

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location contentType, Long... ids) {
            super(context, dataManager);
            mAdsProvidersIds.addAll(Arrays.asList(ids));
            mContentType = contentType;
        }

        public AdsTrackerImpl(Context context, CommonDataManager dataManager, Advertising.Location contentType, AdsProvider... providers) {
            super(context, dataManager);
            mAdsProviders.addAll(Arrays.asList(providers));
            mContentType = contentType;
            // Adds one id per provider in order and keeps duplicates, so two providers with the
            // same id report that id twice.
            initBannersIds();
        }

        private void initBannersIds() {
            for (AdsProvider ap : mAdsProviders) {
                mAdsProvidersIds.add(ap.getId());
            }
        }


        @Override
        public AdsTrackerImpl open() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction.Open(mAdsProvidersIds));
            return this;
        }

        @Override
        public AdsTrackerImpl showOnScroll() {
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.SHOWNONSCROLL));
            return this;
        }

        /**
         * The HashSet drops banners that are equal, so providers A and B sharing banner X give one
         * entry, and close() sends one command for X even though the id list has both ids.
         */
        private Set<AdvertisingBanner> getUniqueBanners() {
            Set<AdvertisingBanner> result = new HashSet<>();
            for (AdsProvider aProvider : mAdsProviders) {
                result.add(aProvider.getBanner());
            }
            return result;
        }

        @Override
        public AdsTrackerImpl close() {
            for (AdvertisingBanner banner : getUniqueBanners()) {
                // The close time is set on the banner object before it is handed to the command,
                // and every banner in one loop can get a slightly different millisecond value.
                banner.setCloseTimestamp(System.currentTimeMillis());
                MarkBannerInvisibleGroup command = new MarkBannerInvisibleGroup(AdsManagerImpl.this.mDataManager.getApplicationContext(), banner);
                // The listener from withCompleteListener, which may be null, is registered on
                // every submission, so one close() can submit several commands to the same
                // listener.
                AdsManagerImpl.this.mDataManager.submitRequest(command, getCmdCompleteListener());
            }
            // Recorded after the close commands are submitted and covers all ids, even when there
            // were no providers and so no banners.
            insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.CLOSEDBYUSER));


            return this;
        }


        @Override
        public AdsTrackerImpl externalProviderError() {
            insertAdsStatistic(new BaseSelectStatisticRule.ExternalProviderError());
            return this;
        }

        @Override
        public AdsTrackerImpl injectError(int code) {
            insertAdsStatistic(new BaseSelectStatisticRule.InjectFail(code));
            return this;
        }

        protected void insertAdsStatistic(SelectStatisticRule<AdvertisingUrl, BannersContent> rule) {
            AdsStatisticsCommand command = new AdsStatisticsCommand(AdsManagerImpl.this.mDataManager.getApplicationContext(), mContentType, rule);
            // Submitted with no listener, so the caller never hears when the statistic is stored;
            // the tracker's content type goes with every rule.
            AdsManagerImpl.this.mDataManager.submitRequest(command, null);
        }

        @Override
        public AdsTrackerImpl requestSync() {
            MailboxProfile profile = AdsManagerImpl.this.mDataManager.getMailboxContext().getProfile();
            // Without a profile no sync is requested, and the call still returns this.
            if (profile != null) {
                Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
                Bundle bundle = new Bundle();
                // The keys "force" and "expedited" are the string values of ContentResolver's
                // manual and expedited sync extras, asking for an immediate sync.
                bundle.putBoolean("force", true);
                bundle.putBoolean("expedited", true);
                AdsManagerImpl.this.mDataManager.requestSync(account, "tormail.mail.ru.content.advertising", bundle);
            }
            return this;
        }
    }


    /**
     * Static, so it holds its own reference to the data manager; it points to the same object the
     * superclass stores.
     */
    static class RefreshAds extends ActionBuilderImpl<RefreshAds> implements EntityManager.EntityLoader<Void, RefreshAds> {

        private final SelectAdsContentCommand.Params<?> mParams;
        private final CommonDataManager mDataManager;

        public RefreshAds(Context context, CommonDataManager dataManager, SelectAdsContentCommand.Params<?> params) {
            super(context, dataManager);
            mParams = params;
            mDataManager = dataManager;
        }


        @Override
        public RefreshAds limit(int limit) {
            // The limit is ignored; a refresh has no row limit.
            return this;
        }

        @Override
        public RefreshAds requestInitiator(RequestInitiator lr) {
            // does nothing
            return this;
        }

        /**
         * Makes the local select command and the server fetch command and submits them together as
         * one group. The builder's complete listener is registered for the group, while
         * SingleCallback sees each command's result on its own.
         */
        private Callable<Void> mLoadInternalAction = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SingleCallback singleCallback = new SingleCallback();
                CommandResult localCmd = createLocalCmd();
                CommandResult serverCmd = createServerCmd();
                SimultaneousCommandGroup refreshAdsCmd = new SimultaneousCommandGroup(localCmd, serverCmd);
                mDataManager.submitRequest(refreshAdsCmd, getCmdCompleteListener(), singleCallback);
                return null;
            }
        };

        @Override
        public Void load() throws AccessibilityException {
            // When advertising is disabled nothing is submitted and load still returns null.
            // Otherwise the only action registered is for ConnectionQuality.GOOD; what runs at
            // other qualities depends on AdLoadBuilder.
            if (isAdvertisingEnabled()) {
                new AdLoadBuilder.Builder<Void>(getContext())
                        .whenQuality(ConnectionQuality.GOOD, mLoadInternalAction)
                        .build()
                        .execute();
            }
            return null;
        }

        @Override
        public int countOf() throws AccessibilityException {
            // Always 0; this loader does not count anything.
            return 0;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return RequestInitiator.MANUAL;
        }

        private boolean isCurrentFolderAdsAllowed(AdvertisingSettings settings) {
            // Reads the current folder id when a result arrives, not when load was called, so
            // switching folders in between changes the outcome.
            long folderId = mDataManager.getCurrentFolderId();
            return settings.isFolderAllowed(folderId);
        }

        private boolean isAdvertisingCacheExpired(AdvertisingSettings settings) {
            long currentRefreshTime = settings.getLastRefresh();
            return isAdvertisingCacheExpired(currentRefreshTime);
        }

        private boolean isAdvertisingCacheExpired(long currentRefreshTime) {
            // Uses a strict comparison: a refresh 30 minutes ago gives 1,800,000, which is not
            // expired; exactly 3,600,000 is still not expired; a last refresh of 0 makes the
            // difference far larger and so counts as expired.
            return System.currentTimeMillis() - currentRefreshTime > ADVERTISING_CACHE_EXPIRED_TIMEOUT;
        }

        private boolean isAdvertisingEnabled() {
            return BaseSettingsActivity.isAdvertisingEnabled(getContext());
        }

        private CommandResult<?, ?> createLocalCmd() {
            return mParams.createSelectCmd(getContext());
        }

        private CommandResult<?, ?> createServerCmd() {
            return new GetNewAdvertisingChunkCmd(getContext(), mParams);
        }


        /**
         * A non-static inner class, so it reads RefreshAds' single-command callback as it is when
         * each result arrives.
         */
        class SingleCallback implements SingleCompletionListener {

            @Override
            @SuppressWarnings("unchecked")
            public <T> void onSingleComplete(CommandResult<?, T> command, T result) {
                // A local result passes only if it is from the select command, its status is OK,
                // and its item is not null; the status check runs first, so isLocalResultOk is
                // reached only for OK results.
                if (command instanceof SelectAdsContentCommand && CommandStatusUtils.statusOK(result) && isLocalResultOk(result)) {
                    AsyncDbHandler.CommonResponse<AdvertisingContent<?>, ?> commandResult = (AsyncDbHandler.CommonResponse<AdvertisingContent<?>, ?>) result;
                    AdvertisingContent<?> content = commandResult.getItem();
                    // Content that is not banners is forwarded at once, while banners must still
                    // pass the cache-age, folder and callback checks.
                    if (!(content instanceof BannersContent) || isRefreshAllowed((BannersContent) content)) {
                        onPostOkResult(command, result);
                    }
                } else if (command instanceof GetNewAdvertisingChunkCmd && StatusUtils.statusOK(result)) {
                    CommandStatus.OK<AdvertisingContent<?>> commandResult = (CommandStatus.OK<AdvertisingContent<?>>) result;
                    AdvertisingContent<?> content = commandResult.getData();
                    // Fresh server banners also need foreground reload enabled in their own
                    // settings, on top of the same checks as local banners.
                    if (!(content instanceof BannersContent) || (isRefreshAllowed((BannersContent) content) && ((BannersContent) content).getSettings().isForegroundReloadEnabled())) {
                        onPostOkResult(command, result);
                    }
                }
            }

            /**
             * Passes on the same command and result objects that arrived, unchanged.
             */
            private <T> void onPostOkResult(CommandResult<?, T> command, T result) {
                if (getSingleCommandCallback() != null) {
                    getSingleCommandCallback().onSingleComplete(command, result);
                }
            }

            private boolean isRefreshAllowed(BannersContent content) {
                // Cache age is tested before the folder, so an expired cache never reads the
                // current folder id.
                AdvertisingSettingsImpl adSettings = content.getSettings();
                // The null check on the callback comes last; content that is not banners reaches
                // onPostOkResult without this method, so onPostOkResult checks the callback too.
                return !isAdvertisingCacheExpired(adSettings) && isCurrentFolderAdsAllowed(adSettings) && getSingleCommandCallback() != null;
            }

            @SuppressWarnings("unchecked")
            private <T> boolean isLocalResultOk(T result) {
                AsyncDbHandler.CommonResponse<AdvertisingContent<?>, ?> commandResult = (AsyncDbHandler.CommonResponse<AdvertisingContent<?>, ?>) result;
                AdvertisingContent<?> content = commandResult.getItem();
                return content != null;
            }

        }

    }

    /**
     * Completes an ad link command: an OK status with a non-null URL opens that URL, and a failure
     * from OpenAdsLinkCommand falls back to the store page for the package.
     */
    public static class AdsLinkCompleteListener implements CommandCompleteCallback {

        private static final String PLAY_MARKET_NEW_PACKAGE_NAME = "com.android.vending";
        private static final String PLAY_MARKET_OLD_PACKAGE_NAME = "com.google.market";
        private final Context mContext;
        private final String mPackageName;

        public AdsLinkCompleteListener(Context context, String packageName) {
            mContext = context;
            mPackageName = packageName;
        }

        @Override
        public void onCommandComplete(CommandResult command) {
            // The command result must be a CommandStatus, and its data must be a String whenever
            // the status is OK.
            CommandStatus<?> status = (CommandStatus<?>) command.getResult();
            if (StatusUtils.statusOK(status)) {
                String url = (String) status.getData();
                if (url != null) {
                    startIntent(createMarketIntent(url));
                    return;
                }
            }
            // A failure from any other command type is dropped, with no fallback and no log.
            if (command instanceof OpenAdsLinkCommand) {
                onBannerTrackingRedirectFailed();
            }
        }

        @Analytics
        private void onBannerTrackingRedirectFailed() {
            startIntent(createMarketIntent(getMarketLink(mContext, mPackageName)));
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Error", String.valueOf("TrackingRedirectFailed"));
            // A DetachedContext still gets the fallback intent started; only the analytics event
            // is skipped.
            if (!(context instanceof DetachedContext)) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).log("MessageList_Banner_Error", params);
            }
        }

        private void startIntent(Intent intent) {
            // Starts the intent only if at least one activity can handle it; if the query fails,
            // it counts as an empty list, so nothing is started and no exception reaches the
            // caller.
            if (!((List) PackageRequests.create(mContext).queryActivities(intent, 0).returnOnError(new ArrayList<>()).get()).isEmpty()) {
                mContext.startActivity(intent);
            }
        }

        private static Intent createMarketIntent(String url) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity,
            // and Android requires a new task when starting from such a context.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public static Intent getMarketIntent(Context context, String packageName) {
            return createMarketIntent(getMarketLink(context, packageName));
        }

        private static String getMarketLink(Context context, String packageName) {
            String linkTemplate;
            // Either store package name selects the native template, and only when neither is
            // installed is the web template used; a failed package check counts as not installed.
            if (PackageRequests.create(context).hasPackage(PLAY_MARKET_NEW_PACKAGE_NAME, 0).returnOnError(false).get()) {
                linkTemplate = context.getString(R.string.play_market_native_link_template);
            } else if (PackageRequests.create(context).hasPackage(PLAY_MARKET_OLD_PACKAGE_NAME, 0).returnOnError(false).get()) {
                linkTemplate = context.getString(R.string.play_market_native_link_template);
            } else {
                linkTemplate = context.getString(R.string.play_market_web_link_template);
            }
            return concatMarketLinkAndPackageName(linkTemplate, packageName);
        }

        private static String concatMarketLinkAndPackageName(String template, String packageName) {
            // String.format puts the package name into the template's format specifier.
            return String.format(template, packageName);
        }

        protected Context getContext() {
            return mContext;
        }

    }
}
