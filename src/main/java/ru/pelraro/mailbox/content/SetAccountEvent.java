/*
 * Switches the active mailbox account to a stored profile through the data manager, and handles
 * the case where that switch is refused for authorization. access runs setAccountOrThrow inside an
 * action built with withoutAuthorizedAccessCheck. A denial calls onAuthAccessDenied, which opens
 * the activity's sign-in dialog; the dialog's buttons call back into this event to retry, do
 * nothing, or delete the profile. Deleting the profile registers this event as the logout
 * listener, so both that button and onLogout end at the splash screen.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class SetAccountEvent<T extends BaseMailActivity> extends AuthAccessEvent<T> implements DataManager.LogoutLastAccountListener {
    private static final long serialVersionUID = 2760691669111855038L;

    private MailboxProfile mProfile;

    public SetAccountEvent(T activity, MailboxProfile profile) {
        super(activity);
        mProfile = profile;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        final CommonDataManager dataManager = getDataManager();
        new ActionBuilderImpl<>(getActivity(), dataManager)
                .withoutAuthorizedAccessCheck()
                .doAction(new ActionBuilder.AccessAction() {
                    @Override
                    public void run() throws AccessibilityException {
                        // Works on mProfile as given to the constructor, so the same event can be
                        // retried from onSignInButtonClick with the same profile.
                        dataManager.setAccountOrThrow(mProfile);
                    }
                });
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        getActivity().showSignInDialog(profile);
    }

    public void onSignInButtonClick() {
        getDataManager().setAccount(mProfile);
    }

    public void onCancelButtonClick() {

    }

    /**
     * The splash flow starts right away with a null login, without waiting for deleteProfile to
     * report back; if onLogout fires later, the flow starts again with that profile's login.
     */
    public void onDisconnectButtonClick() {
        getDataManager().deleteProfile(mProfile, this);
        startSplashScreen(null);
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        startSplashScreen(profile.getLogin());
    }

    /**
     * Does nothing when the activity is already gone. Otherwise it launches the splash flow and
     * then finishes the current screen, so the user cannot return to it with back.
     */
    private void startSplashScreen(String login) {
        T activity = getActivity();
        if (activity != null) {
            SplashScreenActivity.startLogoutFlow(activity, login);
            activity.finish();
        }
    }

    public String getLogin() {
        return mProfile.getLogin();
    }
}
