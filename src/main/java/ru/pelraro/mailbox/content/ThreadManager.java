/*
 * Declares a MailItemManager that opens an Editor over threads chosen either by one or many folder
 * ids plus a catalog id, or by one or many MailThreadRepresentation objects.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

public interface ThreadManager extends MailItemManager {

    Editor<? extends Editor<?>> edit(String folderId, long catalogId);

    Editor<? extends Editor<?>> edit(List<String> folderIds, long catalogId);

    Editor<? extends Editor<?>> edit(MailThreadRepresentation mtr);

    Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> mailThreadReps);

}
