package unnamed;

import tormail.mail.ru.R;

public class CancelConfirmDialog extends BaseConfirmDialog {

	@Override
	int getTitle() {
		// The title is the app name rather than a message-specific title.
		return R.string.app_name;
	}

	@Override
	int getConfirmMessage() {
		return R.string.mailbox_create_new_cancel_confirm;
	}

	@Override
	void onDiscard() {

	}

	@Override
	void finishActivity() {
		getActivity().finish();
	}
}
