/*
 * Compose screen that builds a ForwardMailFragment from the launch parameters.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import unnamed.ForwardMailFragment;

public class RedirectActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        return ForwardMailFragment.newInstance(params);
    }
}
