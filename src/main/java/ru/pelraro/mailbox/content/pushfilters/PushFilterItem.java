/*
 * Per-item push filter tied to an account and an item id.
 */
package ru.pelraro.mailbox.content.pushfilters;

public interface PushFilterItem extends PushFilter {

    String getAccount();

    Long getItemId();

}
