/*
 * Confirmation dialog titled with the app name: a positive answer finishes the host activity, and
 * a negative one adds no action of its own.
 */
package unnamed;

import tormail.mail.ru.R;

public class CancelConfirmDialog extends BaseConfirmDialog {

	@Override
	int getTitleRes() {
		return R.string.app_name;
	}

	@Override
	int getMessageRes() {
		return R.string.mailbox_create_new_cancel_confirm;
	}

	@Override
	void onNegativeClick() {

	}

	@Override
	void onPositiveClick() {
		getActivity().finish();
	}
}
