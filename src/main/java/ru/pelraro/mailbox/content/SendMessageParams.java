/*
 * Read-only view of an outgoing message: its login, sender and recipients, subject, HTML and plain
 * bodies, attachments and removed attachment indexes. It also exposes the send type, reason and
 * state, and a copy method that returns another instance of the same view.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

public interface SendMessageParams {

	String getBundleMessageId();

	String getLogin();

	String getFrom();

	String getTo();

	String getCc();

	String getBcc();

	String getSubject();

	String getMessageBodyHtml();

	String getMessageBodyPlain();

	Collection<AttachPersistInfo> getAttachInfos();

	AttachmentsEditor createAttachmentsEditor();

	String getSendingModeMessageId();

	String getGeneratedParamId();

	SendMessageType getSendMessageType();

	SendMessageReason getSendMessageReason();

	SendMessageState getState();

	Collection<RemovedAttachedFileIndex> getRemovedAttachedFileIndexes();

	SendMessageParams copy();

	boolean isHasInlineAttaches();
}
