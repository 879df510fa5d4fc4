/*
 * Access event tied to a dialog fragment. When accessed it notifies the fragment through
 * onAccessEvent. Once a command completion leaves the event logically complete, it removes itself
 * from the fragment's detachables. Each step is skipped when no fragment is attached.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseDialogFragment;
import unnamed.CommandResult;

@LogConfig(logLevel = Level.D, logTag = "DialogFragmentAccessEvent")
public abstract class DialogFragmentAccessEvent<T extends BaseDialogFragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = 8114430682253075818L;

    public DialogFragmentAccessEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        BaseDialogFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onAccessEvent(this);
        }
    }

    @Override
    public void onCommandComplete(CommandResult result) {
        super.onCommandComplete(result);
        // Completions that leave isLogicallyComplete false keep the event registered.
        if ((getFragment() != null && isLogicallyComplete())) {
            onEventComplete();
        }
    }

    @Override
    public void onEventComplete() {
        BaseDialogFragment fragment = getFragment();
        if (fragment != null) {
            fragment.removeDetachable(this);
        }
    }
}
