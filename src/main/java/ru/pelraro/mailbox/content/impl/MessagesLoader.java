/*
 * Supplies the three message-list loaders for one folder id: a read of message headers from the
 * local cache, a refresh sync and a get-more sync. Each loader is an anonymous subclass of a
 * shared loader base, and it plugs in the query, a pending folder access check, the server sync
 * command and the local LoadMails command. The total count comes from the folder's message count.
 * Refresh and get-more differ only in the analytics event they log and in what they do after the
 * sync completes.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.DetachedContext;
import unnamed.StandardSyncMailItemsCommand;
import unnamed.SyncCommandBuilder;
import unnamed.SyncMailItemsCommand;

@LogConfig(logLevel = Level.D, logTag = "MessagesLoader")
class MessagesLoader extends BaseEntityManager<MailMessage, Long> {
	/**
	 * Application context taken once from the data manager; every loader and every command builder
	 * created here receives it.
	 */
	private Context mContext;

	MessagesLoader(CommonDataManager dataManager) {
		super(dataManager);
		mContext = dataManager.getApplicationContext();
	}

	@Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(final Long queryParam) throws AccessibilityException {
        return new FromCacheLoader<Long, MailMessage, FromCacheLoader<Long, MailMessage, ?>>(mContext, getDataManager(), queryParam) {
            @Override
            protected List<MailMessage> loadInternal() {
                // Reads headers only from the in-memory cache layer, with no server request;
                // mQueryParam is the folder id and mLimit caps how many headers come back.
                return mManager.getCache().getMailHeadersCache().getAll(mQueryParam, mLimit);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker accessCheckerBuilder) {
                // Registered as a pending check, so PendingAccessChecker drops this folder id
                // after each executeChecks call instead of keeping it for later loads.
                return accessCheckerBuilder.addPendingFolderAccessCheck(queryParam);
            }
        };
    }

	@Override
	public EntityManager.EntityLoader<Void, ?> refresh(final Long queryParam) {
		return new RefreshLoader<Long, MailMessage>(mContext, getDataManager(), queryParam) {
			@Override
			void onSyncCompleted(LoadMailsParams<Long> loadParams, CommandResult<?, ?> statusUtil) {
				// After a refresh sync, the data manager prefetches for the container that was
				// just synced.
				getDataManager().prefetchOnCheckNew(loadParams.getContainerId());
			}

			@Override
			@Analytics
			SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator requestInitiator) {
				// The server command carries the initiator handed in by the loader base, so the
				// request is attributed to whoever started the refresh.
				StandardSyncMailItemsCommand syncFirstCmd = SyncCommandBuilder.from(MessagesLoader.this.mContext).withInitiator(requestInitiator).createLoader(loadParams);

				Context context = getContext();
				Map<String, String> dict = new LinkedHashMap<>();
				String message = "ServerRequest_Update";
				dict.put("Event", String.valueOf(message));
				// Analytics are skipped when the loader runs with a DetachedContext; the sync
				// command is returned either way.
				if (!(context instanceof DetachedContext)) {
					AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Event", dict);
				}

				return syncFirstCmd;
			}

			@Override
			CommandStatusUtils<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> loadParams) {
				return new LoadMails(MessagesLoader.this.mContext, loadParams);
			}

			@Override
			protected int countOfInternal() {
				// Reports the folder's stored message count, or -1 when the folder cannot be found
				// (see getTotalCount).
				return MessagesLoader.this.getTotalCount(getAccessCallBackHolder(), mQueryParam);
			}

			@Override
			protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker accessCheckerBuilder) {
				return accessCheckerBuilder.addPendingFolderAccessCheck(mQueryParam);
			}
		};
	}

	@Override
	public EntityManager.EntityLoader<Void, ?> getMore(final Long queryParam, final int limit) {
		return new GetMoreLoader<Long, MailMessage>(mContext, getDataManager(), queryParam, limit) {
			@Override
			void onSyncCompleted(LoadMailsParams<Long> loadParams, CommandResult<?, ?> statusUtil) {
				// After get-more, observers of the account's message content URI are notified;
				// ResourceObservable matches them by the URI's content type.
				getDataManager().notifyResourceChanged(MailMessage.getContentUri(loadParams.getAccount()));
			}

			@Override
			@Analytics
			SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> loadParams, RequestInitiator requestInitiator) {
				// Same builder chain as the refresh command; only the logged event below tells the
				// two apart.
				StandardSyncMailItemsCommand syncGetMoreCmd = SyncCommandBuilder.from(MessagesLoader.this.mContext).withInitiator(requestInitiator).createLoader(loadParams);

				Context context = getContext();
				Map<String, String> dict = new LinkedHashMap<>();
				String message = "ServerRequest_GetMore";
				dict.put("Event", String.valueOf(message));
				if (!(context instanceof DetachedContext)) {
					AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Event", dict);
				}

				return syncGetMoreCmd;
			}

			@Override
			CommandStatusUtils<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> loadParams) {
				return new LoadMails(MessagesLoader.this.mContext, loadParams);
			}

			@Override
			protected int countOfInternal() {
				return MessagesLoader.this.getTotalCount(getAccessCallBackHolder(), mQueryParam);
			}

			@Override
			protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker accessCheckerBuilder) {
				return accessCheckerBuilder.addPendingFolderAccessCheck(mQueryParam);
			}
		};
	}

	/**
	 * Looks up the folder through the data manager with the caller's access holder. For example, a
	 * folder holding 250 messages yields 250, and an id with no folder yields -1.
	 */
	private int getTotalCount(AccessCallBackHolder holder, Long folderId) {
		MailBoxFolder folder = getDataManager().getFolder(holder, folderId);
		return folder != null ? folder.getMessagesCount() : -1;
	}
}
