/*
 * sortFolders has an empty body, so the list stays as given.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

public class FoldersSorter {

    public void sortFolders(List<MailBoxFolder> folders){
    }
}
