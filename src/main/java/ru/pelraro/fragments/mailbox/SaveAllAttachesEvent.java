/*
 * An attachment-save event that shows a short toast naming the destination folder once the base
 * class reports success. The target fragment supplies the string resource and, through its
 * activity, the application context for the toast.
 */
package ru.pelraro.fragments.mailbox;

import android.widget.Toast;

import java.util.Collection;

import ru.pelraro.mailbox.content.AttachInformation;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.CommandResult;

public class SaveAllAttachesEvent<T extends AbstractAccessFragment>
        extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = -5454682494355732133L;

    public SaveAllAttachesEvent(T target, Collection<AttachInformation> attachments, String accountName,
                                String mailMessageId, String folderPath) {
        super(target, attachments, accountName, mailMessageId, folderPath);
    }

    @Override
    public void onSuccessComplete(final T target, CommandResult commandResult, String folderName) {
        showSavedToast(folderName, target);
    }

    private void showSavedToast(String folderName, T target) {
        // The folder name fills the format placeholder of all_attaches_saved; target.getActivity()
        // must be non-null when this runs.
        String toastText = String.format(target.getResources().getString(R.string.all_attaches_saved), folderName);
        Toast.makeText(target.getActivity().getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
    }

}
