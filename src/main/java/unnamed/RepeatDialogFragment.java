/*
 * Base confirmation dialog with OK and Cancel buttons and an optional checkbox whose state is
 * stored in default shared preferences under a key from the arguments. OK delivers RESULT_OK
 * carrying the arguments' editor factory, runs the onPositiveExtra hook, saves the preference and
 * then dismisses. Cancel completes with a cancel result and dismisses. Subclasses can override the
 * title, the message and whether the checkbox is offered.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.mailbox.content.EditorFactory;

import tormail.mail.ru.R;

public abstract class RepeatDialogFragment extends BaseDataManagerDialog {

	private CheckBox showAgainCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public boolean isShowAgainEnabled() {
		return true;
	}

	protected String getMessageText() {
		return getString(getArguments().getInt("message"));
	}

	@NotNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());

		// The layout is inflated and the checkbox captured even when the checkbox is not offered,
		// so isShowAgainChecked finds a non-null field after onCreateDialog.
		View alertView = LayoutInflater.from(builder.getContext()).inflate(R.layout.repeat_dialog_layout, null);
		showAgainCheckBox = (CheckBox) alertView.findViewById(R.id.show_dialog_again);
		if (isShowAgainEnabled()) {
			builder.setView(alertView);
		}
		return builder.setTitle(getTitleResId())
				.setMessage(getMessageText())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onPositiveClick();
						dismissAllowingStateLoss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCancelClick();
					}
				})
				.setFullWidth()
				.createDialog()
				.asDialog();

	}

	protected int getTitleResId() {
		return getArguments().getInt("title");
	}

	public boolean isShowAgainChecked() {
		return showAgainCheckBox.isChecked();
	}

	/**
	 * The editor factory is not added here; callers must put it under editor_factory before
	 * getEditorFactory, getEntity or onPositiveClick is used.
	 */
	protected static Bundle createArguments(String preference, long folderId, int title, int message) {
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		bundle.putInt("message", message);
		bundle.putLong("folder_id", folderId);
		bundle.putString("prefKey", preference);
		return bundle;
	}

	protected EditorFactory getEditorFactory() {
		return (EditorFactory) getArguments().getSerializable("editor_factory");
	}

	protected EntityAction.Entity getEntity() {
		return getEditorFactory().getEntity();
	}

	protected void onPositiveClick() {
		deliverResult(Activity.RESULT_OK, new Intent()
				.putExtra("editor_factory",
						getArguments().getSerializable("editor_factory")));
		onPositiveExtra();
		savePreference();
	}

	protected void onPositiveExtra() {
	}

	protected void savePreference() {
		FragmentActivity activity = getActivity();
		// Skipped when the fragment is not shown as a dialog or the checkbox is not offered.
		// Otherwise the stored value is the negation of the checkbox, so a checked box stores
		// false.
		if (getShowsDialog() && isShowAgainEnabled()) {
			String preference = getArguments().getString("prefKey");
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean(preference, !isShowAgainChecked()).apply();
		}
	}

	protected void onCancelClick() {
		completeWithCancel();
		dismissAllowingStateLoss();
	}
}
