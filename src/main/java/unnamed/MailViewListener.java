/*
 * Callbacks that follow message loading: loaded, error and reset, plus state queries and
 * GetMessageEvent delivery.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.MailViewFragment;

public interface MailViewListener {
	void onMessageLoaded();

	void onMessageError();

	boolean isLoadingMessage();

	int getMessageState();

	void onMessageReset();

	void onGetMessageEvent(MailViewFragment.GetMessageEvent event);
}
