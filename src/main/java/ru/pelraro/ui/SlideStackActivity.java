/*
 * Builds the main mail screen as a toolbar over a three-level slide stack, which shows the message
 * list, then folders, then accounts, all inside a coordinator layout. The list, folder and account
 * fragments call back into the activity to switch the data manager's account and folder, set the
 * toolbar title and progress, and report edit mode and message state. Intents pick the folder to
 * open and can add full-screen overlays, either a share page or the edit-mode tutorial. The
 * toolbar's slide-away animation is shared with the fragments through getStateHolder and
 * getStateInfo.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.MailSlideStackView;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AccountsFragment;
import unnamed.ActionModeHost;
import unnamed.AvatarsTutorialListener;
import unnamed.BooleanCallback;
import unnamed.EditModeTutorialFragment;
import unnamed.FolderSelectListener;
import unnamed.MailViewListener;
import unnamed.MailsFragment;
import unnamed.ProgressListener;
import unnamed.ScrollSlideAnimator;
import unnamed.ShareFragment;
import unnamed.SlideStackAdapter;
import unnamed.StringCallback;
import unnamed.ViewHost;

/**
 * The main screen: the message list of the chosen folder, slid aside over the folders of the
 * current account, slid aside in turn over the account list.
 */
@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends BaseMailActivity implements ViewHost, MailViewListener, StringCallback,
        ProgressListener, BooleanCallback, FolderSelectListener, ActionModeHost, AvatarsTutorialListener,
        DataManager.LogoutLastAccountListener, ShareFragment.ShareCallback {

    // the message list is the top slide; sliding it aside shows the folders under it, and sliding
    // those aside the accounts
    static final int POSITION_MAILS = 0;
    /**
     * The positions double as adapter indexes: getItem maps 1 to folders and 2 to accounts, and
     * getCount of 3 covers 0 to 2.
     */
    static final int POSITION_FOLDERS = 1;
    static final int POSITION_ACCOUNTS = 2;

    /**
     * Fragment tags let a later callback find the overlay again, either to move it (tutorial) or
     * to remove it (share).
     */
    private static final String TAG_EDIT_MODE_TUTORIAL = "edit_mode_tutorial";
    private static final String TAG_REG_SHARE = "reg_share";

    /**
     * Values returned as they are by getMessageState, so callers compare against these numbers.
     */
    private static final int MESSAGE_STATE_NONE = 0;
    private static final int MESSAGE_STATE_LOADING = 1;
    private static final int MESSAGE_STATE_LOADED = 2;
    private static final int MESSAGE_STATE_ERROR = 3;

    private Toolbar mToolbar;
    private MailSlideStackView mSlideStack;
    private ToolbarAnimator mToolbarAnimator;
    /**
     * Forwards one visibility flag to both arguments of the toolbar animator's setVisible;
     * ToolbarAnimator.allComplete also asks this group.
     */
    private final ScrollSlideAnimator.ListenerGroup mVisibilityController = new ScrollSlideAnimator.ListenerGroup() {
        @Override
        public void setVisible(boolean barVisible) {
            mToolbarAnimator.setVisible(barVisible, barVisible);
        }
    };
    /**
     * Goes back to NONE only through onMessageReset.
     */
    private int mMessageState = MESSAGE_STATE_NONE;
    private boolean mEditMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vertical root gives the toolbar its wrapped height; the slide stack gets height 0
        // with weight 1 so it fills whatever is left.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(this);
        mToolbar.setId(R.id.toolbar);
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSlideStack = new MailSlideStackView(this);
        // A generated id lets the framework save and restore the stack's view state.
        mSlideStack.setId(View.generateViewId());
        root.addView(mSlideStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // the list shows its undo snackbars in the coordinator layout
        CoordinatorLayout coordinator = new CoordinatorLayout(this);
        // The share page and the edit-mode tutorial are added to this id, so they cover the
        // toolbar and the stack alike.
        coordinator.setId(R.id.coordinator_layout);
        coordinator.addView(root, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(coordinator);
        // The toolbar must already be in the content view when it becomes the action bar.
        setSupportActionBar(mToolbar);
        // Built after the toolbar exists, because its travel distance is the toolbar's height.
        mToolbarAnimator = new ToolbarAnimator(mToolbar);
        mSlideStack.setAdapter(new MailSlideStackAdapter(getSupportFragmentManager()));
        // The launching intent is handled here, and later ones arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that onPostResume reads the undo extra of this newest intent, not the first
        // one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the folder (and account) a notification or a sent message points at.
     */
    private void handleIntent(Intent intent) {
        // The two actions share the folder_id extra, which defaults to the inbox, but read the
        // login from different keys: profile_id or account.
        String action = intent.getAction();
        if (TextUtils.equals(action, getString(R.string.action_show_push_message_in_folder))) {
            openFolder(intent.getStringExtra("profile_id"), intent.getLongExtra("folder_id", MailBoxFolder.FOLDER_ID_INBOX));
        } else if (TextUtils.equals(action, getString(R.string.action_open_messages_folder))) {
            openFolder(intent.getStringExtra("account"), intent.getLongExtra("folder_id", MailBoxFolder.FOLDER_ID_INBOX));
        }
        // a new account was registered: its address is offered to tell friends, over the whole screen
        if (intent.getBooleanExtra("show_reg_share", false)) {
            // The flag is removed before the commit, so a later handleIntent on this same intent
            // object does not add a second share page.
            intent.removeExtra("show_reg_share");
            // commitAllowingStateLoss does not throw if the activity state is already saved; in
            // that case the page can be lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.coordinator_layout, new ShareFragment(), TAG_REG_SHARE)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onShareDone() {
        // The share page is found by its tag; if it is already gone, nothing is done.
        Fragment share = getSupportFragmentManager().findFragmentByTag(TAG_REG_SHARE);
        if (share != null) {
            getSupportFragmentManager().beginTransaction().remove(share).commitAllowingStateLoss();
        }
    }

    /**
     * The undo of an action another screen (a thread) did is offered by the list, once it is shown.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after the fragments have resumed, so the list can show the undo. The extra is
        // removed after use, so each undo is offered once.
        MailsFragment mails = getIntent().hasExtra("extra_undo") ? getMailsFragment() : null;
        if (mails != null) {
            mails.handleUndoIntent(getIntent());
            getIntent().removeExtra("extra_undo");
        }
    }

    /**
     * An action on messages of the list is done: the list offers its undo.
     */
    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Every request result is passed on, READ_MAIL included; if no list fragment exists, the
        // result is dropped.
        MailsFragment mails = getMailsFragment();
        if (mails != null) {
            mails.handleUndoIntent(data);
        }
    }

    private MailsFragment getMailsFragment() {
        // getFragments can return null when no fragment was ever added, so it is treated as an
        // empty list. The first MailsFragment found is returned.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (fragment instanceof MailsFragment) {
                return (MailsFragment) fragment;
            }
        }
        return null;
    }

    private void openFolder(String login, long folderId) {
        CommonDataManager dataManager = getDataManager();
        // A null or empty login, or one the data manager does not know, keeps the current account.
        // The folder id is set in every case.
        if (!TextUtils.isEmpty(login)) {
            MailboxProfile profile = dataManager.getAccount(login);
            if (profile != null) {
                dataManager.setAccount(profile);
            }
        }
        dataManager.setFolderId(folderId);
    }

    public void setNavigationIcon(Drawable icon) {
        mToolbar.setNavigationIcon(icon);
    }

    public void setNavigationIcon(int iconRes) {
        mToolbar.setNavigationIcon(iconRes);
    }

    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        getDataManager().setFolderId(folder.getId());
        // Picking a folder slides the stack back one level toward the list. Picking an account
        // only switches it and leaves the stack where it is.
        mSlideStack.animateBack(true);
    }

    @Override
    public void onAccountSelected(MailboxProfile account) {
        getDataManager().setAccount(account);
    }

    /**
     * The last account was signed out: the splash starts the sign-in for its login.
     */
    @Override
    public void onLogout(MailboxProfile profile) {
        // Finishes after starting the splash flow, so back does not return to a screen with no
        // account.
        SplashScreenActivity.startLogoutFlow(this, profile.getLogin());
        finish();
    }

    @Override
    public void onTextChanged(String folderName) {
        mToolbar.setTitle(folderName);
    }

    @Override
    public void onProgress(int progress, int total) {
        // The bar shows while work remains: for example, 3 of 10 shows it and 10 of 10 hides it,
        // and so does 0 of 0.
        setProgressBarVisibility(progress < total);
    }

    @Override
    public void onResult(boolean editMode) {
        mEditMode = editMode;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * The list shows the edit-mode tutorial once: over the whole screen, pointing at the avatars;
     * a touch removes it.
     */
    @Override
    public void onAvatarsShown(EditModeTutorialView.AvatarsParams params) {
        // The avatar geometry travels as a parcelable argument, so the tutorial can place itself
        // without asking the list again.
        Bundle args = new Bundle();
        args.putParcelable("avatar_params", params);
        EditModeTutorialFragment tutorial = new EditModeTutorialFragment();
        tutorial.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.coordinator_layout, tutorial, TAG_EDIT_MODE_TUTORIAL)
                .commitAllowingStateLoss();
    }

    /**
     * The list was drawn again: a tutorial still shown follows the avatars.
     */
    @Override
    public void onAvatarsHidden(EditModeTutorialView.AvatarsParams params) {
        // Finds the tutorial by its tag. If it was already removed, the new geometry is ignored.
        EditModeTutorialFragment tutorial = (EditModeTutorialFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_EDIT_MODE_TUTORIAL);
        if (tutorial != null) {
            tutorial.setAvatarsParams(params);
        }
    }

    // Message state, for the message shown next to the list on wide screens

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
     * A message chosen in the list opens in the reader, whose result (an action done there) brings
     * its undo to the list.
     */
    @Override
    public void onGetMessageEvent(MailViewFragment.GetMessageEvent event) {
        // The reader is started for a result under READ_MAIL, so whatever it returns reaches
        // onRequestResult and then the list's undo.
        startActivityForRequest(event.getHeaderInfo().getViewActivityIntent(this), RequestCode.READ_MAIL);
    }

    @Override
    public ScrollSlideAnimator getStateHolder() {
        // The same toolbar animator serves as the scroll state holder for fragments that slide the
        // bar.
        return mToolbarAnimator;
    }

    @Override
    public ScrollSlideAnimator.VisibilityController getStateInfo() {
        return mVisibilityController;
    }

    @Override
    public void onBackPressed() {
        // If folders or accounts are showing, back slides one level down. On the list itself, the
        // default back runs only when there is no list fragment or the list reports it is not
        // available.
        MailsFragment mails = getMailsFragment();
        if (mSlideStack.getCurrentPosition() > POSITION_MAILS) {
            mSlideStack.animateBack(true);
        } else if (mails == null || !mails.isAvailable()) {
            super.onBackPressed();
        }
    }

    /**
     * Slides the toolbar away while the list scrolls down and back as it scrolls up.
     */
    class ToolbarAnimator extends ScrollSlideAnimator {

        private final View mToolbarView;

        ToolbarAnimator(View toolbar) {
            // The slide uses the platform's short animation time.
            super(toolbar, getResources().getInteger(android.R.integer.config_shortAnimTime));
            mToolbarView = toolbar;
        }

        @Override
        protected boolean allComplete() {
            // The animation counts as finished only when the shared visibility group says so.
            return mVisibilityController.allComplete();
        }

        @Override
        protected boolean isSecondaryEnabled() {
            return false;
        }

        @Override
        public int getTravelSize() {
            // The toolbar slides by its full current height, so a toolbar not yet laid out travels
            // 0.
            return mToolbarView.getHeight();
        }
    }

    /**
     * The slides of the main screen: the messages of the folder on top, the folder list under them
     * and the account list at the bottom.
     */
    static class MailSlideStackAdapter extends SlideStackAdapter {

        MailSlideStackAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment: 2 gives accounts, 1 gives folders, and any other
            // position, 0 included, gives the message list.
            if (position == POSITION_ACCOUNTS) {
                return new AccountsFragment();
            }
            return position == POSITION_FOLDERS ? new FoldersFragment() : new MailsFragment();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
