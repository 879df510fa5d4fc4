/*
 * Reacts to finished commands on behalf of one mailbox profile. When a result carries an
 * authorization status, it turns an authentication failure, a denied folder or a request to use
 * IMAP into account and folder state changes. It then separately reports a result saying a folder
 * does not exist. Listeners are reached through an optional holder, and the shared data manager
 * supplies the active mailbox context, so account-wide cleanup happens only when this profile's
 * login matches the current one.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;

@LogConfig(logLevel = Level.D, logTag = "OnAuthorizedCommandCompleted")
public class OnAuthorizedCommandCompleted implements CommandCompleteCallback {

    /**
     * May be null; every use is guarded, so without it state is still updated but nobody is
     * notified.
     */
    private final AccessCallBackHolder mAccessCallBackHolder;
    private final MailboxProfile mProfile;
    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile, CommonDataManager dataManager) {
        super();
        mAccessCallBackHolder = accessCallBackHolder;
        mProfile = profile;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {
        // At most one authorization branch runs per result, checked in the order auth failure,
        // folder access failure, IMAP switch; results that are not AuthorizationAwareCommand skip
        // to the folder check below.
        if (commandResult instanceof AuthorizationAwareCommand) {
            AuthorizationAwareCommand command = (AuthorizationAwareCommand) commandResult;
            CommandStatus authorizationStatus = command.getAuthorizationStatus();
            if (isAuthFail(authorizationStatus)) {
                handleAuthFail(commandResult);
            } else if (isFolderAccessFail(authorizationStatus)) {
                handleFolderAccessFail(commandResult, (Long) authorizationStatus.getData());
            } else if (needChangeTransportToImap(authorizationStatus)) {
                handleSwitchTransport(MailboxProfile.TransportType.IMAP);
            }
        }
        // This check is independent of the branches above and runs for every result type.
        Object o = commandResult.getResult();
        if (isFolderNotExistsError(o)) {
            handleFolderNotExist((MailCommandStatus.ERROR_FOLDER_NOT_EXIST) o);
        }
    }

    private void handleFolderNotExist(MailCommandStatus.ERROR_FOLDER_NOT_EXIST folderNotExist) {
        final MailboxContext mailboxContext = mDataManager.getMailboxContext();
        final MailboxProfile contextProfile = mailboxContext.getProfile();
        // check if login is the same as the current profile's
        boolean validProfile = contextProfile != null && mProfile.getLogin().equals(contextProfile.getLogin());
        // Listeners are told only when this callback's profile is still the active account, so a
        // result for another login is dropped.
        if (validProfile && mAccessCallBackHolder != null) {
            mAccessCallBackHolder.onCannotResolveFolder(folderNotExist.getData());
        }
    }

    private boolean isFolderNotExistsError(Object result) {
        return result instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST;
    }

    private void handleSwitchTransport(MailboxProfile.TransportType transport) {
        // The profile returned by switchTransport is what gets stored as the account; mProfile is
        // final, so this callback keeps its original reference.
        MailboxProfile profile = mProfile.switchTransport(transport);
        mDataManager.setAccount(profile);
    }

    private void handleAuthFail(CommandResult commandResult) {
        final MailboxContext mailboxContext = mDataManager.getMailboxContext();
        final MailboxProfile contextProfile = mailboxContext.getProfile();
        // check if login is the same as the current profile's
        if (contextProfile != null && mProfile.getLogin().equals(contextProfile.getLogin())) {
            // Saved folder logins are cleared only for the active account, but the listener below
            // is notified for any profile.
            mailboxContext.clearFolderLogins();
        }

        if (mAccessCallBackHolder != null) {
            mAccessCallBackHolder.onAuthAccessDenied(mProfile);
        }

        // Cancelled in every auth failure case, whether or not the login matched.
        commandResult.cancel();
    }

    private void handleFolderAccessFail(CommandResult commandResult, long folderId) {
        if (this.mDataManager != null) {
            final MailBoxFolder folder = this.mDataManager.getFolder(null, folderId);
            if (folder != null) {
                // Access type 1 is set on the folder object before the listener receives it.
                folder.setAccessType(1);
                if (mAccessCallBackHolder != null) {
                    mAccessCallBackHolder.onFolderAccessDenied(folder);
                }
                // If no folder matches the id, nothing changes and the command is not cancelled.
                commandResult.cancel();
            }
        }
    }

    public String getLogin() {
        return mProfile.getLogin();
    }

    private boolean isAuthFail(CommandStatus commandStatus) {
        return commandStatus instanceof CommandStatus.NO_AUTH || commandStatus instanceof CommandStatus.AUTH_CANCELLED || commandStatus instanceof CommandStatus.ERROR_INVALID_LOGIN;
    }

    private boolean isFolderAccessFail(CommandStatus commandStatus) {
        return commandStatus instanceof CommandStatus.FOLDER_ACCESS_DENIED;
    }

    private boolean needChangeTransportToImap(CommandStatus commandStatus) {
        return commandStatus instanceof MailCommandStatus.SWITCH_TO_IMAP;
    }
}
