/*
 * Event for an access fragment whose access step checks the WRITE_EXTERNAL_STORAGE permission
 * through MailboxAccessChecker. The checker is built from the fragment's activity and the data
 * manager's mailbox context.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

import unnamed.AbstractAccessFragment;

public abstract class PermissionCheckEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T> {
    public PermissionCheckEvent(T fragment) {
        super(fragment);
    }

    /**
     * Cancelling completes the event at once and returns true.
     */
    @Override
    public boolean onCancelled() {
        onEventComplete();
        return true;
    }

    @Override
    public void access(AccessCallBackHolder callBack) throws AccessibilityException {
        Fragment fragment = getFragmentOrThrow();
        CommonDataManager dataManager = getDataManagerOrThrow();
        // Only a storage-write permission is checked here; no data is loaded.
        new MailboxAccessChecker(fragment.getActivity(), dataManager.getMailboxContext(), dataManager)
                .checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
    }
}
