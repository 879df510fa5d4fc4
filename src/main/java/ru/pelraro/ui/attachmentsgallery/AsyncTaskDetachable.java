/*
 * Gives background tasks a fragment reference that can be cut when the fragment goes away. After
 * that, getFragment returns null and the task has to check for it before reporting.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

/**
 * An AsyncTask that reports to a fragment; once the fragment goes away (onDetach), the task no
 * longer holds it and getFragment gives null.
 */
public abstract class AsyncTaskDetachable<Params, Progress, Result, F> extends AsyncTask<Params, Progress, Result> {

    @Nullable
    private volatile F mFragment;

    protected AsyncTaskDetachable(F fragment) {
        mFragment = fragment;
    }

    @Nullable
    protected F getFragment() {
        return mFragment;
    }

    /**
     * Called when the fragment is detached; subclasses may also cancel here.
     */
    public void onDetach() {
        mFragment = null;
    }
}
