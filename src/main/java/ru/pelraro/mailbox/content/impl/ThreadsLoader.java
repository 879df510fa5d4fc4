/*
 * Lists the thread summaries of one folder, keyed by folder id, through a cache reader, a refresh
 * and a paged get-more loader. Each of the three loaders chains a pending access check for its
 * folder onto the base loader's checker. Cache reads query the thread-representation cache by
 * folder and account login, capped at the loader limit. Refresh and get-more sync threads from the
 * server with the same commands; afterwards refresh asks for a prefetch of the folder while
 * get-more only posts a content change. The total count is estimated by comparing the folder's
 * message count with the messages inside the threads already cached.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SyncCommandBuilder;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.CommandResult;
import unnamed.SyncMailItemsCommand;
import unnamed.SyncThreadsCommand;
import unnamed.CommandStatusUtils;

@LogConfig(logTag = "ThreadsLoader", logLevel = Level.D)
class ThreadsLoader extends BaseEntityManager<MailThreadRepresentation, Long> {

    /**
     * Application context from the manager, passed to every loader and command built here.
     */
    private final Context mContext;

    ThreadsLoader(CommonDataManager manager) {
        super(manager);
        mContext = manager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailThreadRepresentation>, ?> getFromCache(Long folderId) throws AccessibilityException {
        return new FromCacheLoader<Long, MailThreadRepresentation, FromCacheLoader<Long, MailThreadRepresentation, ?>>(mContext, getDataManager(), folderId) {

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // The returned checker carries an extra pending check on access to this folder id,
                // so the load depends on that folder being accessible.
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected List<MailThreadRepresentation> loadInternal() {
                String login = getMailboxContext().getProfile().getLogin();
                // The builder starts from the folder filter and adds the account login; the result
                // size never exceeds mLimit.
                return mManager.getCache().getMailThreadRepresentationCache().query(new IndexQuery.Builder(CacheIndexField.FOLDER, mQueryParam).and(CacheIndexField.ACCOUNT, login).limit(mLimit).build());
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long folderId) {
        return new RefreshLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), folderId) {
            @Override
            protected int countOfInternal() {
                // getTotalCount declares AccessibilityException because it goes through
                // getFromCache, while this override declares none, so the checked exception is
                // wrapped in an unchecked one.
                try {
                    return getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> loadMailMsgParams, CommandResult<?, ?> result) {
                // After a refresh sync the data manager starts a prefetch for the container from
                // the params, the folder id here.
                getDataManager().prefetchOnCheckNew(loadMailMsgParams.getContainerId());
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> cmdParams, RequestInitiator requestInitiator) {
                SyncThreadsCommand command = SyncCommandBuilder.from(mContext)
                        .withInitiator(requestInitiator)
                        .createIdLoader(cmdParams);
                Context context = getContext();
                Map<String, String> analyticsParams = new LinkedHashMap<>();
                // Marks a refresh request under the "Threads_Event" name; no event is logged for a
                // DetachedContext.
                analyticsParams.put("Event", "ServerRequest_Update");
                if (!(context instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Threads_Event", analyticsParams);
                }
                return command;
            }

            @Override
            CommandStatusUtils<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> cmdParams) {
                // The local command loads thread representations from the database with the same
                // params as the server sync.
                return new LoadThreadRepresentations(mContext, cmdParams);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long folderId, int offset) {
        return new GetMoreLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), folderId, offset) {
            @Override
            protected int countOfInternal() {
                try {
                    // Same wrapping as in refresh: a checked access failure becomes a
                    // RuntimeException.
                    return getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> loadMailMsgParams, CommandResult<?, ?> result) {
                // Only a change on the account's thread content URI is posted; no prefetch is
                // started after paging.
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(loadMailMsgParams.getAccount()));
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> cmdParams, RequestInitiator requestInitiator) {
                SyncThreadsCommand command = SyncCommandBuilder.from(mContext)
                        .withInitiator(requestInitiator)
                        .createIdLoader(cmdParams);
                Context context = getContext();
                Map<String, String> analyticsParams = new LinkedHashMap<>();
                // Marks a page fetch, as opposed to the update event logged by refresh.
                analyticsParams.put("Event", "ServerRequest_GetMore");
                if (!(context instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Threads_Event", analyticsParams);
                }
                return command;
            }

            @Override
            CommandStatusUtils<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(LoadMailsParams<Long> cmdParams) {
                return new LoadThreadRepresentations(mContext, cmdParams);
            }
        };
    }

    /**
     * A folder missing from the folder cache gives -1. Otherwise the cache query is rerun through
     * a fresh cache loader, cast to reach loadInternal, and the messages in the returned threads
     * are summed. Example: folder count 50 and 12 cached threads holding 40 messages gives 40 <
     * 50, so 12 + 10 = 22 is returned; if those threads held 50 messages the result is 12. The
     * added 10 keeps the total above the loaded thread count while the folder still has uncached
     * messages.
     */
    private int getTotalCount(Long folderId) throws AccessibilityException {
        MailBoxFolder folder = getDataManager().getCache().getFoldersCache().get(folderId);
        if (folder != null) {
            int folderCount = folder.getMessagesCount();
            List<MailThreadRepresentation> cachedResult = ((FromCacheLoader<Long, MailThreadRepresentation, ?>) getFromCache(folderId)).loadInternal();
            int loadedMessages = getMessagesInThreads(cachedResult);
            if (loadedMessages < folderCount) {
                // the folder still has messages that are not in the cache
                return cachedResult.size() + 10;
            } else {
                return cachedResult.size();
            }
        }
        return -1;
    }

    /**
     * Sums each thread's message count; an empty list gives 0.
     */
    private int getMessagesInThreads(List<MailThreadRepresentation> cachedResult) {
        int result = 0;
        for (MailThreadRepresentation representation : cachedResult) {
            result += representation.getMessagesCount();
        }
        return result;
    }

}
