/*
 * A fluent builder that collects access checks and completion listeners, then runs an action once
 * the checks pass. Each with/without call changes state on one PendingAccessChecker or stores a
 * callback, then returns this cast to T, so a subclass chain keeps its own type. Both doAction
 * overloads call executeChecks first, so a failed check throws AccessibilityException and the
 * action never runs. The builder is also the checker's folder resolver: it loads folders through
 * the data manager, using the stored access callback holder and the current profile.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;

import unnamed.CommandCompleteCallback;
import unnamed.SingleCompletionListener;

/**
 * T is the concrete subclass itself, for example RefreshAds extends ActionBuilderImpl<RefreshAds>;
 * that is what makes the unchecked cast in thisImpl hold.
 */
@SuppressWarnings("unused")
public class ActionBuilderImpl<T extends ActionBuilderImpl<?>>
        implements ActionBuilder<T>, PendingAccessChecker.FolderResolver {

    /**
     * Stays null unless withAccessCallBack is called, and resolveFolder passes it on as it is.
     */
    private AccessCallBackHolder mAccessCallBackHolder;
    private final Context mContext;
    private CommandCompleteCallback mCmdCompleteListener;
    private SingleCompletionListener mSingleCommandCallback;
    private final CommonDataManager mDataManager;
    /**
     * Starts as the data manager's context; withCustomProfile replaces it, and the checker and
     * resolveFolder then both use the replacement.
     */
    private MailboxContext mMailboxContext;
    private final PendingAccessChecker mAccessChecker;

    public ActionBuilderImpl(Context context, CommonDataManager manager) {
        mContext = context;
        mDataManager = manager;
        mMailboxContext = mDataManager.getMailboxContext();
        // The checker is made once and given this builder as its folder resolver, so checks that
        // need a folder call back into resolveFolder below.
        mAccessChecker = new PendingAccessChecker(context, mMailboxContext, manager, this);
    }

    @Override
    public T withCustomProfile(MailboxProfile profile) {
        // The new context must also be pushed into the checker, or the checks would keep using the
        // old profile while resolveFolder uses the new one.
        mMailboxContext = new BaseMailboxContext(profile);
        mAccessChecker.setMailboxContext(mMailboxContext);
        return thisImpl();
    }

    @Override
    public T withoutAuthorizedAccessCheck() {
        mAccessChecker.disableAuthorizedAccessCheck();
        return thisImpl();
    }

    @Override
    public T withoutPinAccessCheck() {
        mAccessChecker.disablePinAccessCheck();
        return thisImpl();
    }

    @Override
    public T withAccessCallBack(AccessCallBackHolder callBackHolder) {
        mAccessCallBackHolder = callBackHolder;
        return thisImpl();
    }

    protected AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    @Override
    public T withoutDataManagerCheck() {
        mAccessChecker.disableDataManagerCheck();
        return thisImpl();
    }

    @Override
    public T withFolderAccessCheck(long folderId) {
        mAccessChecker.addFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAllFoldersAccessCheck() {
        mAccessChecker.disableAllFoldersAccessCheck();
        return thisImpl();
    }

    @Override
    public T withPendingAccessCheck(long folderId) {
        mAccessChecker.addPendingFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAccessCheck(long folderId) {
        mAccessChecker.skipFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withPermissionCheck(Permission permission) {
        mAccessChecker.addPermissionCheck(permission);
        return thisImpl();
    }

    @Override
    public T doAction(ActionBuilder.AccessAction action) throws AccessibilityException {
        // Checks run before the action; if executeChecks throws, action.run is never reached and
        // nothing is returned.
        performChecks();
        action.run();
        return thisImpl();
    }

    @Override
    public T withCompleteListener(CommandCompleteCallback listener) {
        setCmdCompleteListener(listener);
        return thisImpl();
    }

    @Override
    public T withSingleCommandCompleteListener(SingleCompletionListener callback) {
        mSingleCommandCallback = callback;
        return thisImpl();
    }

    @Override
    public T withoutFolderResolveCheck(long folderId) {
        // Ignores folderId and changes no state; it only keeps the chain going.
        return thisImpl();
    }

    protected void setCmdCompleteListener(CommandCompleteCallback cmdCompleteListener) {
        mCmdCompleteListener = cmdCompleteListener;
    }

    protected CommandCompleteCallback getCmdCompleteListener() {
        return mCmdCompleteListener;
    }

    protected SingleCompletionListener getSingleCommandCallback() {
        return mSingleCommandCallback;
    }

    /**
     * Any exception from the callable reaches the caller wrapped in a RuntimeException; a failed
     * access check throws AccessibilityException before the callable runs.
     */
    public <R> R doAction(Callable<R> action) throws AccessibilityException {
        performChecks();
        R result = null;
        try {
            // Because the catch covers Exception, an AccessibilityException thrown by the callable
            // itself also arrives wrapped in a RuntimeException, not as the checked type.
            result = action.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public void performChecks() throws AccessibilityException {
        mAccessChecker.executeChecks();
    }


    public Context getContext() {
        return mContext;
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    @Override
    public MailBoxFolder resolveFolder(long id) throws FolderResolveException {
        // Reads the profile from the current mailbox context, so a folder requested after
        // withCustomProfile comes from the custom profile.
        return mDataManager.getFolder(mAccessCallBackHolder, id, mMailboxContext.getProfile());
    }

    protected PendingAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    @SuppressWarnings("unchecked")
    protected T thisImpl() {
        return (T) this;
    }
}
