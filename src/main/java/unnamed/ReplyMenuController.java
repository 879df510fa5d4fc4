/*
 * Configures the reply menu so that only reply-all responds to taps.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.ReplyMenuFragment;

public class ReplyMenuController extends ReplyMenuBinder {

    public ReplyMenuController(ReplyMenuFragment fragment) {
        super(fragment);
    }

    @Override
    public void setupViews() {
        // Reply-all reuses the floating menu's click listener; the root, reply-to-sender and
        // forward views are made non-clickable and the root loses its listener.
        fragment.getReplyAllButton().setOnClickListener(fragment.getFloatingMenu().getOnClickListener());
        fragment.getRootView().setOnClickListener(null);
        fragment.getRootView().setClickable(false);
        fragment.getReplyToSenderButton().setClickable(false);
        fragment.getForwardButton().setClickable(false);
    }
}
