/*
 * Shows a list of actions passed in the "actions" argument and reports the one the user taps.
 * onCreateDialog picks the title, builds an ActionAdapter through createAdapter and wires item
 * clicks to onActionClicked, which delivers a result intent and then dismisses; cancelling reports
 * a cancel instead. The adapter field is set in onCreateDialog and read by deliverSelection and
 * getAdapter, so both need the dialog to have been created first.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tormail.mail.ru.R;

public class ActionsDialogFragment extends ResultReceiverDialog {

	/**
	 * Each action labels its row through toString(Context) and may tag the row view through
	 * getTag; deliverSelection casts the chosen action to Serializable, so an implementation that
	 * is not Serializable makes the click throw ClassCastException.
	 */
	public static interface AttachAction {
		public String toString(Context context);

		public int getIconResId();

		public int getId();

		public String getTag(Context context);

	}

	private ArrayAdapter<AttachAction> adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());
		// A "title_string" argument wins; only when it is absent is the int "title_res_id" used.
		if (getArguments().getString("title_string") != null) {
			builder.setTitle((getArguments().getString("title_string")));
		} else {
			builder.setTitle((getArguments().getInt("title_res_id")));
		}
		adapter = createAdapter(builder.getContext());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onActionClicked(which);
			}
		});

		return builder.createDialog().asDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		completeWithCancel();
	}

	protected Adapter getAdapter() {
		return adapter;
	}

	private void onActionClicked(int which) {
		deliverSelection(which);
		dismissAllowingStateLoss();
	}

	public void onSelectionIntent(Intent intent, int which) {
	}

	protected void deliverSelection(int which) {
		// Nothing is delivered unless there is a target fragment or a result listener and the
		// fragment is showing as a dialog; the click still dismisses either way.
		if ((getTargetFragment() != null || getResultListener() != null)
				&& getShowsDialog()) {
			Intent intent = new Intent();
			intent.putExtra("extra_item_click_action",
					(Serializable) adapter.getItem(which));
			// Subclasses override onSelectionIntent to add extras before the intent goes out with
			// RESULT_OK.
			onSelectionIntent(intent, which);
			deliverResult(Activity.RESULT_OK, intent);
		}
	}

	protected ArrayAdapter<AttachAction> createAdapter(Context context) {
		ArrayAdapter<AttachAction> adapter;
		final Serializable actions = getArguments().getSerializable("actions");

		// The argument may arrive typed as AttachAction[] or as a plain Object[]; the latter is
		// checked element by element in toActionArray. Any other array type, or any element that
		// is not an action, throws RuntimeException.
		if (actions instanceof AttachAction[]) {
			adapter = new ActionAdapter(context, getItemLayoutRes(),
					(AttachAction[]) actions);
		} else if (actions instanceof Object[]) {
			adapter = new ActionAdapter(context, getItemLayoutRes(),
					toActionArray((Object[]) actions));
		} else {
			throw new RuntimeException("actions type are "
					+ actions.getClass().getSimpleName());
		}

		return adapter;
	}

	private AttachAction[] toActionArray(Object[] actionsObject) {

		final List<AttachAction> actions = new ArrayList<AttachAction>();

		for (Object action : actionsObject) {

			if (action instanceof AttachAction) {
				actions.add((AttachAction) action);
			} else {
				throw new RuntimeException("actions are Object[], size = "
						+ actionsObject.length
						+ action.getClass().getSimpleName());
			}

		}

		return actions.toArray(new AttachAction[actions.size()]);
	}

	protected static int getItemLayoutRes() {
		return R.layout.select_dialog_item;
	}

	static class ActionAdapter extends ArrayAdapter<AttachAction> {
		private final Context context;

		public ActionAdapter(Context context, int textViewResourceId,
				AttachAction[] array) {
			super(context, textViewResourceId, array);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as is; a new one is inflated from the fixed item
			// layout without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.select_dialog_item,
						null);
			}
			final AttachAction action = getItem(position);
			if (action != null) {

				final TextView textView = (TextView) convertView
						.findViewById(android.R.id.text1);
				if (textView != null) {

					textView.setText(action.toString(context));

				}

				final String tag = action.getTag(context);
				if (tag != null) {
					convertView.setTag(tag);
				}
			}

			return convertView;
		}

	}

}
