/*
 * One recorded filter change: target item, state before it and click kind.
 */
package ru.pelraro.mailbox.content.pushfilters;

public interface PushFilterAction {

    boolean getPreviousState();

    long getItemId();

    Type getType();

    enum Type {
        GROUP_CLICK, ITEM_CLICK
    }
}
