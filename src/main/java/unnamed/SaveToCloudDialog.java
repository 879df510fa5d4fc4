/*
 * Saves a message's attachments to cloud storage through the base save-attachments dialog and
 * turns the command result into a result code and a summary text. The message content travels
 * serialized in the arguments. Only attachments with ATTACHMENT disposition are offered for
 * saving, and that list also sizes the progress text.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

import tormail.mail.ru.R;

public class SaveToCloudDialog extends BaseSaveAttachmentsDialog {

	@Override
	protected Collection<Attach> getAttachments() {
		return getMessageContent().getAttachList(Attach.Disposition.ATTACHMENT);
	}

	@Override
	@IdRes
	protected int getContainerId() {
		return android.R.id.content;
	}

	@Override
	protected int resultCodeFor(SaveAttachmentsToCloudCommand.Result result) {
		// RESULT_OK only when the saved count equals the message's attachment count; any shortfall
		// reports RESULT_CANCELED.
		return (result.getSavedAttachments().size() == getMessageContent().getAttachCount()) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	public static BaseSaveAttachmentsDialog newInstance(Resources resources, MailMessageContent content) {
		BaseSaveAttachmentsDialog fragment = new SaveToCloudDialog();
		Bundle args = createArguments(0, resources.getQuantityString(R.plurals.saving_to_cloud, content.getAttachList(Attach.Disposition.ATTACHMENT).size()));
		args.putSerializable("ext_message_content", content);
		fragment.setArguments(args);
		return fragment;
	}

	private MailMessageContent getMessageContent() {
		return (MailMessageContent) getArguments().getSerializable("ext_message_content");
	}

	@Override
	protected String getResultMessage(SaveAttachmentsToCloudCommand.Result result) {
		// Full success uses the plural text for the attachment count. Otherwise the partial text
		// gets the saved count, the total and the destination, for example 2, 3 and the
		// destination when one of three was not saved.
		return ((result.getSavedAttachments().size() == getMessageContent().getAttachCount())) ?
				getResources().getQuantityString(R.plurals.save_to_cloud_completed_full, getMessageContent().getAttachCount(), result.getDestination())
				: getString(R.string.save_to_cloud_completed_part, result.getSavedAttachments().size(), getMessageContent().getAttachCount(),
				result.getDestination());
	}
}
