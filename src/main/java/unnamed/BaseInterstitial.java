/*
 * Keeps the context, interstitial and listener for subclasses behind protected getters. destroy()
 * sets the flag first and then calls release(), so isDestroyed() already returns true while
 * release runs; nothing here ever clears the flag.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Interstitial;

/**
 * Shared state of a provider's full-screen ad: the interstitial it stands for and the listener
 * that hears whether it loaded. After destroy() no callback reaches the listener.
 */
public abstract class BaseInterstitial implements InterstitialController {

    @NotNull
    private final Context mContext;
    @NotNull
    private final Interstitial mInterstitial;
    private RefreshRequestListener mListener;
    private boolean mDestroyed;

    protected BaseInterstitial(@NotNull Context context, @NotNull Interstitial interstitial, RefreshRequestListener listener) {
        mContext = context;
        mInterstitial = interstitial;
        mListener = listener;
    }

    @NotNull
    protected Context getContext() {
        return mContext;
    }

    @NotNull
    protected Interstitial getInterstitial() {
        return mInterstitial;
    }

    /**
     * Null once release() has run, so callers must check it.
     */
    protected RefreshRequestListener getListener() {
        return mListener;
    }

    protected boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        release();
    }

    /**
     * Drops the listener; subclasses also let go of their network's ad object.
     */
    protected void release() {
        // An override that does not call super keeps the listener.
        mListener = null;
    }
}
