/*
 * Matches a mail message when its id equals the id given at construction. A null stored id never
 * matches, and a message with a null id makes the check throw.
 */
package ru.pelraro.mailbox.content.folders;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailMessage;

public class MailMessageIdMatcher implements BaseMailMessagesAdapter.ItemMatcher<MailMessage> {

    private final String mMailMessageId;

    public MailMessageIdMatcher(String mailMessageId) {
        mMailMessageId = mailMessageId;
    }

    @Override
    public boolean isMatches(MailMessage item) {
        return item.getId().equals(mMailMessageId);
    }
}
