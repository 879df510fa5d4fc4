/*
 * Receives the outcome of a folder login: success, denial, or a cancel naming the folder.
 */
package unnamed;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FolderLoginListener {
	void onFolderLoginCompleted();

	void onFolderLoginDenied();

	void onFolderLoginCancelled(MailBoxFolder folder);
}
