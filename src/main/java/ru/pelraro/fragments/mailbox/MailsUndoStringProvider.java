/*
 * Supplies the undo-bar texts shown after batch actions on mails, such as flagging, marking read,
 * spam, moving, archiving and deleting. Each text is picked from a plural resource by the count
 * given at construction, so the wording agrees with the number of affected messages. The
 * move-to-folder text is a plural template that is then formatted with the folder name, while the
 * others are returned as resolved.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.PluralsRes;

import tormail.mail.ru.R;

public class MailsUndoStringProvider implements UndoStringProvider {

    /**
     * Number of affected mails, fixed at construction; it selects the plural form, for example the
     * singular for 1 and a plural form for 5.
     */
    private int count;

    private static final long serialVersionUID = -5142187904839408545L;

    public MailsUndoStringProvider(int count) {
        this.count = count;
    }

    @Override
    public String getFlagMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageFlag, count);
    }

    @Override
    public String getUnflagMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageUnflag, count);
    }

    @Override
    public String getReadMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageRead, count);
    }

    @Override
    public String getUnreadMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageUnread, count);
    }

    @Override
    public String getSpamMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageSpam, count);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageUnspam, count);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folder) {
        String moveToFolderMessage = getQuantityString(context, R.plurals.undoMessageMovedToFolder, count);
        // The chosen plural form is formatted with the folder name as its only argument.
        return String.format(moveToFolderMessage, folder);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageMovedToTrash, count);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return getQuantityString(context, R.plurals.undoMessageArchived, count);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return getQuantityString(context, R.plurals.undoMessageRemoved, count);
    }

    /**
     * count only selects the plural form and is not passed as a format argument; every caller here
     * passes the field.
     */
    private String getQuantityString(Context context, @PluralsRes int res, int count) {
        return context.getResources().getQuantityString(res, count);
    }
}
