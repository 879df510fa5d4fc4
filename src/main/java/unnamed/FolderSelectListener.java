/*
 * Callback that receives the folder a user picked.
 */
package unnamed;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FolderSelectListener {
	void onFolderSelected(MailBoxFolder folder);
}
