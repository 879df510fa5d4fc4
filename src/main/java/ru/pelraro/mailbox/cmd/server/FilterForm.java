/*
 * Shared POST form for commands that create or edit a mail filter, built from FilterParameters.
 * Scalar fields are copied at construction. The sender list is read from the FilterParameters only
 * when HttpMethod.parse calls getFromValue, so it reflects that object's state at the time the
 * form is sent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The form of a mail filter: "from" (comma-separated addresses), "folders" the filter applies to
 * (comma-separated ids), "move_to" and "mark_read".
 */
class FilterForm extends ServerCommandEmailParams {

    /**
     * useGetter makes HttpMethod read this field through getFromValue, not the FilterParameters
     * object itself, whose String.valueOf would not be a usable form value.
     */
    @Param(method = HttpMethod.POST, name = "from", useGetter = true, getterName = "getFromValue")
    private final FilterParameters mFilter;

    @Param(method = HttpMethod.POST, name = "folders", useGetter = true, getterName = "getFoldersValue")
    private final String mFolders;

    @Param(method = HttpMethod.POST, name = "move_to")
    private final long mMoveFolderId;

    @Param(method = HttpMethod.POST, name = "mark_read")
    private final boolean mMarkAsRead;

    FilterForm(MailboxContext mailboxContext, FilterParameters filter) {
        super(mailboxContext);
        mFilter = filter;
        // E.g. folders [5, 12] become "5,12". A null list stays null and is then left out of the
        // form unless marked required.
        mFolders = filter.getApplyToFolders() != null ? TextUtils.join(",", filter.getApplyToFolders()) : null;
        mMoveFolderId = filter.getMoveFolderId();
        mMarkAsRead = filter.isMarkAsRead();
    }

    String getFromValue() {
        // Joins the senders only when called, e.g. ["a@x", "b@y"] becomes "a@x,b@y". A null list
        // gives null, so "from" is left out.
        return mFilter.getFroms() != null ? TextUtils.join(",", mFilter.getFroms()) : null;
    }

    String getFoldersValue() {
        return mFolders;
    }
}
