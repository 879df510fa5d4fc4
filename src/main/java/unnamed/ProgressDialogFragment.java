/*
 * Retained progress dialog fragment whose dialog is built by a ProgressDialogWrapper and rebuilt
 * after configuration changes with the same title, subtitle, maximum and progress. The title and
 * maximum live in the arguments, the subtitle in a field that survives because the instance is
 * retained, and the progress in the saved state. The cancel button and a back-press cancel both go
 * through onCancelRequested, which by default sends RESULT_CANCELED to the target fragment.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ProgressDialogFragment")
public class ProgressDialogFragment extends DialogFragment {

	private ProgressDialogWrapper dialogWrapper;

	private CharSequence subtitle = "";

	/**
	 * A max of 0 or less later yields an indeterminate bar.
	 */
	public static Bundle createArguments(String title, int max) {
		Bundle bundle = createArguments(title);
		bundle.putInt("extra_max", max);
		return bundle;
	}

	public static Bundle createArguments(String title) {
		Bundle args = new Bundle();
		args.putString("title", title);
		return args;
	}

	protected void onCancelRequested() {
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogWrapper = buildProgressDialog(savedInstanceState);
		return dialogWrapper.asDialog();
	}

	protected ProgressDialogWrapper buildProgressDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		ProgressDialogWrapper dialog = new ProgressDialogViewImpl(getActivity(), title, subtitle.toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelRequested();
			}
		});
		dialog.setMessage(0);
		dialog.setCanceledOnTouchOutside(false);
		int max = getArguments().getInt("extra_max", 0);
		applyProgressMax(dialog, max);
		// Progress is restored only when a saved state exists; a fresh dialog starts at the
		// wrapper's default.
		if (savedInstanceState != null) {
			dialog.setProgress(savedInstanceState.getInt("extra_progress"));
		}
		return dialog;
	}

	private void applyProgressMax(ProgressDialogWrapper dialog, int max) {
		if (max > 0) {
			dialog.setIndeterminate(false);
			dialog.setMax(max);
		} else {
			dialog.setIndeterminate(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (dialogWrapper != null) {
			outState.putInt("extra_progress", dialogWrapper.getProgress());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onCancelRequested();
	}

	/**
	 * This setter and the ones below use dialogWrapper, which is set in onCreateDialog, so they
	 * must be called only after the dialog has been created.
	 */
	public void setMessage(CharSequence message) {
		subtitle = message;
		dialogWrapper.setMessage3(message);
	}

	public void setMax(int max) {
		applyProgressMax(dialogWrapper, max);
		// Writing the new max into the arguments makes a rebuilt dialog use it; for example,
		// setMax(50) before rotation still gives a determinate bar of 50 afterwards.
		getArguments().putInt("extra_max", max);
	}

	public void setProgress(int progress) {
		dialogWrapper.setProgress(progress);
	}

	public TextView getMessageView(){
		return dialogWrapper.getMessageView();
	}

	public boolean isShowing() {
		return getDialog() != null && getDialog().isShowing();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the retained fragment from being dismissed when its
		// dialog view is destroyed on a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Context getContext() {
		// hands out the application context while attached, otherwise null
		Context context = super.getContext();
		return context != null ? context.getApplicationContext() : null;
	}
}
