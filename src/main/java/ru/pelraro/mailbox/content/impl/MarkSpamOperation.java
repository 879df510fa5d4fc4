/*
 * Shows the spam confirmation dialog for the operation's entity. submitInternal takes the undo
 * string provider from the arguments, creates a SpamDialog with the editor factory and that
 * provider, targets it with the SPAM action code for the entity, and adds it under
 * TAG_MARK_SPAM_COMPLETE. The Builder is the only way to create instances and presets the folder
 * id.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import unnamed.BaseDialogFragment2;
import unnamed.ResultReceiverDialog;
import unnamed.SpamDialog;

public class MarkSpamOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_MARK_SPAM = "MarkSpam";

    /**
     * Fragment tag of the dialog added in submitInternal, by which it can be found in the fragment
     * manager.
     */
    public static final String TAG_MARK_SPAM_COMPLETE = "MarkSpamComplete";

    private MarkSpamOperation(@NotNull Bundle arguments, @NotNull RequestCode requestCode,
                                @Nullable TargetFragAndCode targetFragAndCode,
                                @Nullable ResultReceiverDialog.ResultListener resultListener,
                                @Nullable FragmentManager fragmentManager) {
        super(arguments, requestCode, targetFragAndCode, resultListener, fragmentManager);
    }


    @Override
    protected void submitInternal() {
        FragmentManager fragmentManager = getFragmentManager();
        // A null fragment manager skips the dialog, and nothing else is done.
        if (fragmentManager != null) {
            // Same argument key as the not-spam operation; a value that is not an
            // UndoStringProvider fails the cast.
            UndoStringProvider stringProvider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            BaseDialogFragment2 dialog = SpamDialog.newInstance(getEditorFactory(), stringProvider);
            dialog.setTarget(getTarget(), EntityAction.SPAM.getCode(getEntity()));
            fragmentManager.beginTransaction().add(dialog, TAG_MARK_SPAM_COMPLETE).commitAllowingStateLoss();
        }
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MarkSpamOperation> {

        public Builder() {
            // The target folder is FOLDER_NULL, the same id MailEditor.remove uses.
            setFolderId(MailBoxFolder.FOLDER_NULL);
        }

        @Override
        protected MarkSpamOperation createInstance(Bundle arguments, RequestCode requestCode,
                                                   TargetFragAndCode targetFragAndCode,
                                                   ResultReceiverDialog.ResultListener resultListener,
                                                   FragmentManager fragmentManager) {
            // Hands the base builder's arguments to the private constructor unchanged.
            return new MarkSpamOperation(arguments, requestCode, targetFragAndCode, resultListener, fragmentManager);
        }
    }
}
