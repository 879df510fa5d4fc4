/*
 * A progress listener that copies each attachment-download update into the progress dialog tagged
 * save_all_attaches_dialog in the target fragment's fragment manager. Each update writes a
 * two-line message, a fixed downloading label followed by the current attachment name cut to the
 * message view's width, and sets the dialog's progress value. An update is dropped when that
 * dialog is not found or is not showing.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.widget.TextView;

import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AttachesDownloadResult;
import unnamed.ProgressDialogFragment;

@LogConfig(logTag = "SaveAttachesProgressHandler", logLevel = Level.D)
public class SaveAttachesProgressHandler<T extends AbstractAccessFragment> extends ProgressDetachable<T, AttachesDownloadResult.Progress> {

    private static final long serialVersionUID = 7932657260586580446L;

    public SaveAttachesProgressHandler(T target) {
        super(target);
    }

    @Override
    public void onProgressUpdate(AttachesDownloadResult.Progress progressResult) {
        updateDialogProgress(progressResult.getAttachmentName(), progressResult.getProgress(), progressResult.getTotalCount());
    }

    private ProgressDialogFragment findDialogByTag(T fragment, String tag) {
        return (ProgressDialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
    }

    private void updateDialogProgress(String attachmentName, long progress, long totalCount) {
        ProgressDialogFragment progressDialogFragment =
                findDialogByTag(getProgressTarget(), "save_all_attaches_dialog");
        if (progressDialogFragment != null && progressDialogFragment.isShowing()) {
            TextView textView = progressDialogFragment.getMessageView();
            int width = textView.getWidth();
            // Trims the name at the end with an ellipsis so that it fits the message view's
            // current pixel width.
            CharSequence text = TextUtils.ellipsize(attachmentName, textView.getPaint(),
                    width, TextUtils.TruncateAt.END);
            // %n puts the platform line separator between the label and the name.
            String message = String.format("%s%n%s",
                    getProgressTarget().getResources().getString(R.string.downloading_attachment), text);
            progressDialogFragment.setMessage(message);
            // The long progress value is narrowed to int for the dialog.
            progressDialogFragment.setProgress((int) progress);
        }
    }
}
