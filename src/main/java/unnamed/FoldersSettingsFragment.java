/*
 * Settings screen listing an account's mail folders with add, rename and delete actions. Each
 * action opens a dialog fragment whose result comes back to this fragment with a request code.
 * onRequestResult logs an analytics event on success, reloading the list as it does so, and a
 * result that carries a folder queues an update command and reloads. Folders are fetched through
 * LoadFoldersEvent, and onFoldersLoaded pushes them into the adapter. The account name comes from
 * the arguments set in newInstance and is read in onCreate before any load.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class FoldersSettingsFragment extends AbstractAccessFragment implements FoldersLoadedCallback {

	private FolderSettingsAdapter adapter;
	private String accountName;
	protected Toolbar toolbar;

	/**
	 * The row view's tag is cast to MailBoxFolder. The rename dialog gets a copy, so changes the
	 * dialog makes to that object do not reach the adapter's instance.
	 */
	private View.OnClickListener onFolderRenameClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final MailBoxFolder folder = copyFolder((MailBoxFolder) v.getTag());
			showRenameDialog(folder, adapter.getFolders());
		}
	};

	/**
	 * Copies the listed properties one by one. Any MailBoxFolder property not listed here keeps
	 * the default of a new MailBoxFolder in the copy.
	 */
	private static MailBoxFolder copyFolder(MailBoxFolder folder) {
		MailBoxFolder result = new MailBoxFolder();

		result.setAccountName(folder.getAccountName());
		result.setName(folder.getName());
		result.setIndex(folder.getIndex());
		result.setId(folder.getId());
		result.setAccessType(folder.getAccessType());
		result.setCollectorId(folder.getCollectorId());
		result.setGeneratedId(folder.getGeneratedId());
		result.setMessagesCount(folder.getMessagesCount());
		result.setParentId(folder.getParentId());
		result.setSubFolder(folder.isSubFolder());
		result.setUnreadCount(folder.getUnreadMessagesCount());

		return result;
	}

	/**
	 * Unlike rename, delete passes the tagged folder itself rather than a copy.
	 */
	private View.OnClickListener onFolderDeleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MailBoxFolder folder = (MailBoxFolder) v.getTag();
			showDeleteDialog(folder);
		}
	};

	private void showDeleteDialog(MailBoxFolder folder) {
		DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
		dialog.setRequestTarget(this, RequestCode.DELETE_FOLDER);
		// commitAllowingStateLoss lets the dialog be added even after the fragment's state was
		// saved, at the cost of the dialog being lost if state is restored.
		getFragmentManager().beginTransaction()
				.add(dialog, "FolderNameDialog")
				.commitAllowingStateLoss();
	}

	/**
	 * The account name is stored under "account_name", which onCreate reads back.
	 */
	public static FoldersSettingsFragment newInstance(final String accountName) {
		FoldersSettingsFragment fragment = new FoldersSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account_name", accountName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// This expects the arguments from newInstance. A fragment built any other way has null
		// arguments and throws here.
		accountName = arguments.getString("account_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.folders_settings, null);


		toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.folders);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The navigation button closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
		});
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = false;
				if (item.getItemId() == R.id.toolbar_action_add_folder) {
					// The create dialog receives the adapter's current folder list.
					showCreateFolderDialog(adapter.getFolders());
					result = true;
				}
				return result;
			}
		});
		toolbar.inflateMenu(R.menu.folders);

		ListView listView = (ListView) root.findViewById(R.id.listView);
		// The adapter must exist before loadFolders, because the load result is written straight
		// into it by onFoldersLoaded.
		adapter = new FolderSettingsAdapter(getActivity(), onFolderRenameClick, onFolderDeleteClick);
		listView.setAdapter(adapter);

		loadFolders();

		return root;
	}

	private void showCreateFolderDialog(List<MailBoxFolder> list) {
		AddFolderDialogFragment dialog = AddFolderDialogFragment.newInstance(accountName, list);
		dialog.setRequestTarget(this, RequestCode.CREATE_FOLDER);
		getFragmentManager().beginTransaction()
				.add(dialog, "create_folder_dialog_name")
				.commitAllowingStateLoss();
	}

	private void showRenameDialog(MailBoxFolder folder, List<MailBoxFolder> sourceFolders) {
		RenameFolderDialog dialog = RenameFolderDialog.newInstance(folder, sourceFolders);
		dialog.setRequestTarget(this, RequestCode.RENAME_FOLDER);
		getFragmentManager().beginTransaction()
				.add(dialog, "FolderNameDialog")
				.commitAllowingStateLoss();
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		// Analytics are sent only on RESULT_OK. Each track method also reloads the folder list.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RENAME_FOLDER: {
				trackRename();
				break;
			}
			case CREATE_FOLDER: {
				trackAdd();
				break;
			}
			case DELETE_FOLDER: {
				trackDelete();
				break;
			}
			default:
				break;
			}
		}
		// This check is independent of the switch above. For example, result code 101 with an
		// "extra_folder" extra queues an update of that folder and a reload, but sends no
		// analytics event.
		if (resultCode == 101 && null != data) {
			updateFolder((MailBoxFolder) data.getSerializableExtra("extra_folder"));
			loadFolders();
		}
	}

	private void updateFolder(MailBoxFolder folder) {
		// The update goes through UpdateFolderEvent, which enqueues a command and does not wait
		// for it to finish.
		onAccessEvent(new UpdateFolderEvent(this, folder));
	}

	@Analytics
	private void trackRename() {
		loadFolders();
		// When detached, a DetachedContext stands in and the event is not logged. The reload above
		// is still requested first.
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		String analyticsEventName = "Settings_Folders_Action";
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Rename"));
		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent(analyticsEventName, params);
		}
	}

	@Analytics
	private void trackAdd() {
		loadFolders();
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		String analyticsEventName = "Settings_Folders_Action";
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Add"));
		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent(analyticsEventName, params);
		}
	}

	@Analytics
	private void trackDelete() {
		loadFolders();
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		String analyticsEventName = "Settings_Folders_Action";
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Delete"));
		if (!(context instanceof DetachedContext)) {
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent(analyticsEventName, params);
		}
	}

	private void loadFolders() {
		// Results come back through onFoldersLoaded.
		onAccessEvent(new LoadFoldersEvent(this, accountName));
	}

	@Override
	public void onFoldersLoaded(List<MailBoxFolder> folders) {
		// Replaces the adapter's whole folder list and redraws the list view.
		adapter.setFolders(folders);
		adapter.notifyDataSetChanged();
	}

	static final class LoadFoldersEvent extends GetFoldersEvent<FoldersSettingsFragment> {
		private static final long serialVersionUID = -4173138958811933024L;

		protected LoadFoldersEvent(FoldersSettingsFragment host, String accountName) {
			super(host, accountName);
		}

		@Override
		public void onEventComplete() {
			// On completion the event removes itself from the fragment's detachables.
			getFragmentOrThrow().removeDetachable((Detachable) this);
		}
	}

	static class UpdateFolderEvent extends FragmentAccessEvent<FoldersSettingsFragment> {
		private static final long serialVersionUID = -1392874882129691025L;
		private final MailBoxFolder mFolder;

		protected UpdateFolderEvent(FoldersSettingsFragment fragment, MailBoxFolder folder) {
			super(fragment);
			mFolder = folder;
		}

		/**
		 * Builds an UpdateFolderCommand with the fragment's context, queues it on the
		 * application's RequestArbitor, and marks this event complete right away, before the
		 * command runs.
		 */
		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			Command cmd = CommandFactory.create(new UpdateFolderCommand(getFragmentOrThrow().getContext(), mFolder));
			RequestArbitor.from(getAppContextOrThrow()).enqueue(cmd);
			onEventComplete();
		}
	}
}
