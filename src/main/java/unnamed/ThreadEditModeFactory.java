/*
 * Thread edit mode that passes a WaitForActionDialogComplereFactory to the base and uses the
 * selected ids themselves as thread ids.
 */
package unnamed;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.mailbox.content.EditorFactory;

public class ThreadEditModeFactory extends ThreadEditMode {

    public ThreadEditModeFactory(MailsAbstractFragment fragment) {
        super(fragment, new WaitForActionDialogComplereFactory());
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] ids) {
        final String[] elements = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // No adapter lookup is done; for example, id 42 becomes "42".
            elements[i] = String.valueOf(ids[i]);
        }
        return new EditorFactory.ThreadEditorFactory(elements);
    }

}
