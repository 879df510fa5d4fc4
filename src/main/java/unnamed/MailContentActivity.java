/*
 * Hosts one content fragment under a toolbar and serves as its listener for loading, navigation,
 * contact and reply events. onCreate sets up the toolbar and its ToolbarAnimator, then adds the
 * fragment from createContentFragment under TAG_MAIL_VIEW. Later callbacks find the fragment again
 * by that tag. mMessageState follows the shown message through the callbacks.
 * mVisibilityController and the animator refer to each other to slide the toolbar in and out.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

/**
 * A screen that shows mail content (a message in a MailViewFragment, or a thread's messages) under
 * its own toolbar; the toolbar slides away while the content scrolls. It serves the fragments'
 * host callbacks and gives the reply menu its actions.
 */
@LogConfig(logLevel = Level.D, logTag = "MailContentActivity")
public abstract class MailContentActivity extends BaseMailActivity implements MailViewProvider, ViewHost,
        MailViewListener, MailContactListener, ReplyMenuFragment.ReplyMenuCallbacks, StringCallback,
        ProgressListener, BooleanCallback {

    /**
     * Tag under which the content fragment is added; getMailViewFragment, onBackPressed and the
     * reply actions look it up by this tag.
     */
    protected static final String TAG_MAIL_VIEW = "mail_view_fragment";
    /**
     * Tag of the contact dialog, checked to keep a second one from opening.
     */
    private static final String TAG_CONTACT_INFO = "contact_info";

    /**
     * States kept in mMessageState and handed out by getMessageState.
     */
    private static final int MESSAGE_STATE_NONE = 0;
    private static final int MESSAGE_STATE_LOADING = 1;
    private static final int MESSAGE_STATE_LOADED = 2;
    private static final int MESSAGE_STATE_ERROR = 3;

    private Toolbar mToolbar;
    private ToolbarAnimator mToolbarAnimator;
    private int mMessageState = MESSAGE_STATE_NONE;
    /**
     * Routes a visibility change to the toolbar animator, passing the same flag for both
     * arguments. It reads mToolbarAnimator when called, so it may only run after onCreate has
     * created the animator.
     */
    private final ScrollSlideAnimator.ListenerGroup mVisibilityController = new ScrollSlideAnimator.ListenerGroup() {
        @Override
        public void setVisible(boolean barVisible) {
            mToolbarAnimator.setVisible(barVisible, barVisible);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_content_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Built after the toolbar is found and set as the action bar; getStateHolder hands it out
        // and the controller above calls it.
        mToolbarAnimator = new ToolbarAnimator(mToolbar);
        // The title starts empty until a list in the content reports its name through
        // onTextChanged.
        setTitle("");
        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // here again would create a second one.
        if (savedInstanceState == null) {
            Fragment fragment = createContentFragment();
            if (fragment == null) {
                // The return after finish() keeps a fragment transaction from being started for a
                // screen that is closing.
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mail_view_fragment_container, fragment, TAG_MAIL_VIEW)
                    .commit();
        }
    }

    /**
     * The fragment the intent asks for (a message, or the messages of a thread); null closes the
     * screen.
     */
    protected abstract Fragment createContentFragment();

    /**
     * A list in the content names its folder or thread here; it becomes the title.
     */
    @Override
    public void onTextChanged(String text) {
        setTitle(text);
    }

    @Override
    public void onProgress(int progress, int total) {
    }

    /**
     * Edit mode of a list in the content: the toolbar is shown for its actions.
     */
    @Override
    public void onResult(boolean editMode) {
        if (editMode) {
            mToolbarAnimator.setVisible(true, true);
        }
    }

    @Override
    public MailViewFragment getMailViewFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_MAIL_VIEW);
        // Null both when nothing is under the tag and when the content is not a MailViewFragment,
        // such as a thread's list; the reply actions then do nothing.
        return fragment instanceof MailViewFragment ? (MailViewFragment) fragment : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's Up arrow takes the same path as the Back key, edit-mode handling
            // included.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A list of the content in edit mode takes Back (its isAvailable() ends edit mode); otherwise
     * the screen closes.
     */
    @Override
    public void onBackPressed() {
        Fragment content = getSupportFragmentManager().findFragmentByTag(TAG_MAIL_VIEW);
        // Back reaches the default handling only when the content is not such a list or
        // isAvailable() returns false; a true return means the list took it.
        if (!(content instanceof MailsAbstractFragment) || !((MailsAbstractFragment) content).isAvailable()) {
            super.onBackPressed();
        }
    }

    @Override
    public ScrollSlideAnimator getStateHolder() {
        return mToolbarAnimator;
    }

    @Override
    public ScrollSlideAnimator.VisibilityController getStateInfo() {
        return mVisibilityController;
    }

    @Override
    public void onMessageLoaded() {
        mMessageState = MESSAGE_STATE_LOADED;
    }

    @Override
    public void onMessageError() {
        mMessageState = MESSAGE_STATE_ERROR;
    }

    @Override
    public boolean isLoadingMessage() {
        // True only in MESSAGE_STATE_LOADING; the other three states all read as not loading.
        return mMessageState == MESSAGE_STATE_LOADING;
    }

    @Override
    public int getMessageState() {
        return mMessageState;
    }

    @Override
    public void onMessageReset() {
        mMessageState = MESSAGE_STATE_NONE;
    }

    /**
     * A message chosen in a list of the content (a thread's messages) opens in the reader, whose
     * result (an action done there) goes back to that list.
     */
    @Override
    public void onGetMessageEvent(MailViewFragment.GetMessageEvent event) {
        // The intent comes from the header info of the chosen message, and the request is started
        // through the event's fragment with READ_MAIL.
        event.getFragment().startActivityForRequest(event.getHeaderInfo().getViewActivityIntent(this), RequestCode.READ_MAIL);
    }

    /**
     * The message was rendered: a new one is marked read.
     */
    @Override
    public void onEmailSelected(String messageId) {
        // The options menu is invalidated after the state change, so it is rebuilt for the loaded
        // message.
        mMessageState = MESSAGE_STATE_LOADED;
        supportInvalidateOptionsMenu();
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            // Runs only when the content is a MailViewFragment; markReadIfNew decides whether the
            // message counts as new.
            fragment.markReadIfNew();
        }
    }

    /**
     * The message could not be loaded.
     */
    @Override
    public void onPhoneSelected(String messageId) {
        mMessageState = MESSAGE_STATE_ERROR;
    }

    /**
     * The message lies in a folder whose access was denied.
     */
    @Override
    public void onNameChanged(String messageId) {
        mMessageState = MESSAGE_STATE_ERROR;
    }

    /**
     * The message view came back to the front: the toolbar is shown again.
     */
    @Override
    public void onAddressAction() {
        // Both flags are true, the same call onResult makes on entering edit mode.
        mToolbarAnimator.setVisible(true, true);
    }

    @Override
    public void onSelectionCleared() {
    }

    /**
     * The toolbar stands above the message, so the message needs no top padding for it.
     */
    @Override
    public int getViewType(boolean landscape) {
        // The same 0 in either orientation.
        return 0;
    }

    @Override
    public void onContactInfoLoaded(ContactInfoFragment.ContactInfo contactInfo) {
        // The tag check keeps a second contact dialog from opening while one is already showing,
        // for example after a double tap.
        if (getSupportFragmentManager().findFragmentByTag(TAG_CONTACT_INFO) == null) {
            ContactInfoFragment.newInstance(contactInfo).show(getSupportFragmentManager(), TAG_CONTACT_INFO);
        }
    }

    @Override
    public View getAnchorView() {
        // The content container, not the toolbar, serves as the anchor.
        return findViewById(R.id.mail_view_fragment_container);
    }

    @Override
    public void onReply() {
        // Each reply action is forwarded to the message fragment and silently dropped when there
        // is none.
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.reply();
        }
    }

    @Override
    public void onReplyAll() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.replyAll();
        }
    }

    @Override
    public void onForward() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.forward();
        }
    }

    /**
     * Slides the toolbar away while the message scrolls down and back as it scrolls up.
     */
    class ToolbarAnimator extends ScrollSlideAnimator {

        private final View mToolbarView;

        /**
         * Inner class: it uses the activity's resources for the short animation time and the
         * activity's mVisibilityController, so it is created in onCreate.
         */
        ToolbarAnimator(View toolbar) {
            super(toolbar, getResources().getInteger(android.R.integer.config_shortAnimTime));
            mToolbarView = toolbar;
            // Only a primary animator is added, and isSecondaryEnabled returning false keeps any
            // secondary one off.
            addPrimaryAnimator(new AnimatorFactory() {
                @Override
                public android.animation.Animator createShowAnimator(int duration) {
                    return createYAnimator(mToolbarView, 0f, getTravelSize(), duration);
                }

                @Override
                public android.animation.Animator createHideAnimator(int duration) {
                    // Both animators move the toolbar along Y using its height from getTravelSize;
                    // the hide animator passes minus the height where the show animator passes 0.
                    return createYAnimator(mToolbarView, -getTravelSize(), getTravelSize(), duration);
                }
            });
        }

        @Override
        protected boolean allComplete() {
            // Completion is decided by the activity's controller, not by the animator itself.
            return mVisibilityController.allComplete();
        }

        @Override
        protected boolean isSecondaryEnabled() {
            return false;
        }

        @Override
        public int getTravelSize() {
            // The toolbar's measured height, which is 0 before the first layout pass.
            return mToolbarView.getHeight();
        }
    }
}
