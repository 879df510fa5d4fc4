/*
 * Gives the interface layer one object per signed-in account for reading and changing mail data,
 * folders, filters, profile, phone, pin and sessions. Most public methods share one pattern: check
 * access with a chained checker, build one command or a chain or group of commands, and pass it to
 * the inherited submitRequest with a listener that runs the authorization handling before
 * forwarding to the caller. Folder and thread reads answer from caches at once and queue a
 * background load when data is missing. Logout clears local state on the calling thread, marks the
 * account as deleting, removes it from the account manager, and then runs database and server
 * cleanup in a background command. The initialization command is extended to repeat any logout
 * that was interrupted before it finished.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.database.ClearProfileDbCommand;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangeNameCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.SyncCommandBuilder;
import unnamed.AccountManagerWrapper;
import unnamed.BadgeManager;
import unnamed.ContactsFragment;
import unnamed.MessageCmdCallback;
import unnamed.PinStorage;
import unnamed.FolderLogin;
import unnamed.AddFilterCommandWrapper;
import unnamed.AsyncTaskCommand;
import unnamed.AttachLinksLoadCommand;
import unnamed.Cancellable;
import unnamed.AvatarChangeCommand;
import unnamed.ContactLookupCommand;
import unnamed.FilterExistenceCommand;
import unnamed.CheckPinCommand;
import unnamed.ClearAccountCommand;
import unnamed.RefreshAccountCommand;
import unnamed.CommandResult;
import unnamed.Command;
import unnamed.SyncCommandChain;
import unnamed.AppsFlyerParams;
import unnamed.SyncFiltersCommand;
import unnamed.SyncFoldersCommand;
import unnamed.LoadContactsCommand;
import unnamed.GetMailMessageCmd;
import unnamed.CommandGroup;
import unnamed.SimultaneousCommandGroup;
import unnamed.CommandCompleteCallback;
import unnamed.ProgressObserver;
import unnamed.QueuedAsyncTaskCommand;
import unnamed.ReplyMessageCommand;
import unnamed.CredentialsCleanupCommand;
import unnamed.LocalPushesCommand;
import unnamed.PeopleSearchCommand;
import unnamed.SingleCompletionListener;
import unnamed.ThreadsSettingsSaveSyncCommand;
import unnamed.ThreadsSettingsSaveAllCommand;
import unnamed.ThreadsSettingsSaveAllSyncCommand;
import unnamed.UndoableController;
import unnamed.UpdateFilterSyncCommand;
import unnamed.CommandStatusUtils;
import unnamed.CommandFactory;
import unnamed.SendMessagePersistCommand;
import unnamed.FilterKey;
import unnamed.AttachesDownloadResult;
import unnamed.BaseMailboxCommand;
import unnamed.PhoneRequestResponse;
import unnamed.CheckPhoneCommand;
import unnamed.CheckPhoneConfirmCommand;
import unnamed.ProfileDataCommand;
import unnamed.LogoutSessionCommand;
import unnamed.UploadImageCommand;
import unnamed.SyncAccountCommand;
import unnamed.StatusUtils;

/**
 * Builds on the inherited submitRequest, getMailboxContext, getAccessChecker, getCache and account
 * accessors. The managers, loaders and caches held below are created once per instance, and most
 * of them are handed this manager so they can submit their own commands through it.
 */
@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {
    /**
     * Keyed by the virtual folder id constants so getFolder can answer for them without touching
     * the folder cache. LinkedHashMap keeps insertion order, so getAllFolders appends the virtual
     * folders in the order initVirtualFolders put them: unread, flagged, with attachments.
     */
    private Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<Long, MailBoxFolder>();
    private final UndoableController mUndoController = new UndoableController();
    /**
     * The managers and loaders are built in field initializers, which Java runs after super() but
     * before the constructor body. At that point virtualFolders is still empty, and the pin
     * storage and reload strategy are still null, so these objects must not read that state while
     * they are being constructed.
     */
    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final AdsManager mAdsManager = new AdsManagerImpl(this);
    private MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    private SearchLoader mSearchLoader = new SearchLoader(this);
    /**
     * Returned by getPinStorage and passed to the pin check and pin save commands; it is assigned
     * once, in the constructor.
     */
    private final PinStorage mAccountManagerPinStorage;
    /**
     * Inspects the cached folder list in getFoldersInternal and decides whether a folder sync must
     * be queued.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;

    /**
     * The super call must come first because initVirtualFolders reads localized names through
     * getApplicationContext, which the base class supplies.
     */
    public DefaultDataManagerImpl(Application appContext, String loginOriginal) {
        super(appContext, loginOriginal);
        initVirtualFolders();
        mAccountManagerPinStorage = new PinStorage(appContext);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
    }

    /**
     * The three folders exist only on the client: they get fixed ids from MailBoxFolder, and their
     * display names come from string resources, so they follow the device language. No server
     * command ever creates or deletes them.
     */
    private void initVirtualFolders() {
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_UNREAD, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), MailBoxFolder.FOLDER_ID_ALL_UNREAD));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_FLAGGED, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), MailBoxFolder.FOLDER_ID_ALL_FLAGGED));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_with_attachments), MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS));
    }

    /**
     * This getter and the three after it return the single loader created with the instance, so
     * every caller shares that loader and its state.
     */
    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    /**
     * Access is checked against the current folder, because a bare message id carries no folder.
     * The login comes from the current mailbox context, and banner content is not loaded on this
     * path.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder checker, String mailId,
                               CommandCompleteCallback completeListener,
                               RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypeSet)
            throws AccessibilityException {
        GetMailMessageCmd.GetMailMessageParams params = new GetMailMessageCmd.GetMailMessageParams(mailId,
                getMailboxContext().getProfile().getLogin(), contentTypeSet);
        getMailMessageInternal(checker, getCurrentFolderId(), params, completeListener, requestInitiator);
    }

    /**
     * Unlike the id-based overload, the folder access check uses the folder recorded in the
     * header, so a message opened from another folder is checked against that folder.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder checker, MailViewFragment.HeaderInfo data,
                               CommandCompleteCallback completeListener,
                               RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypeSet)
            throws AccessibilityException {
        GetMailMessageCmd.GetMailMessageParams params = createMailMessageParamsInternal(data, contentTypeSet);
        getMailMessageInternal(checker, data.getFolderId(), params, completeListener, requestInitiator);
    }

    /**
     * This overload also loads message-body banners. The MessageCmdCallback is wrapped so it
     * receives both the plain completion and, later, the parsed message command together with the
     * banner item.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder checker, MailViewFragment.HeaderInfo data,
                               MessageCmdCallback getMessageCompleteListener,
                               SingleCompletionListener singleCommandCallback, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypeSet)
            throws AccessibilityException {
        GetMailMessageCmd.GetMailMessageParams params = createMailMessageParamsInternal(data, contentTypeSet);
        getMailMessageInternal(checker, data.getFolderId(), params, getMessageCompleteListener, singleCommandCallback, requestInitiator);
    }

    @NonNull
    private GetMailMessageCmd.GetMailMessageParams createMailMessageParamsInternal(MailViewFragment.HeaderInfo data, SelectMailContent.ContentType[] contentTypeSet) {
        return new GetMailMessageCmd.GetMailMessageParams(data.getMailMessageId(),
                getMailboxContext().getProfile().getLogin(), contentTypeSet);
    }

    /**
     * The access check runs before any command is built, so an AccessibilityException leaves
     * nothing submitted. The banner select and the message load run together in a
     * SimultaneousCommandGroup, whose result GetMessageCompleteListenerWrapper splits apart by
     * command class. singleCommandCallback is handed on to submitRequest unchanged.
     */
    private void getMailMessageInternal(AccessCallBackHolder checker, long folderId, GetMailMessageCmd.GetMailMessageParams params, MessageCmdCallback getMessageCompleteListener, SingleCompletionListener singleCommandCallback, RequestInitiator requestInitiator) throws AccessibilityException {
        checkReadMsgAccessibility(checker, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        // Completion passes through three layers: the authorized listener runs and drops cancelled
        // results, then the wrapper forwards to the caller's MessageCmdCallback and extracts the
        // group entries.
        OnAuthCommandCompletedWithListener listener = createAuthCmdCompletedListener(checker, new GetMessageCompleteListenerWrapper(getMessageCompleteListener), mailboxContext);
        Application context = getApplicationContext();
        GetMailMessageCmd cmd = new GetMailMessageCmd(context, mailboxContext, params, requestInitiator);
        // The banner query is limited to the message-body location, so only ads meant for the
        // reading screen are selected.
        SelectBannersContent cmdBanners = new SelectBannersContent(context, new SelectBannersContent.Params(Advertising.Location.MSG_BODY));
        SimultaneousCommandGroup command = new SimultaneousCommandGroup(cmdBanners, cmd);
        submitRequest(command, listener, singleCommandCallback);
    }

    /**
     * The checked listener is chosen on purpose: a cancelled message load never reaches the
     * caller's callback.
     */
    @NonNull
    private OnAuthCommandCompletedWithListener createAuthCmdCompletedListener(AccessCallBackHolder checker, CommandCompleteCallback getMessageCompleteListener, MailboxContext mailboxContext) {
        return new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this, getMessageCompleteListener);
    }

    /**
     * Checks run in this order: data manager, pin, authorization, then folder. getFolder may
     * return null for an uncached real folder, and in that case it also queues a folder sync
     * before the folder check runs.
     */
    private void checkReadMsgAccessibility(AccessCallBackHolder checker, long folderId) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess().
                checkFolderAccess(getFolder(checker, folderId));
    }

    /**
     * Same access check and listener as the banner variant, but only GetMailMessageCmd is
     * submitted, so the caller's callback gets that command directly rather than a group result.
     */
    private void getMailMessageInternal(AccessCallBackHolder checker, long folderId,
                                        GetMailMessageCmd.GetMailMessageParams params,
                                        CommandCompleteCallback completeListener,
                                        RequestInitiator requestInitiator)
            throws AccessibilityException {
        checkReadMsgAccessibility(checker, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        CommandCompleteCallback listener = createAuthCmdCompletedListener(checker,
                completeListener, mailboxContext);
        submitRequest(new GetMailMessageCmd(getApplicationContext(), mailboxContext, params, requestInitiator),
                listener);
    }

    /**
     * Access is checked for the named account instead of the current one. The unchecked listener
     * forwards even cancelled results to the caller. Observers of that account's message URI are
     * notified only when the command was not cancelled. The returned command lets the caller
     * cancel the reply.
     */
    @Override
    public Cancellable replyMailMessage(AccessCallBackHolder checker, final String account, final String html, String subject, CommandCompleteCallback callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        ReplyMessageCommand command = new ReplyMessageCommand(getApplicationContext(),
                mailboxContext, html, subject);
        submitRequest(command, new OnAuthCommandCompletedWithListenerUnchecked(checker,
                mailboxContext.getProfile(), this, callback) {
            @Override
            public void onCommandComplete(CommandResult cmd) {
                super.onCommandComplete(cmd);
                if (!cmd.isCancelled()) {
                    notifyResourceChanged(MailMessage.getContentUri(account));
                }
            }
        });
        return command;
    }

    /**
     * Requires a pin and authorization, but no folder check; the people search runs in the current
     * mailbox context.
     */
    @Override
    public void getSearchSuggestion(AccessCallBackHolder checker,
                                    CommandCompleteCallback completeListener)
            throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(new PeopleSearchCommand(getApplicationContext(), mailboxContext),
                new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(),
                        this, completeListener));
    }

    /**
     * The contacts command gets default ContactsParams and no mailbox context; only the completion
     * listener is tied to the current profile.
     */
    @Override
    public void getContacts(AccessCallBackHolder checker, CommandCompleteCallback completeListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        LoadContactsCommand.ContactsParams params = new LoadContactsCommand.ContactsParams();
        submitRequest(new LoadContactsCommand(getApplicationContext(), params),
                new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this,
                        completeListener));
    }

    /**
     * The cached list is copied first, so appending virtual folders never changes the cache.
     * Example: a cache of Inbox and Sent gives Inbox, Sent, unread, flagged, with attachments when
     * attachment search is supported, and Inbox, Sent, unread, flagged when it is not.
     */
    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder checker) throws AccessibilityException {
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(getFoldersInternal(checker));
        MailboxContext mailboxContext = getMailboxContext();
        if (mailboxContext.isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            folders.addAll(virtualFolders.values());
        } else {
            // Without attachment search the with-attachments virtual folder is left out;
            // the others keep their insertion order.
            for (Long folderId : virtualFolders.keySet()) {
                if (folderId != MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS) {
                    folders.add(virtualFolders.get(folderId));
                }
            }
        }
        return folders;
    }

    /**
     * Returns only the cached server folders, with the same reload rule as getAllFolders but
     * without the virtual folders.
     */
    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder checker) throws AccessibilityException {
        return getFoldersInternal(checker);
    }

    /**
     * No pin check here, only data manager and authorization. The list returned is whatever the
     * cache holds right now; a sync queued by the reload strategy does not change it before this
     * method returns.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder checker) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkAuthorizedAccess();
        List<MailBoxFolder> folders = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(folders)) {
            MailboxContext context = getMailboxContext();
            submitLoadFoldersRequest(checker, context, context.getProfile());
        }
        return folders;
    }

    /**
     * Protected, so subclasses can change how folders are reloaded. The listener attached here
     * makes sure a folder that still exists is selected once the sync completes.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder checker, MailboxContext context, MailboxProfile profile) {
        submitRequest(new SyncFoldersCommand(getApplicationContext(), context),
                new FoldersRequestCompleted(checker, profile, this));
    }

    /**
     * After the base class handles the profile change, folders are reloaded for the new profile.
     * The empty AccessCallBackHolder means no screen callback takes part.
     */
    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null), getMailboxContext(), profile);
    }

    /**
     * Runs the base authorization handling and then ensureExistingFolderSelected on every
     * completion, cancelled or not.
     */
    class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {
        public FoldersRequestCompleted(AccessCallBackHolder checker, MailboxProfile profile, CommonDataManager manager) {
            super(checker, profile, manager);
        }

        @Override
        public void onCommandComplete(CommandResult cmd) {
            super.onCommandComplete(cmd);
            ensureExistingFolderSelected();
        }
    }

    /**
     * Resolves against the current profile, so a cache miss also queues a folder sync for that
     * profile.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder accessHelper, long folderId) {
        return getFolder(accessHelper, folderId, getMailboxContext().getProfile());
    }

    /**
     * Lookup order: virtual folders first, then the cache. With a null profile the cache is
     * searched without a login and nothing is reloaded. With a profile, a miss queues a sync and
     * still returns null. Example: an id absent for login x returns null now, and the folder is
     * found only on a call made after the sync fills the cache.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder accessHolder, long folderId, MailboxProfile profile) {
        MailBoxFolder folder;
        if (virtualFolders.containsKey(folderId)) {
            folder = virtualFolders.get(folderId);
        } else {
            FoldersCache cache = getCache().getFoldersCache();
            if (profile == null) {
                folder = cache.get(folderId);
            } else {
                String login = profile.getLogin();
                folder = cache.get(folderId, login);
                if (folder == null) {
                    MailboxContext context = getMailboxContext();
                    submitLoadFoldersRequest(accessHolder, context, profile);
                }
            }
        }
        return folder;
    }

    /**
     * The filters cache is shared and stateful: setAccountName switches it to the given login
     * before getAll. The two calls must stay in this order, and a later call for another login
     * switches the cache again.
     */
    @Override
    public List<Filter> getFilters(String login) {
        FiltersCache cache = getCache().getFiltersCache();
        cache.setAccountName(login);
        return cache.getAll();
    }

    /**
     * Access is checked for the named login. After a non-cancelled sync, observers of that login's
     * filter URI are notified so filter lists reload from the refreshed data.
     */
    @Override
    public void refreshFilters(AccessCallBackHolder checker, final String login,
                               CommandCompleteCallback listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(login);
        SyncFiltersCommand command = new SyncFiltersCommand(getApplicationContext(), context);
        CommandCompleteCallback commandCompleteListener =
                new OnAuthCommandCompletedWithListener(checker, context.getProfile(),
                        this, listener) {
                    @Override
                    public void onCommandComplete(CommandResult cmd) {
                        super.onCommandComplete(cmd);
                        if (!cmd.isCancelled()) {
                            notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
                        }
                    }
                };
        submitRequest(command, commandCompleteListener);
    }

    /**
     * filterId is varargs, so one call can delete several filters. The chain runs the delete first
     * and then SyncFiltersCommand, so the local filter list is refreshed from the server in the
     * same request.
     */
    @Override
    public void deleteFilter(AccessCallBackHolder checker, CommandCompleteCallback listener,
                             String login, String... filterId) throws AccessibilityException {
        final MailboxContext mailboxContextAndCheckAccess = getMailboxContextAndCheckAccess(login);
        SyncCommandChain command = new SyncCommandChain(getApplicationContext(),
                mailboxContextAndCheckAccess, DeleteFilter.class);
        DeleteFilter.Params params = new DeleteFilter.Params(mailboxContextAndCheckAccess, filterId);
        command.addCommand(new DeleteFilter(getApplicationContext(), params));
        SyncFiltersCommand filtersCommand = new SyncFiltersCommand(getApplicationContext(), mailboxContextAndCheckAccess);
        command.addCommand(filtersCommand);
        CommandCompleteCallback cmdListener = new OnAuthCommandCompletedWithListener(checker,
                mailboxContextAndCheckAccess.getProfile(), this, listener);
        submitRequest(command, cmdListener);
    }

    /**
     * There is no pin check here. setFolder changes the folder of the current shared mailbox
     * context itself, not a copy, before RemoveFolderMailItems runs. The cast assumes
     * getMailboxContext returns a BaseMailboxContext.
     */
    @Override
    public void cleanFolder(AccessCallBackHolder checker, long folderId,
                            CommandCompleteCallback completeListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkAuthorizedAccess().
                checkFolderAccess(getFolder(checker, folderId));
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        mailboxContext.setFolder(folderId);
        RemoveFolderMailItems command = new RemoveFolderMailItems(getApplicationContext(),
                mailboxContext, folderId);
        submitRequest(command, new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this, completeListener));
    }

    /**
     * The context is built from the folder's own account rather than the current one. The chain
     * renames the folder first and then runs a loader built from fixed parameters, so the
     * refreshed data follows the rename in the same request.
     */
    @Override
    public void updateFolder(AccessCallBackHolder accessHolder, MailBoxFolder folder,
                             CommandCompleteCallback completeListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        BaseMailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context, this);
        checker.checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess().
                checkFolderAccess(folder);
        SyncCommandChain syncCommand = new SyncCommandChain(getApplicationContext(), context, UpdateFolder.class);
        UpdateFolder command = new UpdateFolder(getApplicationContext(),
                new UpdateFolder.Params(context, folder.getId(), folder.getName()));
        syncCommand.addCommand(command);
        LoadMailsParams<Long> loadMailParams =
                new LoadMailsParams(
                        context,
                        0L,
                        0,
                        0
                );
        syncCommand.addCommand(SyncCommandBuilder.from(getApplicationContext()).createLoader(loadMailParams));
        submitRequest(syncCommand, new OnAuthCommandCompletedWithListener(accessHolder, context.getProfile(),
                this, completeListener));
    }

    /**
     * The new context is pointed at the folder being deleted before the access check and the
     * command use it. There is no pin check. As in updateFolder, the loader runs after the delete
     * in the same chain.
     */
    @Override
    public void deleteFolder(AccessCallBackHolder accessHolder, MailBoxFolder folder,
                             CommandCompleteCallback completeListener) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        BaseMailboxContext context = new BaseMailboxContext(profile);
        context.setFolder(folder.getId());
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context, this);
        checker.checkDataManagerAccess().
                checkAuthorizedAccess().
                checkFolderAccess(folder);
        SyncCommandChain syncCommand = new SyncCommandChain(getApplicationContext(), context, DeleteFolder.class);
        DeleteFolder command = new DeleteFolder(getApplicationContext(),
                new DeleteFolder.Params(context, folder.getId()));
        syncCommand.addCommand(command);
        LoadMailsParams<Long> loadMailParams =
                new LoadMailsParams(
                        context,
                        0L,
                        0,
                        0
                );
        syncCommand.addCommand(SyncCommandBuilder.from(getApplicationContext()).createLoader(loadMailParams));
        submitRequest(syncCommand, new OnAuthCommandCompletedWithListener(accessHolder, context.getProfile(),
                this, completeListener));
    }

    /**
     * Returns the cached thread, or null. On a miss, a database load is queued, and when it
     * succeeds onThreadLoaded receives the thread id, so the caller must ask again after that to
     * get the object.
     */
    @Override
    public MailThread getThread(AccessCallBackHolder cmdChecker, String id) {
        MailThread thread = getCache().getMailThreadsCache().get(id);
        if (thread == null) {
            MailboxProfile profile = getMailboxContext().getProfile();
            String login = profile.getLogin();
            LoadThread dbLoadCmd = new LoadThread(getApplicationContext(), new FilterKey<>(id, login));
            CommandCompleteCallback completeListener = new OnAuthorizedCommandCompleted(cmdChecker, profile, this) {
                @Override
                public void onCommandComplete(CommandResult cmd) {
                    super.onCommandComplete(cmd);
                    if (!cmd.isCancelled()) {
                        LoadThread loadCmd = (LoadThread) cmd;
                        // The unchecked cast assumes LoadThread always yields a CommonResponse of
                        // MailThread; both a null response and a null item are skipped without any
                        // notification.
                        AsyncDbHandler.CommonResponse<MailThread, Integer> result = (AsyncDbHandler.CommonResponse<MailThread, Integer>) loadCmd.getResult();
                        if (result != null) {
                            MailThread mailThread = result.getItem();
                            if (mailThread != null) {
                                onThreadLoaded(mailThread.getId());
                            }
                        }
                    }
                }
            };
            submitRequest(dbLoadCmd, completeListener);
        }
        return thread;
    }

    /**
     * The command looks up senders by thread ids and reports progress through the observer. The
     * caller's listener is passed straight to submitRequest, without the authorized-completion
     * wrapper used by most other methods.
     */
    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder checker,
                                                CommandCompleteCallback completeListener,
                                                ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressListener, String... threadIds)
            throws AccessibilityException {
        MailboxContext context = getMailboxContext();
        GetEmailsInAddressbookCmd cmd =
                GetEmailsInAddressbookCmd.createByThreadIds(getApplicationContext(), context, progressListener,
                        threadIds);
        submitRequest(cmd, completeListener);
    }

    /**
     * Same as the thread variant, but the command is built from message ids.
     */
    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder checker,
                                              CommandCompleteCallback completeListener,
                                              ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressListener, String... messageIds)
            throws AccessibilityException {
        MailboxContext context = getMailboxContext();
        GetEmailsInAddressbookCmd cmd =
                GetEmailsInAddressbookCmd.createByMailIds(getApplicationContext(), context, progressListener,
                        messageIds);
        submitRequest(cmd, completeListener);
    }

    /**
     * No access checks and no caller callback. The profile command is wrapped in a mailbox
     * request, and only an OK status writes the profile into the database; every other status is
     * ignored.
     */
    @Override
    public void refreshUserDataWithoutAuth() {
        MailboxContext mailboxContextOrigin = getMailboxContext();
        ProfileDataCommand command =
                new ProfileDataCommand(getApplicationContext(),
                        new ServerCommandEmailParams(mailboxContextOrigin));
        BaseMailboxCommand request = BaseMailboxCommand.createRequest(getApplicationContext(),
                mailboxContextOrigin, command);
        CommandCompleteCallback commandCompleteCallback = new CommandCompleteCallback() {
            @Override
            public void onCommandComplete(CommandResult cmd) {
                if (cmd.getResult() instanceof CommandStatus.OK) {
                    CommandStatus.OK status = (CommandStatus.OK) cmd.getResult();
                    ProfileDataCommand.UserProfile profile = (ProfileDataCommand.UserProfile) status.getData();
                    insertUserProfileDataToDb(profile);
                }
            }
        };
        submitRequest(request, commandCompleteCallback);
    }

    /**
     * Copies the six profile fields into UserProfileData and submits the insert with no completion
     * listener, so write failures are not reported to anyone.
     */
    private void insertUserProfileDataToDb(ProfileDataCommand.UserProfile profile) {
        UserProfileData userProfileData = new UserProfileData(
                profile.getFirstName(),
                profile.getLastName(),
                profile.getNickname(),
                profile.getPhone(),
                profile.getAvatar(),
                profile.getCountry()
        );
        InsertUserProfileDataCommand insertCommand =
                new InsertUserProfileDataCommand(getApplicationContext(), userProfileData);
        submitRequest(CommandFactory.wrap(insertCommand));
    }

    /**
     * The profile command is added to an empty mailbox request rather than passed to
     * createRequest. NO_AUTH or BAD_SESSION clears the stored password and marks the account
     * unauthorized; OK stores the profile. The listener, when not null, is called after either
     * branch and for every other status too.
     */
    @Override
    public void refreshUserData(MailboxContext mailboxContext, final CommandCompleteCallback completeListener) {
        BaseMailboxCommand baseCommand = BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext);
        ProfileDataCommand command =
                new ProfileDataCommand(getApplicationContext(),
                        new ServerCommandEmailParams(mailboxContext));
        baseCommand.addCommand(command);
        CommandCompleteCallback commandCompleteCallback = new CommandCompleteCallback() {

            @Override
            public void onCommandComplete(CommandResult cmd) {
                if (cmd.getResult() instanceof CommandStatus.NO_AUTH || cmd.getResult() instanceof CommandStatus.BAD_SESSION) {
                    // Uses the same account type string as every other account-manager call in
                    // this class; the pair of login and type must match the stored account for
                    // these writes to hit it.
                    Account account = new Account(mailboxContext.getProfile().getLogin(), "tormail.pelraro.ru");
                    setUnauthorizedData(account, getApplicationContext());
                } else if (cmd.getResult() instanceof CommandStatus.OK) {
                    CommandStatus.OK status = (CommandStatus.OK) cmd.getResult();
                    ProfileDataCommand.UserProfile profile = (ProfileDataCommand.UserProfile) status.getData();
                    insertUserProfileDataToDb(profile);
                }
                if (completeListener != null) {
                    completeListener.onCommandComplete(cmd);
                }

            }

            // The key and value written here are the same pair that clearSessionInAccountManager
            // writes after terminating a session.
            private void setUnauthorizedData(Account account, Context context) {
                AccountManagerWrapper accountManager = Authenticator.getAccountManager(context.getApplicationContext());
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        };
        submitRequest(baseCommand, commandCompleteCallback);
    }

    /**
     * The chain changes the name and then refreshes the local account record for that login. The
     * unchecked listener forwards even cancelled results, and the profile URI is notified on every
     * completion, cancelled or not.
     */
    @Override
    public void changeName(String accountName, AccessCallBackHolder checker, String firstName, String lastName, final CommandCompleteCallback completeListener) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        SyncCommandChain command =
                new SyncCommandChain(getApplicationContext(), mailboxContext, ChangeNameCommand.class);
        command.addCommand(new ChangeNameCommand(getApplicationContext(), new ChangeNameCommand.Params(mailboxContext, firstName, lastName)));
        command.addCommand(new RefreshAccountCommand(getApplicationContext(),
                new RefreshAccountCommand.RefreshParams(mailboxContext.getProfile().getLogin())));
        CommandCompleteCallback completeCallback = new OnAuthCommandCompletedWithListenerUnchecked(checker, mailboxContext.getProfile(), this, completeListener) {
            @Override
            public void onCommandComplete(CommandResult cmd) {
                super.onCommandComplete(cmd);
                notifyResourceChanged(MailboxProfile.getContentUri(accountName));
            }
        };
        submitRequest(command, completeCallback);
    }

    /**
     * Compares the entered pin through CheckPinCommand with the storage returned by getPinStorage;
     * no account or access check takes part.
     */
    @Override
    public void checkPin(PinCode pinCode, CommandCompleteCallback commandCompleteListener) {
        CheckPinCommand checkPinCommand = new CheckPinCommand(getPinStorage(), pinCode);
        submitRequest(checkPinCommand, commandCompleteListener);
    }

    /**
     * The pin is stored by CredentialsCleanupCommand. The application context is cast to
     * MailApplication, so it must be that type or a ClassCastException is thrown here.
     */
    @Override
    public void savePin(PinCode pinCode, CommandCompleteCallback commandCompleteCallback) {
        CredentialsCleanupCommand savePinCommand =
                new CredentialsCleanupCommand((MailApplication) getApplicationContext(), getPinStorage(), pinCode);
        submitRequest(savePinCommand, commandCompleteCallback);
    }

    /**
     * The returned command is the handle the caller uses to cancel an upload in progress. Progress
     * goes to the observer, and cancelled completions are not forwarded.
     */
    @Override
    public Cancellable startSendingAvatarImage(String accountName, AccessCallBackHolder checker, String filePath,
                                               ProgressObserver<ChangeAvatarCommand.Progress> progressObserver,
                                               final CommandCompleteCallback commandCompleteCallback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        AvatarChangeCommand command = new AvatarChangeCommand(getApplicationContext(),
                mailboxContext, filePath, progressObserver);
        OnAuthCommandCompletedWithListener commandCompleteListener =
                new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this, commandCompleteCallback);
        submitRequest(command,
                commandCompleteListener
        );
        return command;
    }

    /**
     * There are no access checks: the caller supplies the context. The chain sends the avatar
     * change and then UploadImageCommand for the same file path, and the caller's callback goes
     * straight to submitRequest.
     */
    @Override
    public Cancellable addAvatar(MailboxContext mailboxContext, String filePath,
                                 ProgressObserver<ChangeAvatarCommand.Progress> progressObserver,
                                 CommandCompleteCallback completeCallback) {
        SyncCommandChain command =
                new SyncCommandChain(getApplicationContext(), mailboxContext, ChangeAvatarCommand.class);
        ChangeAvatarCommand changeProfileDataSync = new ChangeAvatarCommand(getApplicationContext(),
                new ChangeAvatarCommand.Params(mailboxContext, filePath),
                progressObserver);
        command.addCommand(changeProfileDataSync);
        command.addCommand(new UploadImageCommand(filePath));
        submitRequest(command, completeCallback);
        return command;
    }

    /**
     * Logs out the given profile locally without a server session logout, because the logout
     * command passed on is null.
     */
    @Override
    public void deleteProfile(@NotNull MailboxProfile profile, DataManager.LogoutLastAccountListener logoutLastAccountListener) {
        MailboxContext origin = new BaseMailboxContext(profile);
        logout(origin, null, logoutLastAccountListener);
    }

    /**
     * The server logout command is built for the origin profile, while the local cleanup in logout
     * uses the current mailbox context.
     */
    @Override
    public void requestLogout(DataManager.LogoutLastAccountListener logoutLastAccountListener) {
        LogoutSessionCommand logoutCommand = new LogoutSessionCommand(getApplicationContext(), getMailboxContextOrigin().getProfile());
        logout(getMailboxContext(), logoutCommand, logoutLastAccountListener);
    }

    /**
     * Wraps the base initialization command and appends one retry command for each account still
     * marked as deleted. getAllAccountsInAccountManager delegates to the wrapped command, which
     * must therefore implement DataManagerInitializationCommand or a ClassCastException follows.
     */
    class LogoutRetryCommandGroup extends Command implements DataManagerInitializationCommand {
        private final CommandResult mBaseInitializationCommand;

        public LogoutRetryCommandGroup(CommandResult baseInitializationCommand) {
            mBaseInitializationCommand = baseInitializationCommand;
            // The base initialization is added before any retry, ahead of the commands collected
            // below.
            this.addCommand(mBaseInitializationCommand);
            List<CommandResult> retryCommands = collectLogoutRetryCommands();
            for (CommandResult command : retryCommands) {
                this.addCommand(command);
            }
        }

        // Profiles still marked as deleted in the account manager did not finish their logout last time
        private List<CommandResult> collectLogoutRetryCommands() {
            List<CommandResult> commands = new ArrayList<>();
            final AccountManagerWrapper accountManager = Authenticator.getAccountManager(getApplicationContext());
            // Only a user-data value exactly equal to the deleted marker qualifies; an account
            // with no such entry yields null, and equals returns false for it.
            for (Account account : accountManager.getAccountsByType("tormail.pelraro.ru")) {
                String deleted = accountManager.getUserData(account, "account_key_deleted");
                if ("account_value_deleted".equals(deleted)) {
                    MailboxProfile profile = getAccount(account.name);
                    commands.add(createLogoutRetryCommand(profile));
                }
            }
            return commands;
        }

        /**
         * The anonymous subclass adds its children in an instance initializer, in order: clear the
         * account, delete queued outgoing messages for the login, clear the profile database, log
         * the session out on the server, and switch away from the profile.
         */
        private CommandResult createLogoutRetryCommand(MailboxProfile profile) {
            return new Command() {
                {
                    addCommand(new ClearAccountCommand(new ClearAccountCommand.Params(
                            getApplicationContext(), profile.getLogin())));
                    addCommand(new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), profile.getLogin()));
                    addCommand(new ClearProfileDbCommand(getApplicationContext(), profile));
                    addCommand(new LogoutSessionCommand(getApplicationContext(), profile));
                    addCommand(new SwitchToNextAccountCmd(profile));
                }
            };
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            return ((DataManagerInitializationCommand) mBaseInitializationCommand).getAllAccountsInAccountManager();
        }
    }

    /**
     * Every data manager initialization now also repeats interrupted logouts, because the base
     * command is always wrapped.
     */
    @NotNull
    @Override
    protected CommandResult<?, ?> createInitializationCommand() {
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    /**
     * Pending requests are cancelled first. Each account is cleaned locally right away, and its
     * database and server cleanup is queued into one command. Common data is then cleared and no
     * account is left current. Only when the background command finishes is the request arbiter
     * paused.
     */
    @Override
    public void requestLogoutAll() {
        cancelRequests();
        // The empty anonymous subclass serves only as a container for the per-account child
        // commands.
        Command logoutAllAccCmd = new Command() {
        };
        List<MailboxProfile> accounts = getAccounts();
        for (MailboxProfile profile : accounts) {
            cleanProfile(profile);
            logoutAllAccCmd.addCommand(new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), profile.getLogin()));
            logoutAllAccCmd.addCommand(new ClearProfileDbCommand(getApplicationContext(), profile));
            logoutAllAccCmd.addCommand(new ClearUserProfileDataCommand(getApplicationContext(), profile.getLogin()));
            logoutAllAccCmd.addCommand(new LogoutSessionCommand(getApplicationContext(), profile));
        }
        cleanCommonData();
        setAccount(null);
        new AsyncTaskCommand(logoutAllAccCmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Pausing after the cleanup completes lets the queued server logouts go out first;
                // requests made afterwards wait on the paused arbiter.
                RequestArbitor.from(getApplicationContext()).setPaused(true);
            }
        }.execute();
    }

    /**
     * Removal is requested with no callback and no handler, so the result is not awaited or
     * checked.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
        AccountManagerWrapper am = Authenticator.getAccountManager(getApplicationContext());
        am.removeAccount(account, (AccountManagerCallback) null, (Handler) null);
    }

    /**
     * Used only during logout. onConnected saves a credential for the login with a null password
     * and disables automatic sign-in through the credentials API, and both results go to onResult,
     * which ignores them. Connection suspension and failure are ignored as well.
     */
    @LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
    static class SmartLockLogoutConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, ResultCallback<com.google.android.gms.common.api.Status> {
        private GoogleApiClient client;
        private Credential credential;

        /**
         * The constructor is private; logoutFromSmartLock creates the instance and then sets
         * client and credential directly.
         */
        private SmartLockLogoutConnectionCallback() {
        }

        public void onConnected(Bundle bundle) {
            Auth.CredentialsApi.save(client, credential).setResultCallback(this);
            Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
        }

        public void onConnectionSuspended(int cause) {
        }

        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }

        @Override
        public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
        }
    }

    /**
     * The credential carries only the login, with a null password. The callback's fields are
     * assigned before connect, because onConnected reads them.
     */
    private void logoutFromSmartLock(MailboxContext context) {
        final String login = context.getProfile().getLogin();
        Credential credential = new Credential.Builder(login).setPassword(null).build();

        SmartLockLogoutConnectionCallback callback = new SmartLockLogoutConnectionCallback();
        GoogleApiClient client = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(callback)
                .addOnConnectionFailedListener(callback)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        callback.client = client;
        callback.credential = credential;
        client.connect();
    }

    /**
     * Local steps run in order on the calling thread: credentials API update, cancelling requests,
     * onLogout, profile cleanup, and switching accounts. Common data is cleared only when no other
     * account remains. Database and server cleanup then runs in the background.
     */
    private void logout(MailboxContext context, CommandResult logoutCommand, final DataManager.LogoutLastAccountListener logoutLastAccountListener) {
        logoutFromSmartLock(context);
        cancelRequests();
        onLogout();
        final MailboxProfile currentProfile = context.getProfile();
        cleanProfile(currentProfile);
        // The switch happens before the background cleanup starts, so the current account changes
        // at once and does not wait for the database work.
        final MailboxProfile nextProfile = switchToNextAccount(currentProfile);
        if (nextProfile == null) {
            cleanCommonData();
        }
        // logoutCommand is null when called from deleteProfile, so no server logout is added in
        // that case.
        Command command = new Command() {
            {
                addCommand(new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), currentProfile.getLogin()));
                addCommand(new ClearUserProfileDataCommand(getApplicationContext(), currentProfile.getLogin()));
                addCommand(new ClearProfileDbCommand(getApplicationContext(), currentProfile));
                if (logoutCommand != null) {
                    addCommand(logoutCommand);
                }
            }
        };
        new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The account count is read when the background command finishes, not at logout
                // time. With none left the arbiter is paused; otherwise the launcher badge is
                // updated with the unread total of the remaining accounts.
                if (getAccounts().size() == 0) {
                    RequestArbitor.from(getApplicationContext()).setPaused(true);
                } else {
                    BadgeManager.update(getApplicationContext(), getAccountsUnreadCount());
                }
            }
        }.execute();
        // The listener fires synchronously, possibly before the background cleanup has finished,
        // and only when no other account was found to switch to.
        if (nextProfile == null && logoutLastAccountListener != null) {
            logoutLastAccountListener.onLogout(currentProfile);
        }
    }

    private void cleanProfile(MailboxProfile profile) {
        // Clears this login's error and regular notifications, its contact list and cached
        // profile, and its settings before the account-manager changes below.
        ShowNotificationTask.clearActionErrorNotification(getApplicationContext(), profile.getLogin());
        ShowNotificationTask.clearNotification(
                new ShowNotificationTask.ClearNotificationConfig.Builder(getApplicationContext(), profile.getLogin())
                        .build());
        ContactsFragment.removeContactsForAccount(profile.getLogin());
        removeAccountFromCache(profile);
        BaseSettingsActivity.clearAccountSettings(getApplicationContext(), profile.getLogin());
        // The deleted mark is set before the account is removed from the account manager, so an
        // interrupted logout can be detected and retried at the next initialization. It follows
        // the clean-ups above: the open screens they notify still check the current account, and
        // a deleted one would be sent to sign in again.
        markProfileAsDeleting(profile);
        // Removal comes after the deleted mark, so if the process stops between the two steps the
        // mark is still there for collectLogoutRetryCommands.
        removeFromAccountManager(profile);
        SendMailService.startLogout(getApplicationContext(), profile.getLogin());
        clearContactShortcuts();
    }

    /**
     * Runs only once no account remains: clears the badge, unregisters push and all registrations,
     * forgets the saved current login, and resets the banner download flag.
     */
    private void cleanCommonData() {
        BadgeManager.clear(getApplicationContext());
        MailApplication app = (MailApplication) getApplicationContext();
        app.getPushTransport().unregister();
        unregisterAll();
        deleteSavedProfile();
        clearFirstLaunchBannersDownloadFlag();
    }

    /**
     * Used by the logout retry. getParams returns the profile being logged out, despite the local
     * variable name; it is dropped from the original cache and then switched away from.
     */
    class SwitchToNextAccountCmd extends CommandResult<MailboxProfile, Void> {
        public SwitchToNextAccountCmd(MailboxProfile param) {
            super(param);
        }

        @Override
        protected Void onExecute() {
            MailboxProfile nextProfile = getParams();
            getOriginalCache().remove(MailboxProfile.class, nextProfile.getLogin());
            switchToNextAccount(nextProfile);
            return null;
        }
    }

    /**
     * The key and value written here must match exactly the pair collectLogoutRetryCommands tests
     * for, or interrupted logouts will not be retried.
     */
    private void markProfileAsDeleting(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
        AccountManagerWrapper am = Authenticator.getAccountManager(getApplicationContext());
        am.setUserData(account, "account_key_deleted", "account_value_deleted");
    }

    /**
     * Picks the first other account. setAccount runs only when that account differs from the
     * origin profile, so a null result also leads to setAccount(null). Example: with accounts a, b
     * and origin a, removing a makes b current; removing b while a is current keeps a.
     */
    private MailboxProfile switchToNextAccount(MailboxProfile profile) {
        MailboxProfile nextProfile = getNextMailboxProfile(profile);
        if (!getMailboxContextOrigin().getProfile().equals(nextProfile)) {
            setAccount(nextProfile);
        }
        return nextProfile;
    }

    /**
     * All requests in the arbiter are cancelled first, not only this account's. The password is
     * cleared on the profile object before submission. On an OK result the stored tokens and
     * password are cleared and the account is marked unauthorized. The listener is called on every
     * completion and must not be null.
     */
    @Override
    public void terminateSession(final String login, final CommandCompleteCallback listener) {
        RequestArbitor.from(getApplicationContext()).cancelAll();
        MailboxProfile profile = getAccount(login);
        final MailboxContext context = new BaseMailboxContext(profile);
        Context applicationContext = getApplicationContext();
        final SyncCommandChain command =
                new SyncCommandChain(applicationContext, context, TerminateSessionsCommand.class);
        TerminateSessionsCommand terminateCommand =
                new TerminateSessionsCommand(applicationContext, new TerminateSessionsCommand.Params(context));
        command.addCommand(terminateCommand);
        context.getProfile().clearPassword();
        submitRequest(command, new CommandCompleteCallback() {
            @Override
            public void onCommandComplete(CommandResult cmd) {
                if (StatusUtils.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                listener.onCommandComplete(cmd);
            }

            private void clearSessionInAccountManager() {
                AccountManagerWrapper accountManager = Authenticator.getAccountManager(applicationContext.getApplicationContext());
                Account account = new Account(login, "tormail.pelraro.ru");
                // Each auth token type in this list is set to null for the account before the
                // password is cleared.
                String[] clearTokens = {"ru.pelraro", "security_tokens_extra", "ru.pelraro.mpop.token",
                        "ru.pelraro.oauth2.access", "ru.pelraro.oauth2.refresh"};
                for (String type : clearTokens) {
                    accountManager.setAuthToken(account, type, null);
                }
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    /**
     * The sync runs as a SyncAccountCommand inside a QueuedAsyncTaskCommand, outside
     * submitRequest, and receives the account, authority and extras unchanged.
     */
    @Override
    public void requestSync(final Account account, final String authority, final Bundle extra) {
        new QueuedAsyncTaskCommand(new Command() {
            {
                final SyncAccountCommand.SyncCommandEmailParams syncParams =
                        new SyncAccountCommand.SyncCommandEmailParams(account, authority, extra);
                SyncAccountCommand command = new SyncAccountCommand(getApplicationContext(), syncParams);
                addCommand(command);
            }
        }).execute();
    }

    /**
     * Does nothing when there is no current profile. Otherwise it requests a sync for the current
     * login with the standard ContentResolver manual and expedited flags set in the extras.
     */
    @Override
    public void requestUrgentSync(String authority) {
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile != null) {
            final String accountName = profile.getLogin();
            Account account = new Account(accountName, "tormail.pelraro.ru");
            Bundle extra = new Bundle();
            extra.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extra.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            requestSync(account, authority, extra);
        }
    }

    /**
     * apply writes asynchronously, so the removal may not be on disk yet when this method returns.
     */
    private void deleteSavedProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor preferences = prefs.edit();
        preferences.remove("cur_account_login");
        preferences.apply();
    }

    /**
     * Despite the method name, it writes true under the banner download key.
     */
    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor preferences = prefs.edit();
        preferences.putBoolean("banners_download", true);
        preferences.apply();
    }

    /**
     * The profile must leave both the original cache and the accounts cache, or getAccounts and
     * getNextMailboxProfile could still return it.
     */
    private void removeAccountFromCache(MailboxProfile profile) {
        getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
        getCache().getAccountsCache().remove(profile.getLogin());
    }

    /**
     * Finds the account that would follow the origin profile.
     */
    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * Returns the first account in getAccounts order that is not equal to the given profile, or
     * null when none is. Example: with accounts a, b, c and profile a the result is b; with only a
     * it is null.
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
        MailboxProfile nextProfile = null;
        List<MailboxProfile> accounts = getAccounts();

        for (MailboxProfile next : accounts) {
            if (!next.equals(profile)) {
                nextProfile = next;
                break;
            }
        }
        return nextProfile;
    }

    /**
     * No access check, despite the declared exception. The send parameters are persisted through
     * SendMessagePersistCommand, and the caller's callback goes directly to submitRequest.
     */
    @Override
    public void addMessageToQueueForSending(SendMessagePersistParamsImpl params,
                                            CommandCompleteCallback callback) throws AccessibilityException {
        SendMessagePersistCommand persistCommand =
                new SendMessagePersistCommand(getApplicationContext(), params);
        submitRequest(persistCommand, callback);
    }

    /**
     * Besides the pin and authorization checks, the write-external-storage permission is required
     * before anything is submitted. The returned command lets the caller cancel the download.
     */
    @Override
    public Cancellable loadAttaches(AccessCallBackHolder cmdChecker, Collection<AttachInformation> attaches, String mailMessageId,
                                    String threadId, String login, ProgressObserver<AttachesDownloadResult.Progress> progressObserver, CommandCompleteCallback commandCompleteCallback)
            throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess().
                checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        AttachesDownloadResult command =
                new AttachesDownloadResult(getApplicationContext(), getMailboxContext(), attaches, mailMessageId, threadId, login, progressObserver);
        submitRequest(command, commandCompleteCallback);
        return command;
    }

    /**
     * The inner link-load command is built from the attach link group id and handed to the wrapper
     * together with the message content, and only the wrapper is submitted.
     */
    @Override
    public void refreshAttachLinks(AccessCallBackHolder checker,
                                   MailMessageContent mailMessageContent,
                                   CommandCompleteCallback commandCompleteListener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkAuthorizedAccess();
        AttachLinkLoadCommand.Params params =
                new AttachLinkLoadCommand.Params(getMailboxContext(),
                        mailMessageContent.getAttachLinkGroupId());
        AttachLinkLoadCommand internalCmd = new AttachLinkLoadCommand(getApplicationContext(), params);
        AttachLinksLoadCommand cmd = new AttachLinksLoadCommand(getApplicationContext(),
                getMailboxContext(), mailMessageContent, internalCmd);
        submitRequest(cmd, commandCompleteListener);
    }

    /**
     * The chain holds a single command. The destination folder name comes from string resources,
     * so it follows the device language.
     */
    @Override
    public void saveAttachmentToCloud(AccessCallBackHolder cmdCallbackHolder,
                                      CommandCompleteCallback commandCompleteListener,
                                      Collection<Attach> attaches)
            throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        SyncCommandChain syncCommand = new SyncCommandChain(getApplicationContext(),
                mailboxContext, SaveAttachmentsToCloudCommand.class);
        String folderName = getApplicationContext().getString(R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand.Params cloudCmdParams =
                new SaveAttachmentsToCloudCommand.Params(mailboxContext, attaches, folderName);
        SaveAttachmentsToCloudCommand cloudCommand =
                new SaveAttachmentsToCloudCommand(getApplicationContext(), cloudCmdParams);
        syncCommand.addCommand(cloudCommand);
        submitRequest(syncCommand, commandCompleteListener);
    }

    /**
     * Access is checked for the folder's account. As in updateFolder, the loader runs after the
     * create in the same chain so the new folder shows up in the refreshed data.
     */
    @Override
    public void createFolder(AccessCallBackHolder checker,
                             MailBoxFolder folder, CommandCompleteCallback callback) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(folder.getAccountName());
        SyncCommandChain syncCommand = new SyncCommandChain(getApplicationContext(), context, CreateFolder.class);
        CreateFolder command = new CreateFolder(getApplicationContext(),
                new CreateFolder.Params(context, folder.getName()));
        syncCommand.addCommand(command);
        LoadMailsParams<Long> loadMailParams =
                new LoadMailsParams(
                        context,
                        0L,
                        0,
                        0
                );
        syncCommand.addCommand(SyncCommandBuilder.from(getApplicationContext()).createLoader(loadMailParams));
        submitRequest(syncCommand,
                new OnAuthCommandCompletedWithListener(checker, context.getProfile(),
                        this, callback));
    }

    /**
     * The caller's command is wrapped in a mailbox request, and the wrapper is returned, so
     * cancelling must go through the returned object. The unchecked listener forwards even
     * cancelled results.
     */
    @Override
    public CommandResult shareApp(AccessCallBackHolder cmdChecker, CommandResult shareAppCmd,
                                  CommandCompleteCallback listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().checkAuthorizedAccess();
        BaseMailboxCommand cmd = BaseMailboxCommand.createRequest(getApplicationContext(),
                getMailboxContext(), shareAppCmd);
        submitRequest(cmd,
                new OnAuthCommandCompletedWithListenerUnchecked(cmdChecker,
                        getMailboxContext().getProfile(), this, listener));
        return cmd;
    }

    /**
     * Access is checked with the manager's own checker, while the folder login runs in the context
     * the caller supplies.
     */
    @Override
    public void loginInFolder(AccessCallBackHolder checker, MailboxContext context,
                              FolderLogin folder, CommandCompleteCallback callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().
                checkPinAccess().checkAuthorizedAccess();
        SyncCommandChain syncCommand = new SyncCommandChain(getApplicationContext(), context, FolderLoginCommand.class);
        FolderLoginCommand command = new FolderLoginCommand(getApplicationContext(),
                new FolderLoginCommand.Params(context, folder));
        syncCommand.addCommand(command);
        submitRequest(syncCommand, callback);
    }

    /**
     * The filter is added for the named login, and cancelled results are not forwarded.
     */
    @Override
    public void createFilter(String login, AccessCallBackHolder checker, FilterParameters params,
                             CommandCompleteCallback listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        AddFilterCommandWrapper cmd = new AddFilterCommandWrapper(getApplicationContext(), mailboxContext, params);
        submitRequest(cmd, new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this, listener));
    }

    /**
     * filterId picks the existing filter that the new parameters replace on the server.
     */
    @Override
    public void updateFilter(String accountName, AccessCallBackHolder checker,
                             FilterParameters filterParameters, String filterId,
                             CommandCompleteCallback callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        UpdateFilterSyncCommand cmd = new UpdateFilterSyncCommand(getApplicationContext(),
                mailboxContext, filterParameters, filterId);
        submitRequest(cmd, new OnAuthCommandCompletedWithListener(checker, mailboxContext.getProfile(), this, callback));
    }

    /**
     * No access check; the lookup runs in the current mailbox context and the listener is passed
     * through unwrapped.
     */
    @Override
    public void checkFilterExisting(FilterParameters params, CommandCompleteCallback listener) {
        MailboxContext context = getMailboxContext();
        submitRequest(new FilterExistenceCommand(getApplicationContext(), context, params), listener);
    }

    /**
     * Server request for account deletion, wrapped in a mailbox request for the named account;
     * cancelled results are not forwarded.
     */
    @Override
    public void deleteAccount(final AccessCallBackHolder accessCallBackHolder, String accountName,
                              CommandCompleteCallback listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        DeleteAccountCommand command = new DeleteAccountCommand(getApplicationContext(),
                new DeleteAccountCommand.Params(mailboxContext));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * The phone number is read from the account's phone settings, and the code and phone go into a
     * token request whose target is account deletion.
     */
    @Override
    public void callForDeleteAccount(final AccessCallBackHolder accessCallBackHolder, String accountName,
                                     String code, CommandCompleteCallback listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        String accountPhoneWithCode = AccountPhoneSettingsActivity.getAccountPhone(getApplicationContext(), accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(mailboxContext, code, TokensSendCommand.Target.DELETE_ACCOUNT, accountPhoneWithCode));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * Same request as callForDeleteAccount, but with the phone-check target.
     */
    @Override
    public void callForCheckPhone(final AccessCallBackHolder accessCallBackHolder, String accountName,
                                  String code, CommandCompleteCallback listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        String accountPhoneWithCode = AccountPhoneSettingsActivity.getAccountPhone(getApplicationContext(), accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(mailboxContext, code, TokensSendCommand.Target.CHECK_PHONE, accountPhoneWithCode));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * oldPhone fills the position the other token requests use for the code, and newPhone fills
     * the phone position.
     */
    @Override
    public void callForChangePhone(final AccessCallBackHolder accessCallBackHolder, String accountName,
                                   String oldPhone, @SuppressWarnings("SameParameterValue") String newPhone,
                                   CommandCompleteCallback listener) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(mailboxContext, oldPhone, TokensSendCommand.Target.CHANGE_PHONE, newPhone));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * Reuses DeleteAccountCommand.Params because the phone check needs only the mailbox context.
     */
    @Override
    public void checkPhone(final AccessCallBackHolder accessCallBackHolder,
                           String accountName, CommandCompleteCallback listener)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneCommand command = new CheckPhoneCommand(getApplicationContext(),
                new DeleteAccountCommand.Params(mailboxContext));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * Reuses the deletion confirm params type to carry the phone and the code.
     */
    @Override
    public void checkPhoneConfirm(final AccessCallBackHolder accessCallBackHolder,
                                  String accountName, String phone, String code, CommandCompleteCallback listener)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneConfirmCommand command = new CheckPhoneConfirmCommand(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, phone, code));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * Looks up the email in the device address book, with no account or access check.
     */
    @Override
    public void checkEmailInSystemAddressBook(String email, CommandCompleteCallback listener) {
        ContactLookupCommand cmd = new ContactLookupCommand(getApplicationContext(), email);
        submitRequest(cmd, listener);
    }

    /**
     * The change is sent with the confirmation code and the new phone number for the named
     * account.
     */
    @Override
    public void changePhone(final AccessCallBackHolder accessCallBackHolder,
                            String accountName, String code, String phone, CommandCompleteCallback listener)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        ChangePhoneCommand command = new ChangePhoneCommand(getApplicationContext(),
                new ChangePhoneCommand.Params(mailboxContext, code, phone));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * The confirm request reuses the deletion confirm params type for the phone and the code.
     */
    @Override
    public void changePhoneConfirm(final AccessCallBackHolder accessCallBackHolder,
                                   String accountName, String phone, String code, CommandCompleteCallback listener)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        PhoneRequestResponse command = new PhoneRequestResponse(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, phone, code));
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * The anonymous subclass ignores the response body and always returns a fresh AppsFlyerParams,
     * so only the status decides the outcome.
     */
    @Override
    public void deleteAccountConfirm(final AccessCallBackHolder accessCallBackHolder,
                                     String accountName, String phone, String code, CommandCompleteCallback listener)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        DeleteAccountConfirmCommand command = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, AppsFlyerParams>(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, phone, code)) {
            @Override
            protected AppsFlyerParams onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
                return new AppsFlyerParams();
            }
        };
        submitRequest(BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                        mailboxContext.getProfile(), this, listener));
    }

    /**
     * No access check. The threads setting is saved for the named account's context, not for the
     * current one.
     */
    @Override
    public void setThreadsEnable(String account, boolean enable, CommandCompleteCallback listener) {
        MailboxProfile profile = getAccount(account);
        MailboxContext context = new BaseMailboxContext(profile);
        ThreadsSettingsSaveAllSyncCommand cmd = new ThreadsSettingsSaveAllSyncCommand(getApplicationContext(),
                new ThreadsSettingsSaveAllCommand.Params(context, enable));
        submitRequest(cmd, listener);
    }

    /**
     * Submitted without a listener, so failures are not reported to the caller.
     */
    @Override
    public void requestThreadsSettingSync(MailboxContext context) {
        ThreadsSettingsSaveSyncCommand cmd = new ThreadsSettingsSaveSyncCommand(getApplicationContext(), context);
        submitRequest(cmd);
    }

    /**
     * Loads stored send parameters by their database id and hands the result to the listener.
     */
    @Override
    public void getSendMessagePersistParams(long id, CommandCompleteCallback listener) {
        SelectSendMessagePersistParamsById cmd =
                new SelectSendMessagePersistParamsById(getApplicationContext(), id);
        submitRequest(cmd, listener);
    }

    /**
     * Deletes by id with no listener, so the caller is not told whether a row was removed.
     */
    @Override
    public void deleteSendMessagePersistParams(long id) {
        DeleteSendMessageParamsCmd cmd =
                new DeleteSendMessageParamsCmd(getApplicationContext(), id);
        submitRequest(cmd);
    }

    @Override
    public PinStorage getPinStorage() {
        return mAccountManagerPinStorage;
    }

    /**
     * Submitted without a listener; the polling period comes from the given configuration.
     */
    @Override
    public void updateLocalPushPollingPeriod(@NonNull Configuration config) {
        final LocalPushesCommand updateConfigCommand =
                new LocalPushesCommand(getApplicationContext(), config);
        submitRequest(updateConfigCommand);
    }

    /**
     * Scans the accounts loaded from the database by exact login. It returns null both when the
     * login is absent and when the load failed, and it blocks like getAccountsFromDB.
     */
    @Nullable
    @Override
    public MailboxProfile getAccountFromDB(@NotNull String login) {
        for (MailboxProfile mailboxProfile : getAccountsFromDB()) {
            if (login.equals(mailboxProfile.getLogin())) {
                return mailboxProfile;
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread on the submitted future until the database command ends. A failed
     * response, an interruption or an execution error all give a new empty list.
     */
    @Override
    public List<MailboxProfile> getAccountsFromDB() {
        RequestArbitor arbitor = RequestArbitor.from(getApplicationContext());
        LoadAccountsInMailCacheCmd command = new LoadAccountsInMailCacheCmd(getApplicationContext());
        try {
            AsyncDbHandler.CommonResponse<MailboxProfile, String> response =
                    arbitor.submit(command).get();
            if (!response.isFailed()) {
                return response.getList();
            }
        } catch (InterruptedException | ExecutionException ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * Builds a fresh context for the named account and checks access against it, so the command
     * built by the caller runs for that account and not for the current one.
     */
    private MailboxContext getMailboxContextAndCheckAccess(String accountName)
            throws AccessibilityException {
        MailboxProfile profile = getAccount(accountName);
        MailboxContext context = new BaseMailboxContext(profile);
        MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context, this);
        checker.checkDataManagerAccess().
                checkPinAccess().
                checkAuthorizedAccess();
        return context;
    }

    /**
     * The sync type follows the threads mode setting, and the folder is the current folder id.
     */
    public void requestSyncOfflineData(String accountName) {
        Bundle extra = new Bundle();
        String syncItem = BaseSettingsActivity.isThreadsMode(getApplicationContext()) ?
                "sync_type_threads" : "sync_type_messages";
        extra.putString("sync_type_extra", syncItem);
        extra.putLong("sync_folder_extra", getCurrentFolderId());
        requestSyncOffline(accountName, extra);
    }

    /**
     * Sets the manual and expedited flags in the caller's bundle, so the bundle passed in is
     * modified, and requests a sync for the offline authority.
     */
    private void requestSyncOffline(final String accountName, Bundle extra) {
        final Account account = new Account(accountName, "tormail.pelraro.ru");
        extra.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extra.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(account, "tormail.mail.ru.offline", extra);
    }

    /**
     * This getter and the three after it return the single instances created at field
     * initialization.
     */
    @Override
    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    @Override
    public ThreadManager getThreadManager() {
        return mThreadManager;
    }

    @Override
    public MailManager getMailManager() {
        return mMailManager;
    }

    @Override
    public UndoableController getUndoController() {
        return mUndoController;
    }

    /**
     * Keeps a login for callers that need to know which account a single completion belongs to,
     * and forwards each completion only when a callback was given.
     */
    public static class OnSingleCommandCompleted implements SingleCompletionListener {
        private final String mLogin;
        private final SingleCompletionListener mCallback;

        public OnSingleCommandCompleted(String login, SingleCompletionListener callback) {
            mLogin = login;
            mCallback = callback;
        }

        @Override
        public <T> void onSingleComplete(CommandResult<?, T> cmd, T data) {
            if (mCallback != null) {
                mCallback.onSingleComplete(cmd, data);
            }
        }

        public String getLogin() {
            return mLogin;
        }
    }

    /**
     * Narrows the unchecked listener so cancelled commands are never forwarded to the caller's
     * listener.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
        public OnAuthCommandCompletedWithListener(AccessCallBackHolder checker,
                                                  MailboxProfile profile,
                                                  CommonDataManager manager,
                                                  CommandCompleteCallback listener) {
            super(checker, profile, manager, listener);
        }

        @Override
        protected boolean isAllowed(CommandResult cmd) {
            return !cmd.isCancelled();
        }
    }


    /**
     * The base authorization handling always runs first; the listener is called afterwards only
     * when isAllowed agrees and the listener is not null. In this class isAllowed always returns
     * true.
     */
    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {
        private CommandCompleteCallback listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder checker,
                                                           MailboxProfile profile,
                                                           CommonDataManager manager,
                                                           CommandCompleteCallback listener) {
            super(checker, profile, manager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(CommandResult cmd) {
            super.onCommandComplete(cmd);
            if (isAllowed(cmd) && listener != null) {
                listener.onCommandComplete(cmd);
            }
        }

        protected boolean isAllowed(CommandResult cmd) {
            return true;
        }
    }

    /**
     * Every completion goes to onCommandComplete first. For a group result that was not cancelled,
     * the banner and message entries are then found by class, and onGetMessageCmdCompleted gets
     * the message command and the banner item, or null when the banner query failed.
     */
    static class GetMessageCompleteListenerWrapper implements CommandCompleteCallback {
        private final MessageCmdCallback mListener;

        private GetMessageCompleteListenerWrapper(MessageCmdCallback listener) {
            this.mListener = listener;
        }

        @Override
        public void onCommandComplete(CommandResult cmd) {
            mListener.onCommandComplete(cmd);
            // A plain GetMailMessageCmd that is not in a group reaches only the first callback.
            if (cmd instanceof SimultaneousCommandGroup && !cmd.isCancelled()) {
                Object res = cmd.getResult();
                AsyncDbHandler.CommonResponse<BannersContent, Integer> response = null;
                Map.Entry<SelectBannersContent, ?> bannerEntry = findCmd(res, SelectBannersContent.class);
                if (bannerEntry != null && CommandStatusUtils.statusOK(bannerEntry.getValue())) {
                    response = (AsyncDbHandler.CommonResponse<BannersContent, Integer>) bannerEntry.getValue();
                }
                Map.Entry<GetMailMessageCmd, ?> contentEntry = findCmd(res, GetMailMessageCmd.class);
                if (contentEntry == null) {
                    // A group result without a message command entry throws
                    // IllegalArgumentException instead of calling onGetMessageCmdCompleted.
                    throw new IllegalArgumentException("wtf??? GetMailMessageCmd not found! Research why it happens");
                }
                mListener.onGetMessageCmdCompleted(contentEntry.getKey(),
                        response == null ? null : response.getItem());
            }
        }

        // The group result maps each executed command to its own result
        @Nullable
        private <Result, T> Map.Entry<T, ?> findCmd(Result cmds, Class<T> cmdClass) {
            // Matching uses the exact runtime class, so a subclass of the requested command does
            // not match. A result that is not a Map makes the cast throw ClassCastException.
            for (Map.Entry<?, ?> cmdEntry : ((Map<?, ?>) cmds).entrySet()) {
                CommandResult<?, ?> screenContentCmd = (CommandResult<?, ?>) cmdEntry.getKey();
                if (screenContentCmd.getClass().equals(cmdClass)) {
                    return (Map.Entry<T, ?>) cmdEntry;
                }
            }
            return null;
        }
    }
}
