/*
 * Shows a long toast naming a folder that could not be resolved; does nothing when no host is
 * attached or the folder id has no known name.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.widget.Toast;

import tormail.mail.ru.R;

public class FolderResolveProcessor extends AccessProcessor<FolderResolveProcessor.Host> {

	public void onCannotResolveFolder(long folderId) {
		Host host = getHost();
		if (host != null) {
			Context ctx = host.getContext();
			String folderName = MailBoxFolder.getName(ctx, folderId);
			if (folderName != null) {
				String rawString = ctx.getResources().getString(R.string.cannot_find_folder, folderName);
				Toast.makeText(ctx, rawString, Toast.LENGTH_LONG).show();
			}
		}
	}

	public interface Host {
		Context getContext();
	}

}
