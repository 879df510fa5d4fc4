/*
 * Wires the reply menu: a click on the root view goes to the floating menu's outside-click
 * listener, and the reply buttons are made clickable.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.ReplyMenuFragment;

public class ReplyMenuController2 extends ReplyMenuBinder {
    public ReplyMenuController2(ReplyMenuFragment fragment) {
        super(fragment);
    }

    @Override
    public void setupViews() {
        // The reply-all button is set as its own click listener.
        fragment.getReplyAllButton().setOnClickListener(fragment.getReplyAllButton());
        fragment.getRootView().setOnClickListener(fragment.getFloatingMenu().getOutsideClickListener());
        fragment.getRootView().setClickable(true);
        fragment.getReplyToSenderButton().setClickable(true);
        fragment.getForwardButton().setClickable(true);
    }
}
