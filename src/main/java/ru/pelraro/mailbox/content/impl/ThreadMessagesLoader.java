/*
 * Supplies the messages of one mail thread, keyed by thread id, through three loaders built on
 * base classes: a cache reader, a refresh that syncs from the server, and a paged get-more
 * starting at an offset. The cache query keeps only messages of that thread under the current
 * account login, drops trash, spam, drafts and archive folders, and is capped at the loader's
 * limit. Refresh and get-more build the same server and local commands and differ only in the
 * analytics event value and in what runs after the sync. Both take the expected total from the
 * thread's actual message count held by the data manager.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadThreadMessages;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SyncCommandBuilder;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.CommandResult;
import unnamed.SyncMailItemsCommand;
import unnamed.SyncMessagesCommand;
import unnamed.CommandStatusUtils;

@LogConfig(logTag = "ThreadsMessagesLoader", logLevel = Level.D)
class ThreadMessagesLoader extends BaseEntityManager<MailMessage, String> {

    /**
     * Application context taken from the manager; every loader created here and every command they
     * build receives this context.
     */
    private final Context mContext;

    ThreadMessagesLoader(CommonDataManager manager) {
        super(manager);
        mContext = manager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(String threadId) throws AccessibilityException {
        return new FromCacheLoader<String, MailMessage, FromCacheLoader<String, MailMessage, ?>>(mContext, getDataManager(), threadId) {

            @Override
            protected List<MailMessage> loadInternal() {
                // The profile login adds an account filter, so a thread id that occurs under
                // several accounts only yields this account's messages.
                String login = getMailboxContext().getProfile().getLogin();
                // mQueryParam is the thread id given to getFromCache and mLimit comes from the
                // base loader; an unmatched query gives whatever the headers cache returns for no
                // hits.
                return mManager.getCache().getMailHeadersCache().query(
                        new IndexQuery.Builder()
                            .and(CacheIndexField.THREAD, mQueryParam)
                            .and(CacheIndexField.ACCOUNT, login)
                                // exclude messages from these special folders
                            .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_TRASH)
                            .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_SPAM)
                            .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_DRAFTS)
                            .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_ARCHIVE)
                            .limit(mLimit)
                            .build()
                );
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(String threadId) {
        return new RefreshLoader<String, MailMessage>(mContext, getDataManager(), threadId) {
            @Override
            protected int countOfInternal() {
                // The base loader gets -1 when the data manager knows no such thread, otherwise
                // the thread's actual message count.
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> loadMailMsgParams, CommandResult<?, ?> result) {
                // After a refresh sync the data manager is told that the container from the
                // params, the thread id here, has been loaded.
                getDataManager().onThreadLoaded(loadMailMsgParams.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> cmdParams, RequestInitiator requestInitiator) {
                // The server command is built for the params and tagged with the initiator; the
                // analytics event below is logged when the command is created, not when its
                // request finishes.
                SyncMessagesCommand command = SyncCommandBuilder.from(mContext)
                        .withInitiator(requestInitiator)
                        .createStringLoader(cmdParams);
                Context context = getContext();
                Map<String, String> analyticsParams = new LinkedHashMap<>();
                analyticsParams.put("Event", "ServerRequest_Update");
                // A DetachedContext gets no analytics event, but the command is still returned
                // either way.
                if (!(context instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Event", analyticsParams);
                }
                return command;
            }

            @Override
            CommandStatusUtils<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> cmdParams) {
                // The local command reads the thread's messages from the database with the same
                // params as the server sync.
                return new LoadThreadMessages(mContext, cmdParams);
            }

        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(String threadId, int offset) {
        // Same commands as refresh, but the load starts at the given offset into the thread's
        // messages.
        return new GetMoreLoader<String, MailMessage>(mContext, getDataManager(), threadId, offset) {
            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> loadMailMsgParams, CommandResult<?, ?> result) {
                // Unlike refresh, fetching more only posts a change on the account's message
                // content URI and sends no thread-loaded callback.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(loadMailMsgParams.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> cmdParams, RequestInitiator requestInitiator) {
                SyncMessagesCommand command = SyncCommandBuilder.from(mContext)
                        .withInitiator(requestInitiator)
                        .createStringLoader(cmdParams);
                Context context = getContext();
                Map<String, String> analyticsParams = new LinkedHashMap<>();
                // This value separates page fetches from refreshes under the same
                // "MessageList_Event" name.
                analyticsParams.put("Event", "ServerRequest_GetMore");
                if (!(context instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Event", analyticsParams);
                }
                return command;
            }

            @Override
            CommandStatusUtils<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> cmdParams) {
                return new LoadThreadMessages(mContext, cmdParams);
            }
        };
    }
    
    /**
     * Looks the thread up through the caller's access holder; a null thread gives -1, and a thread
     * whose actual message count is 7 gives 7.
     */
    private int getTotalCount(AccessCallBackHolder accessCallBackHolder, String threadId){
        MailThread thread = getDataManager().getThread(accessCallBackHolder, threadId);
        return thread == null ? -1 : thread.getActualMessagesCount();
    }
}
