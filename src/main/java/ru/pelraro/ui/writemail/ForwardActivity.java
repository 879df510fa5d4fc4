/*
 * Compose screen for forwarding, which builds a ForwardMessageFragment from the launch parameters.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import unnamed.ForwardMessageFragment;

public class ForwardActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        return ForwardMessageFragment.newInstance(params);
    }
}
