/*
 * Loads mail messages that match a MailboxSearch. getFromCache turns the search into an index
 * query with SearchQueryBuilder, excludes restricted folders that have no folder login, and
 * queries the mail-header cache only when the query carries enough conditions. refresh and getMore
 * return loaders that pair a local SearchLocalCommand with a server sync command built by
 * SyncCommandBuilder. Their completion hooks write the local loaded count or the server count back
 * into the search object, then notify the message content URI. getTotalCount later combines those
 * two counts into the total a list reports.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.Query;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CacheFirstCommand;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.FolderLogin;
import unnamed.MailsLoaderCommand;
import unnamed.SearchQueryBuilder;
import unnamed.CommandStatusUtils;
import unnamed.SyncCommandBuilder;
import unnamed.SyncMailItemsCommand;
import unnamed.WrappedCommand;

@LogConfig(logTag = "SearchLoader", logLevel = Level.D)
class SearchLoader extends BaseEntityManager<MailMessage, MailboxSearch> {

    /**
     * Application context taken once from the data manager; every loader, sync builder and local
     * command created here receives it.
     */
    private final Context mContext;

    SearchLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(MailboxSearch queryParam) throws AccessibilityException {
        return new FromCacheLoader<MailboxSearch, MailMessage, FromCacheLoader<MailboxSearch, MailMessage, ?>>(mContext, getDataManager(), queryParam) {

            @Override
            protected List<MailMessage> loadInternal() throws AccessibilityException {
                String login = getMailboxContext().getProfile().getLogin();
                // The visitor turns the search into an index query builder scoped to the current
                // profile's login, so the cache query only matches that account's headers.
                IndexQuery.Builder builder = mQueryParam.acceptVisitor(new SearchQueryBuilder(login)).getQueryBuilder();
                appendRestrictedFolderParams(builder);
                // mLimit caps how many headers the cache returns for one load.
                IndexQuery query = builder.limit(mLimit).build();
                // Weak queries skip the cache and yield an empty list, not every header of the
                // account.
                if (isQueryConfigured(query)) {
                    return mManager.getCache().getMailHeadersCache().query(query);
                } else {
                    return Collections.emptyList();
                }
            }

            private void appendRestrictedFolderParams(IndexQuery.Builder builder) throws AccessibilityException {
                // getRealFolders can throw AccessibilityException, which propagates out of
                // loadInternal unchanged.
                List<MailBoxFolder> realFolders = getDataManager().getRealFolders(getAccessCallBackHolder());
                MailboxContext mailboxContext = getDataManager().getMailboxContext();
                for (MailBoxFolder folder : realFolders) {

                    FolderLogin folderLogin = mailboxContext.getFolderLogin(folder.getId());
                    // A restricted folder is excluded when it has no folder login; a login exists
                    // only once the folder was unlocked, whatever token it holds, and keeps it
                    // searchable.
                    if (folder.isAccessRestricted() && folderLogin == null) {
                        builder.andNot(CacheIndexField.FOLDER, folder.getId());
                    }
                }
            }

            // исключить из возможных запросов, поиск не производим локально в том случае
            private boolean isQueryConfigured(Query<IndexField<?, ?>> query) {
                // True when there are at least two AND terms or at least two AND-NOT terms, or any
                // OR or OR-NOT term. For example, one AND term plus one AND-NOT term from a locked
                // folder gives false and an empty result; two AND-NOT terms from two locked
                // folders already give true.
                return query.getAndParams().size() > 1
                        || query.getOrParams().size() > 0
                        || query.getOrNotParams().size() > 0
                        || query.getAndNotParams().size() > 1;
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(MailboxSearch params) {
        return new RefreshLoader<MailboxSearch, MailMessage>(mContext, getDataManager(), params) {

            @Override
            public int countOfInternal() {
                // The count comes from the search object's stored counts, which the completion
                // hooks below keep updating.
                return getTotalCount(mQueryParam);
            }

            @Override
           <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V cmdResult) {
                // Unchecked cast: it relies on the local SearchLocalCommand result being a
                // CommonResponse of messages and an Integer count.
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) cmdResult);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, CommandResult<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
                // The same sync command shape is used for refresh and getMore; only the params
                // (offset, limit) differ.
                return SyncCommandBuilder.from(mContext).withInitiator(initiator).createSearchLoader(params);
            }

            @Override
            CommandStatusUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }

        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(MailboxSearch params, int offset) {
        // Same hooks as refresh, but paging starts at the given offset through
        // SearchGetMoreLoader.
        return new SearchGetMoreLoader(mContext, getDataManager(), params, offset) {

            @Override
            public int countOfInternal() {
                return getTotalCount(mQueryParam);
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V cmdResult) {
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) cmdResult);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, CommandResult<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
                return SyncCommandBuilder.from(mContext).withInitiator(initiator).createSearchLoader(params);
            }

            @Override
            CommandStatusUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                return new SearchLocalCommand(mContext, params);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void syncCmdCompleted(LoadMailsParams<MailboxSearch> params, CommandResult<?, ?> command) {
        Object result = command.getResult();
        if (result instanceof CommandStatus.OK) {
            CommandStatus.OK status = (CommandStatus.OK) result;
            // Requires the status data to be a MailsResult whose first item is a MailboxSearch
            // carrying the server-side total; only that count is copied into the caller's search.
            MailboxSearch loadedSearch = (MailboxSearch) ((MailsLoaderCommand.MailsResult) status.getData()).getItems().get(0);
            params.getContainerId().setServerItemsCount(loadedSearch.getServerItemsCount());
        }
        // Sent on success and on failure alike, so observers of the account's message URI re-query
        // either way.
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    private void localSearchCompleted(LoadMailsParams<MailboxSearch> params, AsyncDbHandler.CommonResponse<MailMessage, Integer> status) {
        if (!status.isFailed()) {
            // Only a successful local search updates the loaded count; a failed one leaves the
            // previous value in place.
            params.getContainerId().setLoadedItemsCount(status.getCount());
        }
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    /**
     * Example: server count 0 and 25 loaded locally gives 35, which lets paging ask for more.
     * Server count 0 and nothing loaded gives 0. A server count of 120 gives 120 whatever is
     * loaded.
     */
    public int getTotalCount(MailboxSearch queryParam) {
        // server count still unknown: report more than is loaded locally
        return queryParam.getServerItemsCount() == 0 && queryParam.getLoadedItemsCount() > 0
                ? queryParam.getLoadedItemsCount() + 10
                : queryParam.getServerItemsCount();
    }

    /**
     * Loads the next page of search results beginning at mOffset. Results arrive through command
     * callbacks, not through the return value.
     */
    abstract static class SearchGetMoreLoader extends AsyncLoader<MailboxSearch, MailMessage, SearchGetMoreLoader> {

        private final int mOffset;

        public SearchGetMoreLoader(Context context, CommonDataManager dataManager, MailboxSearch queryParam, int offset) {
            super(context, dataManager, queryParam);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            MailboxContext mailboxContext = getMailboxContext();
            MailboxProfile profile = mailboxContext.getProfile();
            String login = profile.getLogin();
            // One params object carries context, search, offset and limit, and is shared by the
            // local and sync commands and by the auth listener.
            LoadMailsParams<MailboxSearch> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            // The sync command is wrapped so the same instance can be passed both to the submitted
            // CacheFirstCommand and to the auth-completed listener.
            WrappedCommand wrappedCommand =
                    new WrappedCommand<>(getContext(), getMailboxContext(), createSyncCmd(params, mRequestInitiator));

            // The local and wrapped sync commands are submitted together as one CacheFirstCommand
            // under the profile's login.
            mManager.submitRequest(new CacheFirstCommand(createLocalCmd(params), wrappedCommand),
                    createAuthCompletedListener(profile, wrappedCommand, params),
                    new DefaultDataManagerImpl.OnSingleCommandCompleted(login, getSingleCommandCallback()) {

                        @Override
                        public <V> void onSingleComplete(CommandResult<?, V> cmd, V cmdResult) {
                            // Only the local CommandStatusUtils step is handled here; cancelled
                            // commands and the sync step are ignored.
                            if (!cmd.isCancelled() && cmd instanceof CommandStatusUtils) {
                                // The base callback runs first; the local hook is then called only
                                // when the response did not fail.
                                super.onSingleComplete(cmd, cmdResult);
                                // The cast assumes every CommandStatusUtils result here is a
                                // CommonResponse.
                                boolean failed = ((AsyncDbHandler.CommonResponse<?, ?>) cmdResult).isFailed();
                                // save last pos mails
                                if (!failed) {
                                    onLocalCmdCompleted(params, cmdResult);
                                }
                            }
                        }
                    });
            // The Void result is always null; data reaches observers through the completion hooks
            // and resource notifications.
            return null;
        }

        /**
         * Called with the local command's result after a successful local search step.
         */
        abstract <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V cmdResult);

    }


}
