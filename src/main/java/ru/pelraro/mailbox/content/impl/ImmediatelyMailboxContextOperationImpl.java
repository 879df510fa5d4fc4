/*
 * Base for edits of selected messages or threads that run at once. Subclasses implement
 * submitInternal and build the operation through a subclass of Builder, whose build packs the
 * editor factory, undo-text provider, dialog factory and folder id into a Bundle. Objects that are
 * not put in the bundle, namely the target fragment, the result listener and the fragment manager,
 * travel beside it as fields. The protected getters read both kinds back for the subclass when it
 * is submitted.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.ImmediatelyMailboxContextOperation;
import ru.pelraro.ui.RequestCode;

import unnamed.ResultReceiverDialog;

/**
 * An edit of the selected messages or threads that runs at once: the subclass shows the dialog
 * that carries the edit out, with its undo, in the given fragment manager. Everything the dialog
 * needs travels in the arguments bundle.
 */
public abstract class ImmediatelyMailboxContextOperationImpl implements ImmediatelyMailboxContextOperation {

    /**
     * The keys are package-private so that code in this package can read the same bundle; the
     * values under them are written only by Builder.build.
     */
    static final String ARG_UNDO_PROVIDER = "undo_messages_provider";
    static final String ARG_FOLDER_ID = "folder_id";
    static final String ARG_EDITOR_FACTORY = "editor_factory";
    static final String ARG_DIALOG_FACTORY = "dialog_factory";

    /**
     * The bundle holds only the values build puts in it; the live objects below stay as plain
     * fields and may each be null.
     */
    private final Bundle mArguments;
    private final RequestCode mRequestCode;
    private final TargetFragAndCode mTarget;
    private final ResultReceiverDialog.ResultListener mResultListener;
    private final FragmentManager mFragmentManager;

    protected ImmediatelyMailboxContextOperationImpl(@NotNull Bundle arguments, @NotNull RequestCode requestCode,
                                                     @Nullable TargetFragAndCode target,
                                                     @Nullable ResultReceiverDialog.ResultListener resultListener,
                                                     @Nullable FragmentManager fragmentManager) {
        mArguments = arguments;
        mRequestCode = requestCode;
        mTarget = target;
        mResultListener = resultListener;
        mFragmentManager = fragmentManager;
    }

    /**
     * The public entry only forwards to submitInternal, so a subclass has one hook and nothing
     * runs before or after it.
     */
    @Override
    public void submit() {
        submitInternal();
    }

    protected abstract void submitInternal();

    protected Bundle getArguments() {
        return mArguments;
    }

    protected RequestCode getRequestCode() {
        return mRequestCode;
    }

    /**
     * This is null both when no target was set and when the target holds a null fragment; the
     * target's own request code is not read here.
     */
    @Nullable
    protected Fragment getTarget() {
        return mTarget == null ? null : mTarget.getFragment();
    }

    @Nullable
    protected ResultReceiverDialog.ResultListener getResultListener() {
        return mResultListener;
    }

    @Nullable
    protected FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * Bundle.getSerializable returns null when the builder was never given a factory, so this
     * returns null and getEntity then throws a NullPointerException; the same holds for
     * getDialogFactory.
     */
    protected EditorFactory getEditorFactory() {
        return (EditorFactory) mArguments.getSerializable(ARG_EDITOR_FACTORY);
    }

    protected MoveCompleteDialogAbstractFactory getDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) mArguments.getSerializable(ARG_DIALOG_FACTORY);
    }

    protected EntityAction.Entity getEntity() {
        return getEditorFactory().getEntity();
    }

    /**
     * The fragment that receives the dialog's result, with the code it is sent under.
     */
    public static class TargetFragAndCode {
        private final Fragment mFragment;
        private final RequestCode mRequestCode;

        public TargetFragAndCode(Fragment fragment, RequestCode requestCode) {
            mFragment = fragment;
            mRequestCode = requestCode;
        }

        public Fragment getFragment() {
            return mFragment;
        }

        public RequestCode getRequestCode() {
            return mRequestCode;
        }
    }

    /**
     * Every setter is optional and returns the builder for chaining; the concrete subclass decides
     * through createInstance which operation type is made.
     */
    public abstract static class Builder<T extends ImmediatelyMailboxContextOperationImpl> {
        private EditorFactory mEditorFactory;
        private UndoStringProvider mProvider;
        private MoveCompleteDialogAbstractFactory mDialogFactory;
        /**
         * The folder id defaults to 0 when never set, and build writes that 0 into the bundle in
         * the same way as a real id.
         */
        private long mFolderId;
        /**
         * The request code is UNKNOWN unless set; it is kept apart from the code that setTarget
         * pairs with the fragment.
         */
        private RequestCode mRequestCode = RequestCode.UNKNOWN;
        private TargetFragAndCode mTarget;
        private ResultReceiverDialog.ResultListener mResultListener;
        private FragmentManager mFragmentManager;

        public Builder() {
        }

        public Builder<T> setEditorFactory(EditorFactory editorFactory) {
            mEditorFactory = editorFactory;
            return this;
        }

        public Builder<T> setProvider(UndoStringProvider provider) {
            mProvider = provider;
            return this;
        }

        public Builder<T> setDialogFactory(MoveCompleteDialogAbstractFactory dialogFactory) {
            mDialogFactory = dialogFactory;
            return this;
        }

        public Builder<T> setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder<T> setRequestCode(RequestCode requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        /**
         * The fragment and its code are stored as one pair, so a later call replaces both
         * together.
         */
        public Builder<T> setTarget(Fragment fragment, RequestCode requestCode) {
            mTarget = new TargetFragAndCode(fragment, requestCode);
            return this;
        }

        public Builder<T> setDialogResultReceiver(ResultReceiverDialog.ResultListener resultListener) {
            mResultListener = resultListener;
            return this;
        }

        public Builder<T> setFragmentManager(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            return this;
        }

        /**
         * Each call makes a new Bundle, so operations built from one builder share no arguments.
         * Fields that were never set are stored under their keys as null.
         */
        public T build() {
            Bundle arguments = new Bundle();
            arguments.putSerializable(ARG_EDITOR_FACTORY, mEditorFactory);
            arguments.putSerializable(ARG_UNDO_PROVIDER, mProvider);
            arguments.putSerializable(ARG_DIALOG_FACTORY, mDialogFactory);
            arguments.putLong(ARG_FOLDER_ID, mFolderId);
            return createInstance(arguments, mRequestCode, mTarget, mResultListener, mFragmentManager);
        }

        protected abstract T createInstance(Bundle arguments, RequestCode requestCode, TargetFragAndCode target,
                                            ResultReceiverDialog.ResultListener resultListener,
                                            FragmentManager fragmentManager);
    }
}
