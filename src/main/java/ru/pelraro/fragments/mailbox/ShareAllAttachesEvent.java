/*
 * An attachment-save event that, on success, hands every saved file to a system chooser for
 * sharing. The command result's data is cast to a map from attachment to saved file, each file is
 * turned into a Uri, and all the Uris go into one ACTION_SEND_MULTIPLE intent with a wildcard MIME
 * type.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;

import unnamed.AbstractAccessFragment;
import unnamed.CommandResult;
import unnamed.UriUtils;

public class ShareAllAttachesEvent<T extends AbstractAccessFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = -3220271636547347643L;

    public ShareAllAttachesEvent(T target, Collection<AttachInformation> attachments, String accountName, String mailMessageId) {
        super(target, attachments, accountName, mailMessageId);
    }

    @Override
    public void onSuccessComplete(final T target, CommandResult commandResult, String folderName) {

        // The cast expects a CommandStatus.OK result whose data is that map; any other result type
        // throws ClassCastException here.
        @SuppressWarnings("unchecked")
        Map<AttachInformation, File> result = (Map<AttachInformation, File>) ((CommandStatus.OK) commandResult.getResult()).getData();

        shareAttachments(result, target);

    }

    private void shareAttachments(Map<AttachInformation, File> result, T target) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");

        ArrayList<Uri> urisList = new ArrayList<>();
        // Only the map's values are used, and the Uri order follows the map's iteration order.
        for (Map.Entry<AttachInformation, File> entry : result.entrySet()) {
            File file = entry.getValue();
            Uri uri = UriUtils.fileToUri(getAppContext(), file);
            urisList.add(uri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);

        // The chooser is given an empty title string.
        target.startActivity(Intent.createChooser(shareIntent, ""));
    }

}
