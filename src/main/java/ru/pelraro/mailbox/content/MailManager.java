/*
 * Adds editing of a single mail item by id to the batch edit it inherits.
 */
package ru.pelraro.mailbox.content;

public interface MailManager extends MailItemManager {

    public Editor<? extends Editor<?>> edit(String id);
}
