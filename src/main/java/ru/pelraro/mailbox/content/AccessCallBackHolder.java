/*
 * Carries one AccessCallBack together with a weakly referenced AccessibilityErrorDelegate. It
 * relays each kind of access failure to that delegate, passing the callback along. Each relay
 * method looks the delegate up afresh and does nothing if it is gone.
 */
package ru.pelraro.mailbox.content;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccessCallBackHolder", logLevel = Level.D)
public class AccessCallBackHolder {
    private AccessCallBack mAccessCallBack;
    /**
     * Held weakly, so the holder does not keep the delegate alive. Once the delegate is collected,
     * every forwarding method silently does nothing.
     */
    private final WeakReference<AccessibilityErrorDelegate> mErrorListener;

    public AccessCallBackHolder(AccessibilityErrorDelegate delegate, AccessCallBack accessCallBack) {
        this.mErrorListener = new WeakReference<AccessibilityErrorDelegate>(delegate);
        this.mAccessCallBack = accessCallBack;
    }

    AccessCallBack getAccessCallBack() {
        return mAccessCallBack;
    }

    public void onAuthAccessDenied(MailboxProfile profile) {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onAuthAccessDenied(mAccessCallBack, profile);
        }
    }

    public void onFolderAccessDenied(MailBoxFolder mailBoxFolder) {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        // A null folder is also dropped, so the delegate never receives a null folder here.
        if (listener != null && mailBoxFolder != null) {
            listener.onFolderAccessDenied(mAccessCallBack, mailBoxFolder);
        }
    }

    public void onPinAccessDenied() {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onPinAccessDenied(mAccessCallBack);
        }
    }

    public void onActivityNotResumed() {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onActivityNotResumed(mAccessCallBack);
        }
    }

    public void onPermissionDenied(List<Permission> permissions) {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onPermissionDenied(mAccessCallBack, permissions);
        }
    }

    public void onDataManagerNotReady(DataManager dm) {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onDataManagerNotReady(mAccessCallBack, dm);
        }
    }

    public void onAccesibilityException() {
        AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onAccessibilityException(mAccessCallBack);
        }
    }

    public void onCannotResolveFolder(long folderId) {
        final AccessibilityErrorDelegate listener = mErrorListener.get();
        if (listener != null) {
            listener.onCannotResolveFolder(mAccessCallBack, folderId);
        }
    }

    @Override
    public String toString() {
        // Prints the WeakReference object itself, not the delegate it points to.
        return "Holder[accessCallback = " + mAccessCallBack + " errorListener = " + mErrorListener + "]";
    }
}
