/*
 * Base for window-less dialogs that carry an EditorFactory in their arguments: buildArguments
 * stores it under one key, and getEditorFactory casts it back from that key.
 */
package unnamed;

import android.os.Bundle;

import ru.pelraro.mailbox.content.EditorFactory;

public abstract class EditorFactoryDialog extends BaseDialog {

    public static Bundle buildArguments(EditorFactory editorFactory) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("editor_factory", editorFactory);
        return bundle;
    }

    public EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }
}
