/*
 * Shows the not-spam confirmation dialog for the operation's entity. submitInternal reads the undo
 * string provider from the operation arguments, creates a NotSpamDialog with the editor factory
 * and that provider, sets its target with the UNSPAM action code for the entity, and adds it under
 * TAG_MARK_NO_SPAM_COMPLETE. Instances come only from the Builder, which sets the target folder
 * when it is constructed.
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
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseDialogFragment2;
import unnamed.NotSpamDialog;
import unnamed.ResultReceiverDialog;

@LogConfig(logTag = "MarkNoSpamOperation", logLevel = Level.D)
public class MarkNoSpamOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_MARK_NO_SPAM = "MarkNoSpam";

    public static final String TAG_MARK_NO_SPAM_COMPLETE = "MarkNoSpamComplete";

    /**
     * Private, so operations are built only through Builder.createInstance.
     */
    private MarkNoSpamOperation(@NotNull Bundle arguments,
                                @NotNull RequestCode requestCode,
                                @Nullable TargetFragAndCode targetFragAndCode,
                                @Nullable ResultReceiverDialog.ResultListener resultListener,
                                @Nullable FragmentManager fragmentManager) {
        super(arguments, requestCode, targetFragAndCode, resultListener, fragmentManager);
    }

    @Override
    protected void submitInternal() {
        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager there is nowhere to show the dialog, so the operation does
        // nothing.
        if (fragmentManager != null) {
            // The argument must hold an UndoStringProvider under this key or the cast throws; when
            // the key is absent the dialog gets null.
            UndoStringProvider stringProvider = (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
            BaseDialogFragment2 dialog = NotSpamDialog.newInstance(getEditorFactory(), stringProvider);
            dialog.setTarget(getTarget(), EntityAction.UNSPAM.getCode(getEntity()));
            // commitAllowingStateLoss lets the transaction commit even after the host's state is
            // saved, at the cost of the dialog not being restored with that state.
            fragmentManager.beginTransaction().add(dialog, TAG_MARK_NO_SPAM_COMPLETE).commitAllowingStateLoss();
        }
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MarkNoSpamOperation> {

        /**
         * The target folder is the inbox, the same id MailEditor.unspam moves messages to.
         */
        public Builder() {
            setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        }

        @Override
        protected MarkNoSpamOperation createInstance(Bundle arguments, RequestCode requestCode, TargetFragAndCode targetFragAndCode,
                                                     ResultReceiverDialog.ResultListener resultListener, FragmentManager fragmentManager) {
            return new MarkNoSpamOperation(arguments, requestCode, targetFragAndCode, resultListener, fragmentManager);
        }
    }

}
