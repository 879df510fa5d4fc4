/*
 * Matches a thread representation when the id of its mail thread equals the id given at
 * construction. The thread and its id must be non-null, or the check throws.
 */
package ru.pelraro.mailbox.content.folders;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class MailThreadIdMatcher implements BaseMailMessagesAdapter.ItemMatcher<MailThreadRepresentation> {

    private final String mMailThreadId;

    public MailThreadIdMatcher(String mailThreadId) {
        mMailThreadId = mailThreadId;
    }

    @Override
    public boolean isMatches(MailThreadRepresentation item) {
        return item.getMailThread().getId().equals(mMailThreadId);
    }
}
