/*
 * Provides the loader machinery behind entity managers for mail items. BaseLoader holds the query
 * parameter, limit and request initiator, which are set through fluent builder methods. Its final
 * load and countOf methods run access checks before delegating to subclass hooks. AsyncLoader
 * defaults the page size to LIMIT_FOR_ONE_PAGE and lets subclasses supply a local command, a sync
 * command and a post-sync hook. RefreshLoader fetches the first page through a combined
 * local-and-sync command, while GetMoreLoader fetches from an offset through a ClearAfterLoadCmd.
 * FromCacheLoader counts items by loading the full list.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.ClearAfterLoadCmd;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.LocalAndSyncCommand;
import unnamed.SyncMailItemsCommand;
import unnamed.WrappedCommand;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailItem<?>, ID> implements EntityManager<T, ID> {

    /**
     * Default page size for async loaders, also used whenever a non-positive limit is given.
     */
    public static final int LIMIT_FOR_ONE_PAGE = 60;
    static final int ABSENT_CONTAINER = -1;

    private final CommonDataManager mDataManager;

    BaseEntityManager(CommonDataManager commonDataManager) {
        mDataManager = commonDataManager;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    abstract static class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>> {

        RefreshLoader(Context context, CommonDataManager dataManager, ID queryParam) {
            super(context, dataManager, queryParam);
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            final String login = profile.getLogin();

            // Refresh always starts at offset 0, so it reloads the first page of mLimit items.
            final LoadMailsParams<ID> params = new LoadMailsParams<ID>(getMailboxContext(), mQueryParam, 0, mLimit);
            // The same sync instance goes into the combined command and to the auth listener,
            // which later hands it to onSyncCompleted.
            final WrappedCommand<?, ?> sync = new WrappedCommand<>(getContext(), getMailboxContext(), createSyncCmd(params, mRequestInitiator));
            final LocalAndSyncCommand local = new LocalAndSyncCommand(createLocalCmd(params), sync);
            mManager.submitRequest(local, createAuthCompletedListener(profile, sync, params),
                    new DefaultDataManagerImpl.OnSingleCommandCompleted(login, getSingleCommandCallback()) {
                        @Override
                        public <V> void onSingleComplete(CommandResult<?, V> command, V result) {
                            // Forwards only results that were not cancelled and that come from a
                            // CommandStatusUtils, the type createLocalCmd returns.
                            if (!command.isCancelled() && (command instanceof CommandStatusUtils)) {
                                super.onSingleComplete(command, result);
                                // The cast assumes such a result is an
                                // AsyncDbHandler.CommonResponse. onLocalCmdCompleted runs only
                                // when that response did not fail.
                                if (!((AsyncDbHandler.CommonResponse) result).isFailed()) {
                                    RefreshLoader.this.onLocalCmdCompleted(params, result);
                                }
                            }
                        }
                    });
            // Returns null because results are delivered through the listeners, not through the
            // return value.
            return null;
        }

        <V> void onLocalCmdCompleted(LoadMailsParams<ID> params, V result) {

        }
    }

    abstract static class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {

        public AsyncLoader(Context context, CommonDataManager dataManager, ID queryParam) {
            super(context, dataManager, queryParam);
            // Set directly rather than through limit(), which gives a page-sized default before
            // any builder call.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @SuppressWarnings("unchecked")
        @Override
        public B limit(int limit) {
            // Non-positive limits fall back to the page size: limit(0) or limit(-5) both give 60,
            // while limit(20) stays 20.
            return super.limit(limit <= 0 ? LIMIT_FOR_ONE_PAGE : limit);
        }

        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(MailboxProfile profile, final CommandResult<?, ?> syncCmd, final LoadMailsParams<ID> params) {
            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(getAccessCallBackHolder(), profile, mManager, getCmdCompleteListener()) {

                @Override
                public void onCommandComplete(CommandResult command) {
                    // The inherited handling runs first. onSyncCompleted is then called only if
                    // the command was not cancelled.
                    super.onCommandComplete(command);
                    if (!command.isCancelled()) {
                        AsyncLoader.this.onSyncCompleted(params, syncCmd);
                    }
                }
            };
        }

        abstract CommandStatusUtils<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params);

        abstract SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator mRequestInitiator);

        abstract void onSyncCompleted(LoadMailsParams<ID> params, CommandResult<?, ?> syncCmd);
    }

    abstract static class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {

        /**
         * Item offset where this page starts, fixed at construction.
         */
        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager dataManager, ID queryParam, int offset) {
            super(context, dataManager, queryParam);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();

            final LoadMailsParams<ID> params = new LoadMailsParams<ID>(getMailboxContext(), mQueryParam, mOffset, mLimit);

            final SyncMailItemsCommand<?, ?, ?> syncCommand = createSyncCmd(params, mRequestInitiator);
            // Unlike refresh, the local and sync commands go unwrapped into a ClearAfterLoadCmd,
            // and only the auth listener is attached.
            final ClearAfterLoadCmd<?, ?> cmd = new ClearAfterLoadCmd<>(mManager.getApplicationContext(), getMailboxContext(), createLocalCmd(params), syncCommand);

            mManager.submitRequest(cmd, createAuthCompletedListener(profile, syncCommand, params));
            return null;
        }
    }

    public abstract static class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>> extends ActionBuilderImpl<T> implements EntityManager.EntityLoader<R, T> {

        /**
         * Query parameter fixed at construction and placed into each LoadMailsParams.
         */
        final ID mQueryParam;
        RequestInitiator mRequestInitiator;
        /**
         * Zero until limit() or a subclass constructor sets it. AsyncLoader sets it to the page
         * size.
         */
        int mLimit;
        /**
         * The same instance as the data manager passed to the superclass.
         */
        CommonDataManager mManager;


        BaseLoader(Context context, CommonDataManager dataManager, ID queryParam) {
            super(context, dataManager);
            mQueryParam = queryParam;
            mManager = dataManager;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T limit(int limit) {
            mLimit = limit;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T requestInitiator(RequestInitiator requestInitiator) {
            mRequestInitiator = requestInitiator;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        @Override
        public final R load() throws AccessibilityException {
            // Subclasses may add load-specific checks through addLoadAccessChecking before all the
            // checks run. If the checks throw, loadInternal is never called.
            addLoadAccessChecking(getAccessChecker()).executeChecks();
            return loadInternal();
        }

        @Override
        public final int countOf() throws AccessibilityException {
            // Runs only the base checks, without the additions that load applies.
            getAccessChecker().executeChecks();
            return countOfInternal();
        }

        protected abstract R loadInternal() throws AccessibilityException;

        protected abstract int countOfInternal() throws AccessibilityException;

        /**
         * Adds nothing by default. Override it to extend the checker used by load.
         */
        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
            return checker;
        }
    }

    abstract static class FromCacheLoader<ID, R, T extends BaseLoader<ID, List<R>, ?>> extends BaseLoader<ID, List<R>, T> {

        FromCacheLoader(Context context, CommonDataManager dataManager, ID queryParam) {
            super(context, dataManager, queryParam);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected int countOfInternal() throws AccessibilityException {
            // Counting runs a full loadInternal and takes the list size, so it costs as much as a
            // load. It also bypasses the extra checks that load would add.
            return loadInternal().size();
        }
    }
}
