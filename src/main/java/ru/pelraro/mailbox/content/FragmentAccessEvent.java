/*
 * Ties an access event to a fragment. Once access is granted, the event hands itself to the
 * fragment, and once it is logically complete it removes itself from the fragment. Each step first
 * checks that the fragment is still present.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AbstractAccessFragment;
import unnamed.CommandResult;

@LogConfig(logLevel = Level.D, logTag = "FragmentAccessEvent")
public abstract class FragmentAccessEvent<T extends AbstractAccessFragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = -3192229870930283077L;

    public FragmentAccessEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        T fragment = getFragment();
        if (fragment != null) {
            onAccess();
        }
    }

    public void onAccess() {
        AbstractAccessFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onAccessEvent(this);
        }
    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {
        super.onCommandComplete(commandResult);
        // Detaches only when isLogicallyComplete is true, so a command result that leaves the
        // event unfinished keeps it registered.
        if (getFragment() != null && isLogicallyComplete()) {
            onEventComplete();
        }
    }

    @Override
    public void onEventComplete() {
        AbstractAccessFragment fragment = getFragment();
        if(fragment != null) {
        	fragment.removeDetachable(this);
        }
    }
}
