/*
 * Reuses MoveToFolderDialog's move and adds the target folder id and an in-progress message to the
 * arguments. It makes the fragment show as a dialog and dismisses itself right after the result is
 * delivered.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

import tormail.mail.ru.R;

/**
 * A move that shows a progress dialog until the move is done and the result delivered, for
 * screens that close after the move (the reader, a thread).
 */
public class WaitForActionDialog extends MoveToFolderDialog {

    public static BaseDialogFragment2 create(long folderId, EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        WaitForActionDialog fragment = new WaitForActionDialog();
        Bundle arguments = buildArguments(editorFactory, undoStringProvider);
        // The keys folder_id and message_id must match what the base dialog reads; message_id
        // holds a string resource id, not text.
        arguments.putLong("folder_id", folderId);
        arguments.putInt("message_id", R.string.operation_is_in_progress);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowsDialog(true) makes the fragment show in its own dialog window, which keeps the
        // progress visible while the move runs.
        setShowsDialog(true);
    }

    @Override
    public void deliverResult(int resultCode, @NotNull Intent data) {
        super.deliverResult(resultCode, data);
        // Dismissed only after the result is delivered. State loss is allowed because this can run
        // after onSaveInstanceState.
        dismissAllowingStateLoss();
    }
}
