/*
 * Base access event bound to an activity, with empty handlers for each access outcome so that
 * subclasses override only what they need. The activity is held in a transient field that onDetach
 * clears and onAttach restores. An event that outlives its activity, or is serialized, must be
 * reattached before getActivity returns a usable activity.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;

@LogConfig(logLevel = Level.D, logTag = "ActivityAccessEvent")
public abstract class AuthAccessEvent<T extends BaseMailActivity> implements AccessEvent<T> {

    private static final long serialVersionUID = 4528590624445662713L;

    /**
     * Transient, so it is null after deserialization until onAttach supplies a live activity.
     */
    private transient T mActivity;

    public AuthAccessEvent(T activity) {
        this.mActivity = activity;
    }

    public T getActivity() {
        return mActivity;
    }

    @Override
    public boolean onCancelled() {
        return true;
    }

    @Override
    public void onAccessed() {

    }

    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {

    }

    @Override
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder mailBoxFolder) {

    }

    @Override
    public void onPinAccessDenied(AccessCallBack accessCallBack) {

    }

    @Override
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permission) {

    }

    @Override
    public void onAccessDenied() {

    }

    @Override
    public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dataManager) {

    }

    @Override
    public void onAccessibilityException(AccessCallBack accessCallBack) {

    }

    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {

    }

    @Override
    public void onCannotResolveFolder(AccessCallBack accessCallBack, long folderId) {

    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {

    }

    @Override
    public void onDetach() {
        mActivity = null;
    }

    @Override
    public void onAttach(T reference) {
        if (reference == null) {
            // Null is rejected, so clearing the reference happens only through onDetach.
            throw new IllegalArgumentException("reference == null");
        }
        mActivity = reference;
    }

}
