/*
 * Adds an undo-text provider to the editor-factory arguments and reads it back. Subclasses run the
 * undoable edit.
 */
package unnamed;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Runs an undoable edit of the messages its editor factory names; the undo texts come from the
 * provider passed in the arguments.
 */
public abstract class BaseAccessDialogFragment extends EditorFactoryDialog {

    public static Bundle buildArguments(EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
        Bundle bundle = buildArguments(editorFactory);
        // Stored under the same key that getUndoStringProvider reads. Changing one without the
        // other loses the provider.
        bundle.putSerializable("undo_string_provider", undoStringProvider);
        return bundle;
    }

    public UndoStringProvider getUndoStringProvider() {
        // Null when the arguments came from the one-argument buildArguments. It needs arguments to
        // have been set on the fragment.
        return (UndoStringProvider) getArguments().getSerializable("undo_string_provider");
    }
}
