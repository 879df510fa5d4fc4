/*
 * Keeps one CompositeAccessProcessor per screen, restored from the saved state, and a
 * SimpleAccessor over it and the app's CommonDataManager, which fragments use to run access
 * events. Each denial callback forwards to the processor. The processor reaches back to this
 * activity as its host for sign-in, PIN, permission and folder prompts; the host is set in
 * onCreate and onResume and cleared in onDestroy. onResume rechecks access, by default the PIN,
 * and results from the PIN screen and the permission request are routed back to the processor.
 * sendAccessEvent runs an account event with the event itself as processor, and showSignInDialog
 * answers it.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccessEvent;
import ru.pelraro.mailbox.content.CompositeAccessProcessor;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AccessorFragment;
import unnamed.AccountManagerWrapper;
import unnamed.ActivityLifecycleTracker;
import unnamed.CompatDialog;
import unnamed.FolderLoginListener;
import unnamed.PinStorage;
import unnamed.ResultReceiverDialog;

/**
 * Base of the mail screens: hosts the access processors that resolve denied access (sign-in, PIN,
 * permissions, folder passwords) and hands the fragments the accessor they run their events
 * through.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseMailActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements CompositeAccessProcessor.HostComposition,
        AccessibilityErrorDelegate, ResultReceiverDialog.ResultListener, FolderLoginListener,
        ActivityLifecycleTracker.LifecycleAware {

    /**
     * Bundle key under which the processor is saved and restored.
     */
    private static final String EXTRA_ACCESS_PROCESSOR = "extra_access_processor";

    /**
     * Survives recreation through the saved instance state; the accessor and restored fragments
     * work with this one instance.
     */
    private CompositeAccessProcessor mAccessProcessor;
    private SimpleAccessor mAccessor;
    /**
     * Set in onResume and cleared in onPause; the processor reads it through isActivityResumed.
     */
    private boolean mActivityResumed;
    /**
     * The last event sent through sendAccessEvent; showSignInDialog shows a dialog only when it is
     * a SetAccountEvent.
     */
    private AuthAccessEvent<?> mAuthEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super.onCreate, so fragments recreated during it work with the
            // processor that holds the saved state.
            mAccessProcessor = (CompositeAccessProcessor) savedInstanceState.getSerializable(EXTRA_ACCESS_PROCESSOR);
        }
        if (mAccessProcessor == null) {
            mAccessProcessor = new CompositeAccessProcessor();
        }
        // Built from the current processor, so after recreation it wraps the restored one rather
        // than a fresh one.
        mAccessor = new SimpleAccessor(mAccessProcessor, getDataManager());
        // Screens run their first access events in onCreate; a denial there needs the host.
        mAccessProcessor.setHost(this);
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, on the already created activity.
        applyOrientationLock();
    }

    /**
     * After recreation the restored fragments hand their pending access events back to the
     * processors, which kept only their state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only when state was restored; the null check covers a fragment manager that returns
        // no fragment list.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AccessStateVisitorAcceptor) {
                    ((AccessStateVisitorAcceptor) fragment).acceptVisitor(mAccessProcessor);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved whole; onCreate reads it back with a cast to CompositeAccessProcessor.
        outState.putSerializable(EXTRA_ACCESS_PROCESSOR, mAccessProcessor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityResumed = true;
        // The host is set again before onActivityResumed, so the processor can reach this activity
        // while handling the resume.
        mAccessProcessor.setHost(this);
        mAccessProcessor.onActivityResumed();
        // Every resume runs checkAccess through the accessor, so each return to the screen repeats
        // the PIN check, and a thrown AccessibilityException reaches the processor as a denial.
        mAccessor.access(new CheckActivityAccessAction());
    }

    @Override
    protected void onPause() {
        // Cleared before notifying, so the processor already sees the screen as not resumed.
        mActivityResumed = false;
        mAccessProcessor.notifyHostStateChanged();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the processor holds no reference to the destroyed activity.
        mAccessProcessor.setHost(null);
        super.onDestroy();
    }

    /**
     * Checked each time the screen comes to the front; a denial goes to the matching processor.
     */
    protected void checkAccess() throws AccessibilityException {
        // Subclasses may override this to add checks; calling super keeps the PIN check.
        checkPinAccess();
    }

    protected void checkPinAccess() throws AccessibilityException {
        // A new PinAccess on the application context for every check.
        new PinAccess(getApplicationContext()).checkAccess();
    }

    /**
     * Runs an event of this screen; the event itself handles the access it is denied.
     */
    public void sendAccessEvent(AuthAccessEvent<?> event) {
        // Stored before the event runs, because showSignInDialog may be asked for while the access
        // is in progress and looks the event up here.
        mAuthEvent = event;
        // The event takes the place that mAccessProcessor has in mAccessor, so its denials do not
        // go to this screen's processor.
        new SimpleAccessor(event, getDataManager()).access(event, event);
    }

    /**
     * Asks the user to sign in to the account again; the answer goes to the account event that
     * was denied.
     */
    public void showSignInDialog(MailboxProfile profile) {
        if (!(mAuthEvent instanceof SetAccountEvent)) {
            // With no stored event, or one of another kind, nothing is shown.
            return;
        }
        // Captured as final, so the buttons answer the event that was current when the dialog
        // opened, even if sendAccessEvent runs again later.
        final SetAccountEvent<?> event = (SetAccountEvent<?>) mAuthEvent;
        // Not cancelable, so back or a touch outside cannot dismiss it; it closes only through one
        // of the three buttons, each of which answers the event.
        new CompatDialog.Builder(this)
                .setTitle(getString(R.string.update_credentials_dialog_title, profile.getLogin()))
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        event.onSignInButtonClick();
                    }
                })
                .setNeutralButton(R.string.update_credentials_dialog_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        event.onDisconnectButtonClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        event.onCancelButtonClick();
                    }
                })
                .setCancelable(false)
                .createAndShow();
    }

    public SimpleAccessor getAccessor() {
        return mAccessor;
    }

    public void clearAccessEvents() {
        mAccessProcessor.clear();
    }

    public boolean hasPendingFolderAccess() {
        return mAccessProcessor.hasPendingFolderAccessEvents();
    }

    public void applyOrientationLock() {
        applyRequestedOrientation();
    }

    public int getScreenOrientation() {
        return BaseSettingsActivity.getScreenOrientation(this);
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public boolean isLaunchFromPush() {
        // False when the extra is absent.
        return getIntent().getBooleanExtra("from_push", false);
    }

    @Override
    public void onLifecycleResumed() {
        // Tells the processor that the host's state changed, the same call onPause makes.
        mAccessProcessor.notifyHostStateChanged();
    }

    @Override
    public void onLifecycleStopped() {
    }

    public void addFragmentToContainer(int containerId, Fragment fragment) {
        // commitAllowingStateLoss applies the transaction even after the state was saved; such a
        // change is lost if the activity is then recreated.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public void addFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }

    @Override
    public void addFragment(Fragment fragment, String tag) {
        // Adds a fragment without a container under a tag that findFragmentByTag can look up
        // later.
        getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void requestAccessPermissions(List<Permission> permissions, RequestCode requestCode) {
        // Permissions are turned into platform permission names; the answer arrives in
        // onRequestPermissionsResult under the request code's id.
        ActivityCompat.requestPermissions(this, Permission.permissionsToNames(this, permissions), requestCode.id());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request this class makes for the processor is handled; other request codes are
        // ignored here.
        if (RequestCode.from(requestCode) == RequestCode.GET_PERMISSIONS_FOR_ACTIVITY) {
            // An empty result counts as denied; otherwise every entry must be granted. Example:
            // {GRANTED, DENIED} gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            mAccessProcessor.onPermissionGrantedResult(granted);
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.VALIDATE_PIN) {
            // Only the PIN screen's result goes to the processor; a subclass that overrides this
            // drops that routing unless it calls super.
            mAccessProcessor.onPinActivityResult(resultCode);
        }
    }

    @Override
    public void onResult(RequestCode requestCode, int resultCode, Intent data) {
        // Results delivered through a ResultReceiverDialog take the same route as activity
        // results.
        onRequestResult(requestCode, resultCode, data);
    }

    // Access denials of the events run on this screen go to the processor of their kind

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        mAccessProcessor.onPinAccessDenied(callBack);
    }

    @Override
    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        mAccessProcessor.onPermissionDenied(callBack, permissions);
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
        mAccessProcessor.onDataManagerNotReady(callBack, dataManager);
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        mAccessProcessor.onAuthAccessDenied(callBack, profile);
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        mAccessProcessor.onFolderAccessDenied(callBack, folder);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack callBack) {
        mAccessProcessor.onActivityNotResumed(callBack);
    }

    @Override
    public void onAccessibilityException(AccessCallBack callBack) {
        mAccessProcessor.onAccessibilityException(callBack);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        mAccessProcessor.onCannotResolveFolder(callBack, folderId);
    }

    @Override
    public void onFolderLoginCompleted() {
        mAccessProcessor.onFolderLoginCompleted();
    }

    @Override
    public void onFolderLoginDenied() {
        mAccessProcessor.onFolderLoginDenied();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        mAccessProcessor.onFolderLoginCancelled(folder);
    }

    public Context getContext() {
        return this;
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getApplicationContext());
    }

    @Override
    public BaseMailActivity getActivity() {
        return this;
    }

    @Override
    public boolean isActivityResumed() {
        // Reflects only onResume and onPause, not the lifecycle tracker.
        return mActivityResumed;
    }

    @Override
    public boolean isActivityOnTop() {
        // Asks the application's lifecycle handler; this cast requires the application object to
        // be a MailApplication.
        return ((MailApplication) getApplicationContext()).getLifecycleHandler().isTrackedActivity(this);
    }

    @Override
    public AccountManagerWrapper getAccountManager() {
        return ((MailApplication) getApplicationContext()).getAccountManagerWrapper();
    }

    @Override
    public PinStorage getPinStorage() {
        return getDataManager().getPinStorage();
    }

    @Override
    public void startPinActivity() {
        // The result returns as VALIDATE_PIN and reaches the processor through onRequestResult.
        startActivityForRequest(new Intent(this, PinValidateActivity.class), RequestCode.VALIDATE_PIN);
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        requestAccessPermissions(permissions, RequestCode.GET_PERMISSIONS_FOR_ACTIVITY);
    }

    /**
     * Closes every screen of the task.
     */
    @Override
    public void clearTask() {
        // Finishes this activity and the activities below it in the current task that share its
        // affinity.
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Closes the task and opens the app again from its start screen.
     */
    @Override
    public void resetToStartScreen() {
        // NEW_TASK together with CLEAR_TASK clears the whole task before ClearTaskActivity starts;
        // finish also ends this activity directly.
        startActivity(new Intent(this, ClearTaskActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private class CheckActivityAccessAction implements AccessibilityAction {
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Runs the overridable checkAccess inside the accessor, so an AccessibilityException
            // from it is handled like any other denial.
            checkAccess();
        }
    }

    /**
     * Makes the account named by the intent extra {@code account} the current one.
     */
    public static class ChangeAccountAccessEvent extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = -2713305632472870315L;

        public ChangeAccountAccessEvent(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            AccessorFragment fragment = getFragmentOrThrow();
            // The login is read from the hosting activity's intent extra each time the event runs.
            String login = fragment.getActivity().getIntent().getStringExtra("account");
            DataManager dataManager = getDataManagerOrThrow();
            MailboxProfile current = dataManager.getMailboxContext().getProfile();
            // Switches only for a non-empty login that differs from the current profile, or when
            // no profile is current. An unknown login is ignored. Example: current "a" and extra
            // "b" for a known account switches to b; extra "a" changes nothing.
            if (!TextUtils.isEmpty(login) && (current == null || !login.equals(current.getLogin()))) {
                MailboxProfile profile = dataManager.getAccount(login);
                if (profile != null) {
                    dataManager.setAccount(profile);
                }
            }
            // Reached on every path that does not throw, whether or not the account changed.
            onEventComplete();
        }
    }
}
