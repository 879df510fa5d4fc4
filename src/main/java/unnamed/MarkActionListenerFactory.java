/*
 * Declares factories for click listeners on mail actions. Unread and flag listeners take a
 * MarkOperation and an argument, while delete, spam, move, archive and unspam listeners take only
 * a folder id.
 */
package unnamed;

import android.view.View;

import ru.pelraro.mailbox.cmd.MarkOperation;

public interface MarkActionListenerFactory {

    View.OnClickListener createUnreadListener(MarkOperation mMarkCmd, Comparable<?> arg);

    View.OnClickListener createFlagListener(MarkOperation mMarkCmd, Comparable<?> arg);

    View.OnClickListener createDeleteListener(Comparable<?> folderId);

    View.OnClickListener createSpamListener(Comparable<?> folderId);

    View.OnClickListener createMoveListener(Comparable<?> folderId);

    View.OnClickListener createArchiveListener(Comparable<?> folderId);

    View.OnClickListener createUnspamListener(Comparable<?> folderId);

}
