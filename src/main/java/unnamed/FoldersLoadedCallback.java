/*
 * Callback that receives the mailbox folders once they are loaded.
 */
package unnamed;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FoldersLoadedCallback {

    void onFoldersLoaded(List<MailBoxFolder> folders);
}
