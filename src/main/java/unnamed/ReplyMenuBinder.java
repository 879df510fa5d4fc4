/*
 * Binds a reply menu fragment's views; subclasses do the wiring in setupViews, which the
 * constructor calls.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.ReplyMenuFragment;

public abstract class ReplyMenuBinder {

    protected final ReplyMenuFragment fragment;

    public ReplyMenuBinder(ReplyMenuFragment fragment) {
        this.fragment = fragment;
        setupViews();
    }

    protected abstract void setupViews();
}
