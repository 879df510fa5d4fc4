/*
 * Serializable command-completion callback that passes results on to a fragment only while one is
 * attached. The fragment field is transient, so after deserialization it stays null until onAttach
 * supplies a host. Results that arrive while it is null are dropped, not queued. onAttach refuses
 * to replace a different fragment that is still attached, and the OrThrow accessors turn a missing
 * fragment into a NullPointerException with an explanatory message.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.SingleCompletionListener;

@LogConfig(logLevel = Level.D, logTag = "DetachableCompleteListener")
public abstract class DetachableCompleteListener<T extends Fragment> implements CommandCompleteCallback, SingleCompletionListener, Serializable, Detachable<T> {

    private static final long serialVersionUID = 5053442108203105419L;
    private transient T mFragment;

    @Override
    public void onCommandComplete(CommandResult result) {
        if (mFragment != null) {
            onComplete(mFragment, result);
        }
    }

    public abstract void onComplete(T fragment, CommandResult result);

    @Override
    public final <Result> void onSingleComplete(CommandResult<?, Result> result, Result data) {
        if (mFragment != null) {
            onComplete(mFragment, result, data);
        }
    }

    /**
     * Empty by default, so typed single-completion results are ignored unless this is overridden.
     */
    public <Result> void onComplete(T fragment, CommandResult<?, Result> result, Result data) {
    }

    public DetachableCompleteListener(T fragment) {
        mFragment = fragment;
    }

    @Override
    public void onDetach() {
        mFragment = null;
    }

    @Override
    public void onAttach(T fragment) {
        // Attaching the same fragment instance again is allowed; only a different fragment while
        // the old one is still set throws.
        if (mFragment != null && mFragment != fragment) {
            throw new IllegalArgumentException(String.format("Previous fragment (%s) hasn't been detached from %s! Research why it happens (new fragment is %s)", getDebugInfo(mFragment), this, getDebugInfo(fragment)));
        }
        mFragment = fragment;
    }

    private String getDebugInfo(@NotNull T fragment) {
        // Puts the old fragment's lifecycle flags and activity into the exception message, to show
        // what state it was left in.
        return fragment.toString() + " isAdded=" + fragment.isAdded() + " isDetached=" + fragment.isDetached() + " isResumed=" + fragment.isResumed() + " activity=" + fragment.getActivity();
    }

    @Nullable
    @CheckForNull
    public T getFragment() {
        return mFragment;
    }

    @NotNull
    public T getFragmentOrThrow() {
        if (mFragment == null) {
            throw createAccessNullPointerException("getFragmentOrThrow()");
        }
        return mFragment;
    }

    @NonNull
    public NullPointerException createAccessNullPointerException(String methodName) {
        return new NullPointerException(String.format(
                "Calling %s when listener is not attached. Such call is valid ONLY in access() method. Otherwise, presence of requested data is not guaranteed.", methodName));
    }

    @CheckForNull
    @Nullable
    public Context getAppContext() {
        // Null when detached or when the fragment has no context yet; otherwise the application
        // context, which lives longer than the fragment.
        return mFragment != null ? mFragment.getContext() != null ? mFragment.getContext().getApplicationContext() : null : null;
    }

    @NotNull
    public Context getAppContextOrThrow() {
        Context context = getAppContext();
        if (context == null) {
            throw createAccessNullPointerException("getAppContextOrThrow()");
        }
        return context;
    }
}
