/*
 * Declares the central data facade of the mailbox. It covers account and profile lookup, the
 * current folder, entity loaders for messages and threads, and operations on folders, filters,
 * messages, attachments, phone, name, avatar, PIN and account deletion. Lookups return values
 * directly, while most operations take a callback such as CommandCompleteCallback and return
 * nothing or a Cancellable. Most methods that take an AccessCallBackHolder declare
 * AccessibilityException, so the call can be refused before any work starts. isInitialized and
 * addInitializedListener let callers wait until the manager is ready, and DataManagerAccess and
 * DataManagerAccessProcessor build on them.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;

import unnamed.AttachesDownloadResult;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.Cancellable;
import unnamed.FolderLogin;
import unnamed.MessageCmdCallback;
import unnamed.SingleCompletionListener;
import unnamed.PinStorage;
import unnamed.ProgressObserver;
import unnamed.UndoableController;

public interface DataManager {
	AdsManager getAdsManager();

	/**
	 * The login must not be null, as the annotation declares. getAccountFromDB places the same
	 * requirement on its argument.
	 */
	MailboxProfile getAccount(@NotNull String login);

	MailboxProfile getAccountFromDB(@NotNull String login);

	List<MailboxProfile> getAccounts();
    List<MailboxProfile> getAccountsFromDB();

    /**
     * DataManagerAccess.checkAccess throws when this returns false. DataManagerAccessProcessor
     * then waits for it through addInitializedListener before retrying.
     */
    boolean isInitialized();

	Application getApplicationContext();

	/**
	 * The four loaders hold MailMessage or MailThreadRepresentation entities and differ in their
	 * second type argument: Long, String, MailboxSearch and Long.
	 */
	EntityManager<MailMessage, Long> getMessagesLoader();

	EntityManager<MailMessage, String> getThreadMessagesLoader();

	EntityManager<MailMessage, MailboxSearch> getSearchLoader();

	EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

	ThreadManager getThreadManager();

	MailManager getMailManager();

	MailboxContext getMailboxContext();

	/**
	 * Declares no checked exception. setAccountOrThrow is the variant that reports an
	 * AuthAccess.AuthAccessException to the caller, so use it where a failed switch must be
	 * handled.
	 */
	void setAccount(MailboxProfile login);

    void setAccountOrThrow(MailboxProfile login) throws AuthAccess.AuthAccessException;

	/**
	 * Pairs with getCurrentFolderId. Folder ids are longs here, while replyMailMessage takes its
	 * folder id as a String.
	 */
	void setFolderId(long folderId);

	long getCurrentFolderId();

	<P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params);

	<P> boolean isFeatureSupported(MailFeature<P> feature, P... params);

	/**
	 * The overload with a MailboxProfile names the account explicitly. Neither overload declares
	 * AccessibilityException, unlike getAllFolders and getRealFolders.
	 */
	MailBoxFolder getFolder(AccessCallBackHolder base, long folderId);

	MailBoxFolder getFolder(AccessCallBackHolder base, long folderId, MailboxProfile mailboxProfile);

	List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException;

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException;

    /**
     * Takes the same account, authority and extras arguments as Android's
     * ContentResolver.requestSync.
     */
    void requestSync(Account account, String authority, Bundle extras);

	void requestUrgentSync(String login);

	/**
	 * The listener's onLogout receives a MailboxProfile. requestLogoutAll takes no listener, so
	 * this signature gives its callers no such notification.
	 */
	void requestLogout(LogoutLastAccountListener listener);

	void requestLogoutAll();

	void deleteProfile(@NotNull MailboxProfile mailboxProfile, LogoutLastAccountListener listener);

    /**
     * Reports completion through the callback. refreshUserDataWithoutAuth takes neither a context
     * nor a callback.
     */
    void refreshUserData(MailboxContext mailboxContext, CommandCompleteCallback callback);

	void refreshUserDataWithoutAuth();

	/**
	 * Returns a Cancellable so the download can be stopped. Progress arrives through the observer,
	 * typed with AttachesDownloadResult.Progress, and the result arrives through the callback.
	 */
	Cancellable loadAttaches(AccessCallBackHolder base, Collection<AttachInformation> attachInformation, String login, String fileName, String cookie,
                       ProgressObserver<AttachesDownloadResult.Progress> progressObserver,
                       CommandCompleteCallback callback) throws AccessibilityException;

	List<Filter> getFilters(String login);

	/**
	 * Runnables registered here are how DataManagerAccessProcessor learns that initialization has
	 * finished. It passes itself and calls retryAccess from run.
	 */
	void addInitializedListener(Runnable listener);

	void refreshFilters(AccessCallBackHolder base, String login, CommandCompleteCallback callback) throws AccessibilityException;

	/**
	 * The filter ids are a varargs list, so one call can name several filters, or none.
	 */
	void deleteFilter(AccessCallBackHolder base, CommandCompleteCallback callback, String login, String... filterIds) throws AccessibilityException;

    void checkFilterExisting(FilterParameters parameters, CommandCompleteCallback callback);

	void createFilter(String login, AccessCallBackHolder base, FilterParameters parameters, CommandCompleteCallback callback) throws AccessibilityException;

	void updateFilter(String login, AccessCallBackHolder base, FilterParameters parameters, String filterId, CommandCompleteCallback callback) throws AccessibilityException;

	void getContacts(AccessCallBackHolder base, CommandCompleteCallback callback) throws AccessibilityException;

	/**
	 * Identifies the message by folder id, login and message id, all as Strings, and returns a
	 * Cancellable.
	 */
	Cancellable replyMailMessage(AccessCallBackHolder base, String folderId, String login,
                                 String messageId, CommandCompleteCallback callback) throws AccessibilityException;

	/**
	 * There are three overloads: this one selects the message by a request id string, and the
	 * other two by MailViewFragment.HeaderInfo. Each ends with a varargs list of
	 * SelectMailContent.ContentType values.
	 */
	void getMailMessage(AccessCallBackHolder base, String requestId, CommandCompleteCallback callback, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

	/**
	 * Besides the MessageCmdCallback, this overload takes a SingleCompletionListener for the
	 * container.
	 */
	void getMailMessage(AccessCallBackHolder base, MailViewFragment.HeaderInfo info, MessageCmdCallback callback,
                        SingleCompletionListener containerCallBack, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

	void getMailMessage(AccessCallBackHolder base, MailViewFragment.HeaderInfo info, CommandCompleteCallback callback, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

	void saveAttachmentToCloud(AccessCallBackHolder base, CommandCompleteCallback callback, Collection<Attach> attaches) throws AccessibilityException;

	void checkMailsSenderInAddressbook(AccessCallBackHolder base, CommandCompleteCallback callback,
                                       ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... emails) throws AccessibilityException;

	void checkThreadsSenderInAddressbook(AccessCallBackHolder base, CommandCompleteCallback callback,
                                         ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... emails) throws AccessibilityException;

	void checkEmailInSystemAddressBook(String email, CommandCompleteCallback callback);
	
	/**
	 * Unlike most methods taking an AccessCallBackHolder, it declares no AccessibilityException
	 * and returns the thread directly.
	 */
	MailThread getThread(AccessCallBackHolder base, String threadId);

	/**
	 * Checking and saving the PIN both report through a callback, and getPinStorage exposes the
	 * storage itself.
	 */
	void checkPin(PinCode pinCode, CommandCompleteCallback callback);

	void savePin(PinCode pinCode, CommandCompleteCallback callback);

	PinStorage getPinStorage();

	ru.pelraro.mailbox.content.pushfilters.PushFilterEditor getPushFilterEditor();

	void getSearchSuggestion(AccessCallBackHolder base, CommandCompleteCallback callback) throws AccessibilityException;

	void createFolder(AccessCallBackHolder base, MailBoxFolder mailBoxFolder, CommandCompleteCallback callback) throws AccessibilityException;

	void updateFolder(AccessCallBackHolder base, MailBoxFolder mailBoxFolder, CommandCompleteCallback callback) throws AccessibilityException;

	void deleteFolder(AccessCallBackHolder base, MailBoxFolder mailBoxFolder, CommandCompleteCallback callback) throws AccessibilityException;

	void cleanFolder(AccessCallBackHolder base, long folderId, CommandCompleteCallback callback) throws AccessibilityException;

	UndoableController getUndoController();

	/**
	 * The send-message persist params are addressed by a long id for reading and for deletion,
	 * while addMessageToQueueForSending takes a SendMessagePersistParamsImpl.
	 */
	void getSendMessagePersistParams(long id, CommandCompleteCallback callback);

	void addMessageToQueueForSending(SendMessagePersistParamsImpl params, CommandCompleteCallback callback) throws AccessibilityException;

	/**
	 * Phone checking takes two steps: the first call takes an email, and the Confirm call then
	 * takes a token, a type and a code. changePhone with changePhoneConfirm and deleteAccount with
	 * deleteAccountConfirm follow the same shape.
	 */
	void checkPhone(AccessCallBackHolder base, String email, CommandCompleteCallback callback) throws AccessibilityException;

	void checkPhoneConfirm(AccessCallBackHolder base, String checkPhoneToken, String type, String code, CommandCompleteCallback callback) throws AccessibilityException;

	void changePhone(AccessCallBackHolder base, String email, String password, String phone, CommandCompleteCallback callback) throws AccessibilityException;

	void changePhoneConfirm(AccessCallBackHolder base, String changePhoneToken, String type, String code, CommandCompleteCallback callback) throws AccessibilityException;

	void setThreadsEnable(String login, boolean enable, CommandCompleteCallback callback);

    void deleteSendMessagePersistParams(long id);

	/**
	 * Both avatar calls return a Cancellable and report progress as ChangeAvatarCommand.Progress.
	 * addAvatar works from a MailboxContext and a key instead of a holder and a file string, and
	 * declares no AccessibilityException.
	 */
	Cancellable startSendingAvatarImage(String login, AccessCallBackHolder base, String file, ProgressObserver<ChangeAvatarCommand.Progress> progressObserver, CommandCompleteCallback callback) throws AccessibilityException;

	Cancellable addAvatar(MailboxContext context, String key, ProgressObserver<ChangeAvatarCommand.Progress> progressObserver, CommandCompleteCallback callback);

	/**
	 * Takes a CommandResult and returns a CommandResult, in addition to calling back.
	 */
	CommandResult shareApp(AccessCallBackHolder base, CommandResult command, CommandCompleteCallback callback) throws AccessibilityException;

	void requestThreadsSettingSync(MailboxContext context);

	void callForCheckPhone(AccessCallBackHolder base, String login, String call, CommandCompleteCallback callback) throws AccessibilityException;

	void changeName(String login, AccessCallBackHolder base, String firstName, String lastName, CommandCompleteCallback callback) throws AccessibilityException;

	void callForChangePhone(AccessCallBackHolder base, String login, String password, String phone, CommandCompleteCallback callback) throws AccessibilityException;

	void deleteAccount(AccessCallBackHolder base, String login, CommandCompleteCallback callback) throws AccessibilityException;

	void deleteAccountConfirm(AccessCallBackHolder base, String deleteAccountTokenKey, String type, String code, CommandCompleteCallback callback) throws AccessibilityException;

	void callForDeleteAccount(AccessCallBackHolder base, String login, String token, CommandCompleteCallback callback) throws AccessibilityException;

	void terminateSession(String login, CommandCompleteCallback callback);

    void refreshAttachLinks(AccessCallBackHolder base, MailMessageContent content, CommandCompleteCallback callback) throws AccessibilityException;

	/**
	 * Paired with removeContextChangedListener. The listener receives a MailboxContext in
	 * onContextChanged.
	 */
	void addContextChangedListener(ContextChangedListener listener);

	void removeContextChangedListener(ContextChangedListener listener);

	void loginInFolder(AccessCallBackHolder holder, MailboxContext context, FolderLogin folderLogin, CommandCompleteCallback callback) throws AccessibilityException;

	public static interface ContextChangedListener {
		void onContextChanged(MailboxContext context);
	}

	public static interface LogoutLastAccountListener {
		void onLogout(MailboxProfile profile);
	}

	/**
	 * A checked exception that carries only a folder id. It is built through super() with no
	 * message, so getMessage returns null and callers must read getFolderId instead.
	 */
	public static class FolderAuthException extends Exception {
		private static final long serialVersionUID = -8668578176118596940L;

		private final long folderId;

		public FolderAuthException(long folderId) {
			super();
			this.folderId = folderId;
		}

		public long getFolderId() {
			return folderId;
		}
	}
}
