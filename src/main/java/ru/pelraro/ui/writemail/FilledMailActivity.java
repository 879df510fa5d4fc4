/*
 * Compose screen filled from NewMailParameters read from the launch intent. createFragment passes
 * those parameters to createFragmentFromParams, which subclasses override to choose the compose
 * fragment. onCreate also sends an account-change event through the accessor fragment.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BaseMailActivity;

import unnamed.BaseMailFragment;

public class FilledMailActivity extends WriteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));
    }

    protected NewMailParameters getNewMailParameters() {
        // Returns null when the launch intent has no such extra; subclasses may override this to
        // build the parameters differently.
        return (NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params");
    }

    @Override
    protected NewMailFragment createFragment() throws AccessibilityException {
        return createFragmentFromParams(getNewMailParameters());
    }

    /**
     * By default builds a BaseMailFragment with no content types.
     */
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        //noinspection unchecked
        return BaseMailFragment.newInstance(params, new SelectMailContent.ContentType[0]);
    }

    public boolean isFromDrafts() {
        // This check treats the Sent folder id as Drafts. A missing extra defaults to FOLDER_NULL, so
        // it reads as not from drafts.
        return getIntent().getLongExtra("previous_folder", MailBoxFolder.FOLDER_NULL) == MailBoxFolder.FOLDER_ID_SENT;
    }
}
