/*
 * Moves messages to a folder with undo support and hands the result back to the caller. create
 * stores the destination folder id beside the editor factory and undo text provider. startTask
 * builds the undo message first, then starts a MoveAccessEvent that carries it. The event's access
 * registers the event in EventRegistry, puts the returned id into the result intent, and delivers
 * RESULT_OK on a later turn of the calling thread's message loop. The actual move is built in
 * getUndoableAction from the fragment's editor factory.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class MoveToFolderDialog extends BaseAccessDialogFragment {

	public static BaseDialogFragment2 create(long folderId, EditorFactory editorFactory, UndoStringProvider undoStringProvider) {
		BaseDialogFragment2 fragment = new MoveToFolderDialog();
		Bundle arguments = buildArguments(editorFactory, undoStringProvider);
		arguments.putLong("folder_id", folderId);
		fragment.setArguments(arguments);
		return fragment;
	}

	protected long getFolderId() {
		return getArguments().getLong("folder_id");
	}

	@Override
	public void startTask() {
		startAccess(new MoveAccessEvent(this, getUndoMessage(getUndoStringProvider(), getDataManager(), getFolderId())));
	}

	protected String getUndoMessage(UndoStringProvider undoStringProvider, DataManager dataManager, long folderId) {
		String message;
		// The null, archive and trash folder ids get fixed messages. Any other id falls through to a
		// folder lookup.
		if (folderId == MailBoxFolder.FOLDER_NULL) {
			message = undoStringProvider.getDeletedMessages(getContext());
		} else if (folderId == MailBoxFolder.FOLDER_ID_ARCHIVE) {
			message = undoStringProvider.getArchiveMessage(getContext());
		} else if (folderId == MailBoxFolder.FOLDER_ID_TRASH) {
			message = undoStringProvider.getMoveToTrashMessage(getContext());
		} else {
			// The folder is looked up with an empty callback holder; if it is not found, a null
			// name is passed to the provider.
			MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder(null, null), folderId);
			String folderName = null;
			if (folder != null) {
				folderName = folder.getName();
			}
			message = undoStringProvider.getMoveToFolderMessage(getContext(), folderName);
		}
		return message;
	}

	public static class MoveAccessEvent extends UndoableDialogAccessEvent<MoveToFolderDialog> {

		private static final long serialVersionUID = 7710123174357416531L;

		protected MoveAccessEvent(MoveToFolderDialog fragment, String undoMessage) {
			super(fragment, undoMessage);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			super.access(accessCallBackHolder);
			// The event registers itself, so the id put in the result intent refers to this event.
			int id = EventRegistry.getInstance(getAppContextOrThrow()).register(this);
			Intent resultIntent = getResultIntent();
			resultIntent.putExtra("extra_undo", String.valueOf(id));
			final MoveToFolderDialog dialog = getFragmentOrThrow();
			// A no-argument Handler binds to the current thread's Looper, so access must run on a
			// thread that has one. Posting defers detaching and delivery until after access
			// returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					onDetach();
					dialog.deliverResult(Activity.RESULT_OK, resultIntent);
				}
			});
		}

		@Override
		public void onComplete(MoveToFolderDialog fragment, CommandResult result) {
		}

		@Override
		public Undoable getUndoableAction(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			MoveToFolderDialog dialog = getFragmentOrThrow();
			return dialog.getEditorFactory().edit(getDataManagerOrThrow())
					.withAccessCallBack(accessCallBackHolder)
					.withCompleteListener(this)
					.withUndoListener(this)
					.move(dialog.getFolderId());
		}

		@Override
		public Intent getResultIntent() {
			Intent intent = new Intent();
			intent.putExtra("editor_factory", getFragmentOrThrow().getEditorFactory())
					.putExtra("destination_folder_id", getFragmentOrThrow().getFolderId());
			String[] ids = getFragmentOrThrow().getEditorFactory().getIds();
			if (ids.length > 0) {
				intent.putExtra("extra_msg_id_from_complete", ids[0]);
			}
			return intent;
		}

		@Override
		public void onCommandComplete(CommandResult result) {
		}

		@Override
		public boolean onCancelled() {
			return true;
		}

	}
}
