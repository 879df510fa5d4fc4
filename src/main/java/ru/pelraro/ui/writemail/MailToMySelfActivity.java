/*
 * Sharing screen that builds a SendToMyselfFragment. The compose container stays hidden, with a
 * transparent background, until the fragment calls showContent. The visibility flag is stored in
 * the instance state, so a container already shown stays shown after recreation.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.view.View;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

import unnamed.IntentProcessor;
import unnamed.SendToMyselfFragment;
import unnamed.ShareHandlerFactory;

public class MailToMySelfActivity extends SharingActivity implements SendToMyselfFragment.MailFragmentHost {

    private static final String CONTENT_VISIBLE = "content_visible";
    private View contentContainer;
    private boolean contentVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentContainer = findViewById(R.id.write_message_container);
        // False on a fresh start, or when the saved state lacks the key.
        contentVisible = savedInstanceState != null && savedInstanceState.getBoolean(CONTENT_VISIBLE, false);
        updateContentVisibility();
    }

    private void updateContentVisibility() {
        contentContainer.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
        // White behind visible content, transparent while hidden.
        contentContainer.setBackgroundColor(getResources().getColor
                (contentVisible ? android.R.color.white : android.R.color.transparent));
    }

    @Override
    protected IntentProcessor createSharingHelper() {
        // Uses the context dispatcher instead of the chain dispatcher chosen by SharingActivity.
        return ShareHandlerFactory.createContextDispatcher(getApplicationContext());
    }

    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        return SendToMyselfFragment.newInstance(params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CONTENT_VISIBLE, contentVisible);
    }

    @Override
    public void showContent() {
        // Called through the fragment host interface. Once shown, the container is never hidden
        // again by this class.
        this.contentVisible = true;
        updateContentVisibility();
    }
}
