/*
 * Declares what mailbox operations can query: transport, profile, current folder id and feature
 * support. It also keeps a per-folder login record that can be added, read, checked and cleared.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

import unnamed.FolderLogin;

public interface MailboxContext {

	Transport getTransport();

	MailboxProfile getProfile();

	long getFolderId();

	FolderLogin getFolderLogin(long folderId);

	boolean wasFolderLogin();

	<P> boolean isFeatureSupported(MailFeature<P> mailFeature, P... params);

	void addFolderLogin(long folderId, String login);

	void clearFolderLogin(long folderId);

	void clearFolderLogins();

	Collection<FolderLogin> getFolderLogins();
}
