/*
 * Checks whether a folder may be opened in the current mailbox context, and fails with an
 * exception that carries the folder.
 */
package ru.pelraro.mailbox.content;

public class FolderAccess extends ContextualAccess {

	private final MailBoxFolder mFolder;

	public FolderAccess(MailboxContext context, MailBoxFolder folder) {
		super(context);
		mFolder = folder;
	}

	@Override
	public void checkAccess() throws FolderAccessException {
		// Fails only for a restricted folder that has no stored login in the context; an
		// unrestricted folder always passes.
		if (mFolder.isAccessRestricted() && getMailboxContext().getFolderLogin(mFolder.getId()) == null) {
			throw new FolderAccessException(mFolder);
		}
	}

    public static class FolderAccessException extends AccessibilityException {

	private static final long serialVersionUID = 8352191107502925307L;

	private final MailBoxFolder mFolder;

	public FolderAccessException(MailBoxFolder folder) {
	    super("Access to the folder " + folder + " denied");
	    mFolder = folder;
	}

	public MailBoxFolder getInaccessibleFolder() {
	    return mFolder;
	}
    }
}
