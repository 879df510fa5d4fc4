/*
 * Tracks whether images in a viewed mail are held back and reacts to an AutoLoadPolicy being
 * switched on or off, forwarding first, second and cancel actions to an ActionCallbacks presenter.
 * isExpanded records that images were requested and fires onFirstAction when the policy is off and
 * the presenter is not paused; onEnabled and onDisabled act only after such a request. collapse
 * and expand toggle the paused flag and detach the listener, and reset reattaches it while not
 * paused. The paused flag is the only state saved and restored, through the Parcelable State.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import unnamed.ActionCallbacks;
import unnamed.AutoLoadPolicy;
import unnamed.SavableComponent;

class MailViewImagePresenterImpl implements AutoLoadPolicy.PolicyListener, SavableComponent<MailViewImagePresenterImpl.State> {

    private final ActionCallbacks presenter;
    private final AutoLoadPolicy container;
    /**
     * Set by collapse, cleared by expand, restored from State; while true, isExpanded reports true
     * without calling the presenter and reset does not register the listener.
     */
    private volatile boolean paused;

    /**
     * Set on the first isExpanded call and never cleared here; until then onEnabled and onDisabled
     * ignore policy changes.
     */
    private boolean imagesRequested;

    public MailViewImagePresenterImpl(@NotNull AutoLoadPolicy container, @NotNull ActionCallbacks presenter) {
        this.presenter = presenter;
        this.container = container;
    }

    @Override
    public void reset() {
        if (!paused) {
            this.container.addListener(this);
        }
    }

    @Override
    public boolean isExpanded() {
        final boolean expanded;
        imagesRequested = true;
        expanded = container.isEnabled();
        // Expanded when the policy is enabled or the presenter is paused; for example policy off
        // and not paused gives false and triggers onFirstAction.
        final boolean result = expanded || paused;
        if (!expanded && !paused) {
            presenter.onFirstAction();
        }
        return result;
    }

    @Override
    public void collapse() {
        // Only a collapse from the unpaused state notifies the presenter and detaches the
        // listener; repeated calls just keep paused true.
        if (!paused) {
            presenter.onSecondAction();
            presenter.onCancel();
            this.container.removeListener(this);
        }
        paused = true;
    }

    @Override
    public void expand() {
        paused = false;
        // The listener is removed even when unpausing; only reset registers it again.
        this.container.removeListener(this);
    }

    @Override
    public State saveState() {
        return new State(paused);
    }

    @Override
    public void restoreState(@NonNull final State state) {
        paused = state.paused;
    }

    @Override
    public void onEnabled() {
        if (imagesRequested) {
            presenter.onSecondAction();
            presenter.onCancel();
        }
    }

    @Override
    public void onDisabled() {
        if (imagesRequested) {
            presenter.onFirstAction();
        }
    }

    public static class State implements Parcelable {
        private final boolean paused;

        private State(final boolean paused) {
            this.paused = paused;
        }

        protected State(Parcel in) {
            // A nonzero byte means paused, matching the 1/0 byte written by writeToParcel.
            paused = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeByte((byte) (paused ? 1 : 0));
        }

        /**
         * Android rebuilds parcelled State through CREATOR, which delegates to readState and
         * newStateArray.
         */
        public static final Creator<State> CREATOR = new Creator<State>() {
            public State readState(final Parcel in) {
                return new State(in);
            }

            public State[] newStateArray(final int size) {
                return new State[size];
            }

            @Override
            public State createFromParcel(Parcel source) {
                return readState(source);
            }

            @Override
            public State[] newArray(int size) {
                return newStateArray(size);
            }
        };
    }

}
