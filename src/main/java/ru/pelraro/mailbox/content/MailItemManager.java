/*
 * Opens one editor over a batch of mail items given by their string ids.
 */
package ru.pelraro.mailbox.content;

public interface MailItemManager {

    public Editor<? extends Editor<?>> edit(String[] ids);
}
