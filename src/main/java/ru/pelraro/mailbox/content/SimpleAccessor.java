/*
 * Runs an AccessibilityAction and turns each kind of access exception it throws into the matching
 * callback on an AccessCallBackHolder. The holder pairs the error delegate with an optional caller
 * callback. access creates the holder and then calls doAccess, which invokes the action and
 * dispatches on the exception type. Both steps are package-private and overridable, which
 * SimpleAccessorWrapper uses. For auth denials, the profile to report is found through the data
 * manager's mailbox context or its account list.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.impl.FolderResolveException;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

@LogConfig(logLevel = Level.D, logTag = "SimpleAccessor")
/**
 * A very basic {@link ru.pelraro.mailbox.content.AccessibilityAction} access performer
 */
public class SimpleAccessor {

    private final AccessibilityErrorDelegate mErrorListener;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate errorListener, DataManager dataManager) {
        mDataManager = dataManager;
        mErrorListener = errorListener;
    }

    /**
     * Applies access, reporting denied access to the given callback
     *
     * @see AccessibilityAction
     * @see AccessCallBack
     */
    public final void access(AccessibilityAction action, AccessCallBack callBack) {
        // The holder is built before the action runs, so every callback made by the action and
        // every denial below reach the same holder.
        AccessCallBackHolder holder = createAccessHolder(callBack);
        doAccess(holder, action);
    }

    /**
     * Applies access without a callback
     *
     * @see AccessibilityAction
     * @see AccessCallBack
     */
    public final void access(AccessibilityAction action) {
        access(action, null);
    }

    /**
     * Exceptions of the listed types are reported to the holder and do not propagate; any
     * AccessibilityException not caught by the earlier clauses ends in onAccesibilityException.
     */
    void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
        try {
            action.access(holder);
        } catch (DataManagerAccess.DataManagerNotReadyException e) {
            holder.onDataManagerNotReady(e.getDataManager());
        } catch (AuthAccess.AuthAccessException e) {
            // Three cases pick the profile to report. A null login reports the current context
            // profile, which may itself be null. A login matching the current profile reports that
            // profile after clearing its folder logins. Any other login is looked up with
            // getAccount, e.g. current "a" with exception login "b" gives getAccount("b").
            String login = e.getLogin();
            MailboxProfile profile;
            if (login == null) {
                profile = mDataManager.getMailboxContext().getProfile();
            } else if ((profile = mDataManager.getMailboxContext().getProfile()) != null && profile.getLogin().equals(login)) {
                mDataManager.getMailboxContext().clearFolderLogins();
            } else {
                profile = mDataManager.getAccount(login);
            }
            holder.onAuthAccessDenied(profile);
        } catch (FolderAccess.FolderAccessException e) {
            holder.onFolderAccessDenied(e.getInaccessibleFolder());
        } catch (PinAccess.PinAccessException e) {
            holder.onPinAccessDenied();
        } catch (ActivityAccess.NotResumedException e) {
            holder.onActivityNotResumed();
        } catch (PermissionAccess.PermissionException e) {
            holder.onPermissionDenied(e.getPermissions());
        } catch (FolderResolveException e) {
            holder.onCannotResolveFolder(e.getUnresolvedFolderId());
        } catch (AccessibilityException e) {
            onAccesibilityException(holder);
        }
    }

    @Analytics
    private void onAccesibilityException(AccessCallBackHolder holder) {
        holder.onAccesibilityException();
        Context context = getContext();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Access_Error_Profile_Null_Error", params);
        }
    }

    AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
        return new AccessCallBackHolder(mErrorListener, callBack);
    }

    AccessibilityErrorDelegate getErrorListener() {
        return mErrorListener;
    }

    DataManager getDataManager() {
        return mDataManager;
    }

    private Context getContext() {
        return mDataManager.getApplicationContext();
    }
}
