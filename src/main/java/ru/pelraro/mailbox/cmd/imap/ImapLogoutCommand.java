/*
 * Closes the IMAP store it was built with and returns an empty result. ImapSessionCacheController
 * resubmits it when ending a session whose store is still connected.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.MessagingException;

import unnamed.EmptyResult;

class ImapLogoutCommand extends ImapCommand<Void, EmptyResult> {

    @Override
    protected EmptyResult executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return logout(store);
    }

    public ImapLogoutCommand(IMAPStore store) {
        super(null, store);
    }

    protected EmptyResult logout(IMAPStore store) throws MessagingException {
        store.close();
        return new EmptyResult();
    }

}
