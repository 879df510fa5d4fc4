/*
 * Read-only view of one mail item: date, snippet, raw and parsed sender and recipient, subject,
 * folder id, attachment, reply and forward flags, priority and transaction category, together with
 * the id and column contracts it inherits.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import unnamed.MailboxItem;

public interface MailItem<ID extends Comparable<ID>> extends BaseColumns, MailboxItem, Serializable,
        Identifier<ID>, MailMessageId, RawId<Integer> {

    Date getDate();

    String getSnippet();

    String getFrom();

    ParsedAddress getParsedFrom();

    ParsedAddress getParsedTo();

    String getTo();

    String getSubject();

    long getFolderId();

    boolean hasAttach();

    boolean isReplied();

    boolean isForwarded();

    MailPriority getPriority();

    MailItemTransactionCategory getTransactionCategory();
}
