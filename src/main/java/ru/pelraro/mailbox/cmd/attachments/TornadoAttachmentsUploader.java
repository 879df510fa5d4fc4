/*
 * Uploads a list of mail attachments one at a time, as a group of TornadoUploadRequest commands,
 * and collects the file ids the server returns. The constructor queues one request per entry, and
 * each request reports progress back through updateProgress. That progress is added to the total
 * of the finished uploads and sent to the optional observer. After each request, onExecuteCommand
 * adds its progress to the completed total and records the file id, or drops the remaining
 * commands if the status is not OK. onDone publishes the collected list as a Result.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.TornadoUploadRequest;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.Command;
import unnamed.MoveGroupCommand;
import unnamed.ProgressObserver;
import unnamed.ProgressUpdateListener;
import unnamed.AttachmentsUploader;

@LogConfig(logLevel = Level.D, logTag = "TornadoAttachmentsUploader")
public class TornadoAttachmentsUploader extends MoveGroupCommand implements ProgressUpdateListener {


	/**
	 * Filled in the order the uploads succeed, and each Attach carries only its file id.
	 */
	private final List<Attach> attachments;

	@Nullable
	private final ProgressObserver<AttachmentsUploader.UploadProgress> listener;

	/**
	 * completedProgress is the sum of the last values reported by finished uploads, and
	 * currentProgress is the latest value from the running one; if finished uploads ended at 100
	 * and 250 and the current one reports 40, the observer gets 390.
	 */
	private float completedProgress;
	private float currentProgress;

	@Override
	public void updateProgress(Object  state) {
		// An upload request must pass a Float here, because any other type throws
		// ClassCastException.
		updateCurrentProgress((Float)state);
	}

	public static class Result extends CommandStatus.OK<List<Attach>> {
		public Result(List<Attach> attaches) {
			super(attaches);
		}
	}

	public TornadoAttachmentsUploader(Context context,
								   MailboxContext mailboxContext, String login,
								   List<MailAttacheEntry> entries,
								   @Nullable ProgressObserver<AttachmentsUploader.UploadProgress> listener) {
		super(context, mailboxContext);

		this.listener = listener;
		attachments = new LinkedList<>();

		for (MailAttacheEntry entry : entries) {
			TornadoUploadRequest.Params params =
					new TornadoUploadRequest.Params(
							mailboxContext,
							login,
							entry
					);
			addCommand(new TornadoUploadRequest(context, params, this));
		}
	}

	@CheckForNull
	@Nullable
	@Override
	protected <T> T onExecuteCommand(Command<?, T> command) {
		T response = super.onExecuteCommand(command);

		if (command instanceof TornadoUploadRequest) {
			if (response instanceof CommandStatus.OK) {
				// This must happen before currentProgress is reset, or the finished upload's share
				// would vanish from later totals.
				completedProgress += currentProgress;
				currentProgress = 0;
				TornadoUploadRequest.UploadResult result =
						(TornadoUploadRequest.UploadResult) ((CommandStatus.OK) response).getData();

				Attach attach = new Attach();
				attach.setFileId(result.getFileId()); // при аплоадае ставим только fileId.
				attachments.add(attach);

			} else {
				removeAllCommands(); // прерываем всю группу
			}
		}
		return response;
	}

	// колбек от текущего аплоадера, обновляет информацию о видимом прогрессе
	// с учетом завершенного прогресса предыдущих.
	public void updateCurrentProgress(Float state) {
		this.currentProgress = state;

		if (listener != null) {

			// The current command has to be the upload that sent this callback, because the cast
			// throws for any other command type.
			TornadoUploadRequest uploader = ((TornadoUploadRequest)getCurrentCommand());
			MailAttacheEntry entry = uploader.getAttachEntry();

			// The (long) conversion drops any fractional part of the summed progress.
			AttachmentsUploader.UploadProgress progress =
					new AttachmentsUploader.UploadProgress((long) (completedProgress + currentProgress),
							entry.getFullName());

			listener.updateProgress(progress);
		}
	}

	@Override
	protected void onDone() {
		super.onDone();
		setResult(new Result(attachments));
	}
}
