/*
 * Serializable source of the texts shown for undo after each mail operation. Every method resolves
 * its text from a Context, and the folder move also takes the destination folder's name.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.io.Serializable;

public interface UndoStringProvider extends Serializable {
    String getDeletedMessages(Context context);

    String getFlagMessage(Context context);

    String getUnflagMessage(Context context);

    String getReadMessage(Context context);

    String getUnreadMessage(Context context);

    String getUnspamMessage(Context context);

    String getSpamMessage(Context context);

    String getArchiveMessage(Context context);

    String getMoveToTrashMessage(Context context);

    String getMoveToFolderMessage(Context context, String folderName);
}
