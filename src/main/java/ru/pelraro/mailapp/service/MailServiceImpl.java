/*
 * Runs mailbox actions (mark read, move to trash, flag, spam, move to archive, voice reply) from
 * started intents on the messages of one account. onStartCommand passes each intent to
 * processIntent, which clears the matching notifications and then dispatches one
 * ServiceAccessEvent subclass. dispatchEvent records the event in the watcher, attaches this
 * service and hands the event to the accessor. The event's access and callback methods reach back
 * into this service through getService. When a command completes, onEventCompleted drops the event
 * and stops the service once none remain. Access failures are shown as error notifications, and
 * most actions also log a "Push_Action" analytics event.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccessProcessor;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.FolderResolveProcessor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CommandResult;
import unnamed.DetachedContext;

@LogConfig(logLevel = Level.D, logTag = "MailServiceImpl")
public class MailServiceImpl extends Service implements
		DataManagerAccessProcessor.Host,
		AccessibilityErrorDelegate,
		FolderResolveProcessor.Host {

    /**
     * Holds the events that are still in flight; its size decides when the service stops, and
     * onDestroy detaches it.
     */
    @NotNull
    private final DetachableWatcher<MailServiceImpl> watcher = new DetachableWatcher<>();

	/**
	 * Both processors get this service as host in onCreate; onDataManagerNotReady and
	 * onCannotResolveFolder delegate to them.
	 */
	private final DataManagerAccessProcessor accessProcessor = new DataManagerAccessProcessor();
	private final FolderResolveProcessor folderResolveProcessor = new FolderResolveProcessor();

    @Override
    public DataManager getDataManager() {
        return getCommonDataManager();
    }

    /**
     * Taken from the application object in onCreate, so it is unset before that point.
     */
    @NotNull
	private CommonDataManager dataManager;
    /**
     * Built in onCreate around dataManager; every dispatched event goes through it.
     */
    @NotNull
    private SimpleAccessor accessor;
	/**
	 * Set last in onCreate and cleared first in onDestroy; while false, dispatchEvent drops events
	 * without recording them.
	 */
	private boolean ready;
	/**
	 * Start id of the most recent onStartCommand; stopSelf with it stops the service only if no
	 * newer start has arrived since.
	 */
	private int startId;

	@Override
	public void onCreate() {
        super.onCreate();
		// The cast requires the application class to be MailApplication.
		dataManager = ((MailApplication)getApplication()).getDataManager();
		accessProcessor.setHost(this);
		folderResolveProcessor.setHost(this);
        // Must come after dataManager is assigned, because the accessor is built around it.
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        // Set only after the accessor exists, so dispatchEvent never runs against unset fields.
        ready = true;
	}

	/**
	 * Runs one event; the event serves both as the access target and as its own callback in
	 * accessor.access.
	 */
	void dispatchEvent(@NotNull ServiceAccessEvent event) {
		if(!ready) {
			return;
		}
        // Registered before access starts, so onEventCompleted finds the event even if the command
        // completes while access is still running.
        watcher.add(event);
        // Attaching first gives the event a non-null getService, which its access method
        // dereferences without checking.
        event.onAttach(this);
        accessor.access(event, event);
    }

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, never bound.
		return null;
	}

    /**
     * Account of the latest intent; pin, permission and accessibility notifications use it even if
     * the failing event came from an earlier intent.
     */
    private String currentAccount;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stored before handling, so a later completion stops the service with the newest id.
		this.startId = startId;
		// A null intent has nothing to run, so this start is ended at once.
		if(intent == null) {
			stopSelf(startId);
		} else {
			processIntent(intent);
		}
		// If the process is killed, the service is not recreated, and its unfinished intents are
		// not redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * Throws IllegalArgumentException before any work if the account extra is missing or empty.
	 */
	void processIntent(@NotNull Intent intent) {
        currentAccount = getAccountFromIntent(intent);
        ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask.ClearNotificationConfig.Builder(this, currentAccount);
        // Read leniently here: without ids, the clear config is built from the account alone. Each
        // action branch below rereads the ids strictly.
        String[] mails = intent.getStringArrayExtra("mails");
        if(mails != null && mails.length > 0) {
            builder.setMessageIds(mails);
        }
        // Notifications are cleared before the action is known, so they are gone even when an
        // unknown action throws below.
        ShowNotificationTask.clearNotification(builder.build());
		final String action = intent.getAction();
		if("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
			markMailsRead(currentAccount, getMailIdsFromIntent(intent));
		} else if("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
			deleteMails(currentAccount, getMailIdsFromIntent(intent));
		} else if("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
			flagMails(currentAccount, getMailIdsFromIntent(intent));
		} else if("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
			markMailsSpam(currentAccount, getMailIdsFromIntent(intent));
		} else if("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
			archiveMails(currentAccount, getMailIdsFromIntent(intent));
		} else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
			replyByVoice(intent, currentAccount);
		} else {
			// This exception propagates out of onStartCommand.
			throw new IllegalArgumentException("unknown action in intent " + action);
		}
	}

	/**
	 * Requires exactly one message id; two ids throw with "mails.length=2". An empty or missing
	 * spoken text dispatches nothing.
	 */
	private void replyByVoice(Intent intent, String account) {
		String[] mails = getMailIdsFromIntent(intent);
		if (mails.length != 1) {
			throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
		}
		String voiceText = getVoiceReplyText(intent);
		if (!TextUtils.isEmpty(voiceText)) {
			replyToMail(account, mails[0], voiceText);
		}
	}

	@NotNull
	String getAccountFromIntent(@NotNull Intent intent) {
		String account = intent.getStringExtra("account");
		if(TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("Empty account in intent " + intent);
		}
		return account;
	}

	/**
	 * Throws when the "mails" extra is null or has zero entries, so every action gets at least one
	 * id.
	 */
	String[] getMailIdsFromIntent(@NotNull Intent intent) {
		String[] mails = intent.getStringArrayExtra("mails");
		if(mails == null || mails.length == 0) {
			throw new IllegalArgumentException("Empty mails array in intent " + intent);
		}
		return mails;
	}

	/**
	 * Returns "" when the intent carries no RemoteInput results. The key must match the result key
	 * of the RemoteInput that produced the reply.
	 */
	private static String getVoiceReplyText(Intent intent) {
		Bundle results = RemoteInput.getResultsFromIntent(intent);
		return results != null ? results.getCharSequence("extra_voice_reply").toString() : "";
	}

	/**
	 * Example: starts 1 and 2 dispatch events A and B. A completes, leaving size 1, so the service
	 * keeps running. B completes, leaving size 0, so stopSelf(2) runs.
	 */
	void onEventCompleted(AccessEvent<MailServiceImpl> event) {
		watcher.remove(event);
		if(watcher.size() == 0) {
			stopSelf(startId);
		}
	}

	/**
	 * The events use this for the mail manager, the account profile lookup and the current folder
	 * id.
	 */
	public CommonDataManager getCommonDataManager() {
		return dataManager;
	}

	/**
	 * Deleting is a move to the trash folder, not a removal. Analytics are logged after dispatch
	 * and skipped when this instance is a DetachedContext.
	 */
	@Analytics
	public void deleteMails(String account, String... mailIds) {
		dispatchEvent(new MoveMailEvent(account, MailBoxFolder.FOLDER_ID_TRASH, mailIds));
		final Map<String, String> params = new LinkedHashMap<>();
		final String action = "Delete";
		params.put("Action", action);
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Push_Action", params);
		}
	}

	@Analytics
	public void markMailsRead(String account, String... mailIds) {
		// Marking read is done by clearing the unread mark.
		dispatchEvent(new MarkMailEvent(account, MarkOperation.UNREAD_UNSET, mailIds));
		final Map<String, String> params = new LinkedHashMap<>();
		final String action = "MarkRead";
		params.put("Action", action);
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Push_Action", params);
		}
	}

	/**
	 * Sets the flag mark and, unlike most actions here, logs no analytics.
	 */
	public void flagMails(String account, String... mailIds) {
		dispatchEvent(new MarkMailEvent(account, MarkOperation.FLAG_SET, mailIds));
	}

	@Analytics
	public void markMailsSpam(String account, String... mailIds) {
		dispatchEvent(new SpamMailEvent(account, mailIds));
		final Map<String, String> params = new LinkedHashMap<>();
		final String action = "MarkSpam";
		params.put("Action", action);
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Push_Action", params);
		}
	}

	/**
	 * Moves the messages to the archive folder and logs no analytics.
	 */
	public void archiveMails(String account, String... mailIds) {
		dispatchEvent(new MoveMailEvent(account, MailBoxFolder.FOLDER_ID_ARCHIVE, mailIds));
	}

	@Analytics
	public void replyToMail(@NotNull String account, @NotNull String mailId, @NotNull String replyText) {
		dispatchEvent(new ReplyMailEvent(account, mailId, replyText));
		final Map<String, String> params = new LinkedHashMap<>();
		final String action = "Reply";
		params.put("Action", action);
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Push_Action", params);
		}
	}

	@Analytics
	@Override
	public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
		ShowNotificationTask.showErrorNotification(this,
				getString(R.string.notification_error_title),
				getString(R.string.notification_error_need_login), profile != null ? profile.getLogin() : null , 0);
		final Map<String, String> params = new LinkedHashMap<>();
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("LoginRequired_Error", params);
		}
	}

	@Analytics
	@Override
	public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
		ShowNotificationTask.showErrorNotification(this,
				getString(R.string.notification_error_title),
				getString(R.string.notification_error_need_open_folder), folder.getAccountName(), folder.getId());
		final Map<String, String> params = new LinkedHashMap<>();
		if (!((Object) this instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("FolderPassRequired_Error", params);
		}
	}

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        ShowNotificationTask.showErrorNotification(this,
                getString(R.string.notification_error_title),
                getString(R.string.pin_required), currentAccount, 0);
    }

    @Override
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
        ShowNotificationTask.showErrorNotification(this,
                getString(R.string.notification_error_title),
                getString(R.string.permission_required), currentAccount, 0);
    }

    @Override
	public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dataManager) {
		accessProcessor.onDataManagerNotReady(accessCallBack, dataManager);
	}

	@Override
	public void onCannotResolveFolder(final AccessCallBack callBack, long folderId) {
		folderResolveProcessor.onCannotResolveFolder(folderId);
	}

	@Override
	public void onAccessibilityException(AccessCallBack callBack) {
		ShowNotificationTask.showErrorNotification(this,
				getString(R.string.notification_error_title),
				getString(R.string.accessibility_error), currentAccount, 0);
	}

	@Override
	public void onActivityNotResumed(AccessCallBack accessCallBack) {
		onAccessibilityException(accessCallBack);
	}

	@Override
	public void onDestroy() {
		// Cleared before detaching, so dispatchEvent ignores events during teardown.
		ready = false;
        watcher.detach();
        super.onDestroy();
	}

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Forwards every access callback to the attached service and does nothing once getService
     * returns null. A completed command reports back through onEventCompleted, which is how the
     * service learns it may stop. onActivityNotResumed goes straight to onAccessibilityException.
     */
    static abstract class ServiceEventBase extends ServiceAccessEvent {
		private static final long serialVersionUID = 3207271937949135504L;

		@Override
		public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
			if(getService() != null) {
				getService().onAuthAccessDenied(callBack, profile);
			}
		}

		@Override
		public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
			if(getService() != null) {
				getService().onFolderAccessDenied(callBack, folder);
			}
		}

        @Override
        public void onPinAccessDenied(AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onPinAccessDenied(accessCallBack);
            }
        }

        @Override
        public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
            if(getService() != null) {
                getService().onPermissionDenied(accessCallBack, permissions);
            }
        }

		@Override
		public void onAccessibilityException(AccessCallBack callBack) {
			if(getService() != null) {
				getService().onAccessibilityException(callBack);
			}
		}

		@Override
		public void onCommandComplete(CommandResult result) {
			if(getService() != null) {
				getService().onEventCompleted(this);
			}
		}

		@Override
		public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dataManager) {
			if(getService() != null) {
				getService().onDataManagerNotReady(accessCallBack, dataManager);
			}
		}

		@Override
		public void onActivityNotResumed(AccessCallBack accessCallBack) {
			if(getService() != null) {
				getService().onAccessibilityException(accessCallBack);
			}
		}

		@Override
		public void onCannotResolveFolder(AccessCallBack accessCallBack, long folderId) {
			if(getService() != null) {
				getService().onCannotResolveFolder(accessCallBack, folderId);
			}
		}
	}

    /**
     * Applies a mark operation to several messages of one account; it registers itself as complete
     * listener, so onCommandComplete fires when the edit finishes.
     */
    static class MarkMailEvent extends ServiceEventBase {

    private static final long serialVersionUID = -4420548905855566467L;
    private final String mAccount;
    private final String[] mMails;
    private final MarkOperation mMethod;

    MarkMailEvent(@NotNull String account, MarkOperation method, @NotNull String... mails) {
        mAccount = account;
        mMails = mails;
        mMethod = method;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // Uses the account's profile and skips the access check for the data manager's current
        // folder id.
        getService().getCommonDataManager().getMailManager().edit(mMails).
                withCustomProfile(getService().getCommonDataManager().getAccount(mAccount)).
                withCompleteListener(this)
                .withAccessCallBack(accessCallBackHolder)
                .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
                .mark(mMethod);
    }
}

    /**
     * Moves messages to the folder id it was given, which is trash for delete and archive for
     * archive.
     */
    static class MoveMailEvent extends ServiceEventBase {
    private static final long serialVersionUID = -8883068541021731300L;
    private final String mAccount;
    private final long mFolder;
    private final String[] mMails;

    MoveMailEvent(@NotNull String account, long folder, @NotNull String... mails) {
        mAccount = account;
        mFolder = folder;
        mMails = mails;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getService().getCommonDataManager().getMailManager().edit(mMails)
                .withCustomProfile(getService().getCommonDataManager().getAccount(mAccount))
                .withCompleteListener(this)
                .withAccessCallBack(accessCallBackHolder)
                .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
                .move(mFolder);
    }
}

    /**
     * Runs the same edit chain as the other events, in a different builder order, ending in spam.
     */
    static class SpamMailEvent extends ServiceEventBase {
    private static final long serialVersionUID = -6677868099468523929L;
    private final String mAccount;
    private final String[] mMails;


    SpamMailEvent(@NotNull String account, @NotNull String... mails) {
        mAccount = account;
        mMails = mails;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getService().getCommonDataManager().getMailManager()
                .edit(mMails)
                .withCustomProfile(getService().getCommonDataManager().getAccount(mAccount))
                .withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
                .withAccessCallBack(accessCallBackHolder)
                .withCompleteListener(this)
                .spam();
    }
}

    /**
     * Hands the reply to the data manager with this event as listener, so completion still reaches
     * onCommandComplete.
     */
    static class ReplyMailEvent extends ServiceEventBase {
	private static final long serialVersionUID = -1973671174357659153L;
	private final String mAccount;
	private final String mMailId;
	private final String mReplyVoiceInput;


	ReplyMailEvent(@NotNull String account, @NotNull String mailId, @NotNull String replyText) {
		mAccount = account;
		mMailId = mailId;
		mReplyVoiceInput = replyText;
	}

	@Override
	public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		getService().getCommonDataManager()
                .replyMailMessage(accessCallBackHolder, mAccount, mMailId, mReplyVoiceInput, this);
	}
}
}
