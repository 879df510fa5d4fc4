/*
 * Compose screen for feedback, using a FeedbackFragment built without launch parameters.
 */
package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;

public class FeedbackActivity extends WriteActivity {

    @Override
    protected NewMailFragment createFragment() {
        return FeedbackFragment.newInstance();
    }
}
