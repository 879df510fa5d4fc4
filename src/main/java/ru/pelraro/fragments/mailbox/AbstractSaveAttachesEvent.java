/*
 * Base event that saves a message's attachments once its access checks pass. access() starts the
 * load through the data manager, passing a progress handler and this event as listener, then shows
 * a cancellable progress dialog whose maximum is the total attachment size. onComplete dismisses
 * that dialog and routes to onSuccessComplete for an OK AttachesDownloadResult, or to
 * onErrorComplete otherwise, which by default shows an error toast. The dialog is looked up by a
 * fixed tag, and onAttach and onDetach retarget both the dialog and the progress handler so they
 * follow the current fragment instance.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AttachesDownloadResult;
import unnamed.CancelableProgressDialog;
import unnamed.Cancellable;
import unnamed.CommandResult;
import unnamed.ProgressDialogFactory;
import unnamed.ProgressDialogFragment;
import unnamed.StatusUtils;

@LogConfig(logLevel = Level.D, logTag = "AbstractSaveAttachesEvent")
public abstract class AbstractSaveAttachesEvent<T extends AbstractAccessFragment> extends
        PermissionCheckEvent<T> {

    private static final long serialVersionUID = 1335363094720258491L;
    /**
     * Tag used both when adding the dialog and when finding it again to retarget or dismiss it.
     */
    public static final String TAG_SAVE_ATTACHES_PROGRESS_DIALOG = "save_all_attaches_dialog";
    private final Collection<AttachInformation> mAttaches;
    private final String mMsgId;
    private final SaveAttachesProgressHandler<T> mProgressHandler;
    private final String mFrom;
    /**
     * Null when the four-argument constructor is used; passed to loadAttaches and to both
     * completion callbacks as the path.
     */
    private final String mDirForSaving;

    protected AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from) {
        this(fragment, attaches, msgId, from, null);
    }

    protected AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from, String dirForSaving) {
        super(fragment);
        mAttaches = attaches;
        mMsgId = msgId;
        mFrom = from;
        mDirForSaving = dirForSaving;
        // Bound to the creating fragment; onAttach and onDetach rebind it as the fragment changes.
        mProgressHandler = new SaveAttachesProgressHandler<>(fragment);
    }

    @Override
    public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
        // If the parent's check throws AccessibilityException, no load starts and no dialog is
        // shown.
        super.access(callBackHolder);

        // The returned Cancellable is handed to the dialog so cancelling the dialog cancels the
        // load.
        Cancellable aCancellableTask = getDataManagerOrThrow().loadAttaches(callBackHolder, mAttaches, mFrom, mMsgId, mDirForSaving, mProgressHandler, this);
        showDownloadProgress(getFragmentOrThrow().getResources().getText(R.string.downloading), aCancellableTask, getFragmentOrThrow().getFragmentManager());
    }

    @Override
    final public void onComplete(T fragment, CommandResult result) {
        dismissProgressDialog(fragment);
        if(result instanceof AttachesDownloadResult && StatusUtils.statusOK(result.getResult())) {
            onSuccessComplete(fragment, result, mDirForSaving);
        } else {
            onErrorComplete(fragment, result, mDirForSaving);
        }

    }

    @SuppressLint("NewApi")
    protected void showAttachesDownloadProgressDialog(String text, Cancellable aCancellableTask, FragmentManager fragmentManager) {
        // The total attachment size is narrowed to int to serve as the dialog's maximum progress
        // value.
        CancelableProgressDialog d = ProgressDialogFactory.createProgressDialog(text, (int) Attach.calcTotalAttachesSize(mAttaches));

        d.setCommand(aCancellableTask);
        // Targets the fragment so the dialog reports back under the PROGRESS request code.
        d.setTargetFragment(getFragment(), RequestCode.PROGRESS.id());
        // commitAllowingStateLoss lets the dialog be added even after the activity's state has
        // been saved, where a plain commit would throw.
        fragmentManager.beginTransaction()
                .add(d, TAG_SAVE_ATTACHES_PROGRESS_DIALOG)
                .commitAllowingStateLoss();
    }

    private void showDownloadProgress(CharSequence text, Cancellable aCancellableTask, FragmentManager fragmentManager) {
        showAttachesDownloadProgressDialog(text.toString(), aCancellableTask, fragmentManager);
    }

    private void dismissProgressDialog(T fragment) {
        ProgressDialogFragment d = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (d != null) {
            if (d.isShowing()) {
                d.dismissAllowingStateLoss();
            }
        }
    }

    private ProgressDialogFragment findProgressDialog(T fragment, String tag) {
        return (ProgressDialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
    }

    private void showLoadError(FragmentActivity activity) {
        Toast.makeText(activity, activity.getString(R.string.error_loading_all_files), Toast.LENGTH_SHORT).show();
    }

    public abstract void onSuccessComplete(T fragment, CommandResult result, String path);
    /**
     * Shows the error toast only while the fragment still has an activity.
     */
    public void onErrorComplete(T fragment, CommandResult result, String path) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            showLoadError(activity);
        }
    }

    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        mProgressHandler.onAttach(fragment);
        attachProgressDialog(fragment);
    }

    @Override
    public void onDetach() {
        // The dialog's target is cleared before super.onDetach() runs, so the dialog drops its
        // reference to the leaving fragment.
        T fragment = getFragment();
        if (fragment != null) {
            detachProgressDialog(fragment);
        }
        super.onDetach();
        mProgressHandler.onDetach();
    }

    private void attachProgressDialog(@NotNull T fragment) {
        ProgressDialogFragment d = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (d != null) {
            d.setTargetFragment(fragment, RequestCode.PROGRESS.id());
        }
    }

    private void detachProgressDialog(T fragment) {
        ProgressDialogFragment d = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (d != null) {
            // A null target with the UNKNOWN code leaves the dialog without a fragment to report
            // to until onAttach sets one.
            d.setTargetFragment(null, RequestCode.UNKNOWN.id());
        }
    }
}
