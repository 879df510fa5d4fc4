/*
 * Compose screen for replies: it picks a ToCcMailFragment when isFromDrafts holds and a
 * ReplyMailFragment otherwise.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import unnamed.ReplyMailFragment;
import unnamed.ToCcMailFragment;

public class ReplyActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        return isFromDrafts()
                ? ToCcMailFragment.newInstance(params)
                : ReplyMailFragment.newInstance(params);
    }
}
