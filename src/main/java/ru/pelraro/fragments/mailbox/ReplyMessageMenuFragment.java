/*
 * Ties the reply-all choice to the mail currently shown: the host activity, cast to
 * MailViewProvider while attached, supplies the MailViewFragment, and reply-all is offered only
 * when that fragment exists and reports that it can reply to all.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;

import unnamed.CommonUtils;
import unnamed.MailViewProvider;

public class ReplyMessageMenuFragment extends ReplyMenuFragment {
    private MailViewProvider mailViewHost;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mailViewHost = CommonUtils.castTo(activity, MailViewProvider.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mailViewHost = null;
    }

    @Override
    protected boolean isReplyToAll() {
        return findMailViewFragment() != null && findMailViewFragment().canReplyToAll();
    }

    private MailViewFragment findMailViewFragment() {
        return mailViewHost.getMailViewFragment();
    }
}
