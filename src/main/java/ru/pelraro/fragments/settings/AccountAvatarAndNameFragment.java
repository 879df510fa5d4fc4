/*
 * Shows the accounts from the data manager in a list where the user can replace an account's
 * avatar or edit its first and last name. An avatar change runs as a chain: the source dialog
 * picks a photo action, the chosen photo goes to a crop screen, and the cropped file is uploaded
 * while a cancellable progress dialog is shown. A name edit is written to the AccountManager user
 * data at once and then sent to the server; if the server refuses, the previous values are written
 * back. Work that needs the data manager is wrapped in nested event classes passed to
 * onAccessEvent, and their onComplete methods route results back to this fragment. Analytics
 * events are logged only while the fragment is attached.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AccountListAdapter;
import unnamed.AnalyticsLoggerProvider;
import unnamed.AvatarChangeCommand;
import unnamed.Cancellable;
import unnamed.ChangeNameDialog;
import unnamed.CommandResult;
import unnamed.DetachedContext;
import unnamed.ErrorClassifier;
import unnamed.NetworkUtils;
import unnamed.PackageRequests;
import unnamed.PhotoCallback;
import unnamed.ProfileActionsFragment;
import unnamed.ProgressDialogViewImpl;
import unnamed.ProgressDialogWrapper;
import unnamed.ShareHandlerFactory;
import unnamed.StatusUtils;

@LogConfig(logLevel = Level.D, logTag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends AbstractAccessFragment implements PhotoCallback {

    /**
     * Taken from the context in onCreate; supplies the account list the adapter shows.
     */
    protected CommonDataManager dataManager;
    /**
     * Path handed to onPhotoSelected when a TAKE_PHOTO result arrives; set through onPhotoError
     * and kept across recreation by onSaveInstanceState.
     */
    private String photoFilePath;
    /**
     * The progress dialog currently shown, or null when none is; showProgressDialog and
     * dismissProgressDialog keep at most one alive.
     */
    protected ProgressDialogWrapper progressDialog;

    private AccountManager accountManager;

    /**
     * Created in setupAccountsList; notifyAccountsChanged redraws it after name, avatar or
     * user-data changes.
     */
    private AccountListAdapter accountsAdapter;

    /**
     * Only stores the argument as photoFilePath, the path a later TAKE_PHOTO result is read from;
     * nothing else happens here.
     */
    @Override
    public void onPhotoError(String errorGalleryChoose) {
        this.photoFilePath = errorGalleryChoose;
    }

    /**
     * Account whose avatar is being changed; set when a photo action is chosen, read by
     * uploadAvatar and getDomain, and saved in instance state.
     */
    private MailboxProfile profile;

    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getContext());
        accountManager = AccountManager.get(getActivity().getApplicationContext());
        // Requests fresh user data for the accounts as soon as the fragment is created; the list
        // is redrawn when that event completes.
        refreshUserData();
        if (savedInstanceState != null) {
            // Both keys must match those written in onSaveInstanceState; without this restore, a
            // camera result arriving after recreation would lose its path and the upload would
            // lose its profile.
            profile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
            photoFilePath = savedInstanceState.getString("photo_file_path");
        }
        // Analytics are logged only when the fragment is attached; otherwise a DetachedContext is
        // used and the instanceof check skips the log. The other analytics methods repeat this
        // pattern.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_View", params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name_and_avatar);
        // Back navigation finishes the whole hosting activity, not just this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        ListView accountsListView = (ListView) rootView.findViewById(R.id.accounts_list);
        setupAccountsList(accountsListView,
                ChooseAccountActivity.createFooterView(getActivity(), getString(R.string.change_avatar_label), 0));
        return rootView;
    }

    /**
     * Any error while querying the package manager yields false through returnOnError, so a failed
     * check reads as no camera.
     */
    public static boolean hasCamera(Context context) {
        return PackageRequests.create(context).hasSystemFeature(PackageManager.FEATURE_CAMERA).returnOnError(false).get();
    }

    /**
     * Same check as hasCamera, but for a front-facing camera.
     */
    public static boolean hasFrontCamera(Context context) {
        return PackageRequests.create(context).hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT).returnOnError(false).get();
    }

    /**
     * Offers only the photo actions the device supports, judged by both camera checks. Because
     * this fragment is the target, the choice comes back to onRequestResult as
     * SELECT_AVATAR_SOURCE. commitAllowingStateLoss lets the dialog be added even after state has
     * been saved.
     */
    private void showAvatarSourceDialog(MailboxProfile profile) {
        ProfileActionsFragment actionsFragment = ProfileActionsFragment.newInstance(R.string.mapp_choose_photo, profile,
                ChoosePhotoActions.getActions(hasCamera(getActivity()), hasFrontCamera(getActivity())));
        actionsFragment.setTargetFragment(AccountAvatarAndNameFragment.this, RequestCode.SELECT_AVATAR_SOURCE.id());
        getFragmentManager().beginTransaction()
                .add(actionsFragment, "TAG_SELECT_AVATAR_COURCE")
                .commitAllowingStateLoss();
    }

    @Analytics
    private void onAvatarChanged() {
        dismissProgressDialog();
        notifyAccountsChanged();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("AvatarChanged"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    /**
     * Failure path of an upload: a detail error code, when present, takes priority over the
     * generic failure message.
     */
    private void handleAvatarResult(AvatarChangeCommand avatarChangeCommand) {
        dismissProgressDialog();
        if (avatarChangeCommand.getErrorCode() != null) {
            showAvatarError(avatarChangeCommand.getErrorCode());
        } else {
            showAvatarFailure(avatarChangeCommand);
        }
    }

    /**
     * A null current name is passed as an empty string, so the dialog opens blank. The validator
     * decides which input the dialog accepts, and the entered value returns through
     * onRequestResult under requestCode.
     */
    private void showChangeNameDialog(int title, MailboxProfile profile, String name, RequestCode requestCode, UserDataValidator validator) {
        ChangeNameDialog dialog = ChangeNameDialog.create(title, profile.getLogin(), name == null ? "" : name, validator);
        dialog.setTarget(this, requestCode);
        dialog.show(getFragmentManager(), "tag_change_name_dialog");
    }

    /**
     * Redraws only while attached; results that arrive after detach leave the list untouched.
     */
    private void notifyAccountsChanged() {
        if (isAdded()) {
            accountsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_AVATAR_SOURCE:
                    onPhotoActionChosen((ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action"),
                            (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE"));
                    break;
                // The camera result carries no path; the photo is read from the photoFilePath
                // saved earlier.
                case TAKE_PHOTO:
                    onPhotoSelected(photoFilePath);
                    break;
                case FILE_FROM_GALLERY_BROWSER:
                    handleSelectedFiles((HashSet<String>) data.getSerializableExtra("EXT_FILE_SET"));
                    break;
                case FILE_FROM_ANOTHER_APP:
                    attachFilesFromIntent(data, getActivity(), this);
                    break;
                case CROP_AVATAR:
                    handleCroppedAvatar(data.getStringExtra("extra_file_path"));
                    break;
                case INPUT_FIRST_NAME:
                case INPUT_LAST_NAME:
                    handleNameInput(requestCode, data);
                    break;
            }
        }
    }

    /**
     * Only one photo is used. When several are selected, the first element returned by the HashSet
     * iterator is taken, and HashSet guarantees no order. A null or empty set does nothing.
     */
    private void handleSelectedFiles(HashSet<String> selectedFiles) {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            onPhotoSelected(selectedFiles.iterator().next());
        }
    }

    /**
     * A null or empty path from the crop screen counts as failure and shows a toast instead of
     * uploading.
     */
    private void handleCroppedAvatar(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            uploadAvatar(filePath);
        } else {
            Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without network the edit is dropped with a toast and nothing is stored. Otherwise the new
     * value is written to AccountManager before the server call, so changeFirstName and
     * changeLastName read the other name from that store, and onNameChangeError writes the
     * previous value back if the server refuses. The arg_name extra carries the new value for both
     * the first-name and last-name cases.
     */
    private void handleNameInput(RequestCode code, Intent data) {
        String login = data.getStringExtra("arg_login");
        String firstName = data.getStringExtra("arg_name");
        String prevName = data.getStringExtra("arg_prev_name");
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.changing_name_operation_fail, Toast.LENGTH_SHORT).show();
        } else {
            switch (code) {
                case INPUT_FIRST_NAME:
                    setAccountUserData(login, "account_key_first_name", firstName);
                    changeFirstName(login, firstName, prevName);
                    break;
                case INPUT_LAST_NAME:
                    setAccountUserData(login, "account_key_last_name", firstName);
                    changeLastName(login, firstName, prevName);
                    break;
            }
            notifyAccountsChanged();
        }
    }

    /**
     * A null result from the share chain counts as no attachments. An attachment with a file path
     * goes to onPhotoSelected; otherwise one with a URI goes to onPhotoSelectedWithSize. Entries
     * with neither are skipped, and each usable entry fires its own callback.
     */
    public static void attachFilesFromIntent(Intent data, Context context, PhotoCallback photoCallback) {
        NewMailParameters parameters = ShareHandlerFactory.createChainDispatcher(context).process(data);
        for (MailAttacheEntry entry : parameters == null ? new ArrayList<MailAttacheEntry>() : parameters.getAttachments()) {
            if (!TextUtils.isEmpty(entry.getFilePath())) {
                photoCallback.onPhotoSelected(entry.getFilePath());
            } else if (!TextUtils.isEmpty(entry.getUri())) {
                photoCallback.onPhotoSelectedWithSize(entry.getUri(), entry.getFileSizeInBytes());
            }
        }
    }

    @Override
    public void onPhotoSelected(String filePath) {
        startCropActivity(new FileInputStreamWrapper(filePath));
    }

    @Override
    public void onPhotoSelectedWithSize(String selectedPhoto, long filesize) {
        startCropActivity(new UriInputStreamWrapper(selectedPhoto, filesize));
    }

    /**
     * Cropping goes through an access event so the PIN check in CropAvatarEvent runs before the
     * crop screen opens.
     */
    private void startCropActivity(InputStreamWrapper inputStreamWrapper) {
        onAccessEvent(new CropAvatarEvent(this, inputStreamWrapper));
    }

    /**
     * Requires profile to be set, either by onPhotoActionChosen or by restored state. Without
     * network, only a toast is shown and nothing is sent.
     */
    void uploadAvatar(String avatarUri) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.send_avatar_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            onAccessEvent(new SendAvatarEvent(this, profile.getLogin(), avatarUri));
        }
    }

    /**
     * Avatar clicks open the source dialog. Name clicks open the matching dialog with
     * NameValidator or SurnameValidator. The footer is added before setAdapter, which older
     * ListView versions require.
     */
    private void setupAccountsList(ListView lv, View footer) {
        accountsAdapter = new AccountListAdapter(getActivity(), dataManager.getAccounts());
        accountsAdapter.setActionListener(new AccountListAdapter.AccountActionListener() {
            @Override
            public void onAvatarClick(MailboxProfile profile) {
                showAvatarSourceDialog(profile);
            }

            @Override
            public void onFirstNameClick(MailboxProfile profile, String firstName) {
                showChangeNameDialog(R.string.first_name_title, profile, firstName, RequestCode.INPUT_FIRST_NAME, new NameValidator(getActivity()));
            }

            @Override
            public void onLastNameClick(MailboxProfile profile, String lastName) {
                showChangeNameDialog(R.string.last_name_title, profile, lastName, RequestCode.INPUT_LAST_NAME, new SurnameValidator(getActivity()));
            }
        });
        lv.addFooterView(footer);
        lv.setAdapter(accountsAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_profile", profile);
        outState.putString("photo_file_path", photoFilePath);
    }

    /**
     * The last name is read from AccountManager and sent as both its new and its previous value,
     * so only the first name counts as changed. Example: changing Anna to Ann with Lee stored
     * gives first Ann, previous first Anna, and last and previous last both Lee.
     */
    private void changeFirstName(String login, String newFirstName, String prevName) {
        String lastName = getAccountUserData(login, "account_key_last_name");
        startNameChange(login, newFirstName, prevName, lastName, lastName);
    }

    /**
     * Mirror of changeFirstName: the stored first name is used as both the new and the previous
     * first name.
     */
    private void changeLastName(String login, String lastName, String prevLastName) {
        String firstName = getAccountUserData(login, "account_key_first_name");
        startNameChange(login, firstName, firstName, lastName, prevLastName);
    }

    /**
     * Packs both current and previous values so the result handlers can tell what changed and undo
     * it.
     */
    private void startNameChange(String login, String firstName, String prevFirstName, String lastName, String prevLastName) {
        AccountNameInfo accountNameInfo = new AccountNameInfo();
        accountNameInfo.setLogin(login);
        accountNameInfo.setFirstName(firstName);
        accountNameInfo.setLastName(lastName);
        accountNameInfo.setPrevFirstName(prevFirstName);
        accountNameInfo.setPrevLastName(prevLastName);
        onAccessEvent(new ChangeNameEvent(this, accountNameInfo));
    }

    /**
     * StatusUtils.statusOK chooses between the success and error paths. The info object travels
     * with the event, so both paths know the login and the old values.
     */
    private void handleNameChangeResult(AccountNameInfo accountNameInfo, CommandResult value) {
        if (StatusUtils.statusOK(value.getResult())) {
            onNameChangeSuccess(accountNameInfo);
        } else {
            onNameChangeError(accountNameInfo, value.getResult());
        }
    }

    @Analytics
    private void onNameChangeSuccess(AccountNameInfo accountNameInfo) {
        notifyAccountsChanged();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        NameChangeTracker tracker = new NameChangeTracker();
        params.put("Action", String.valueOf(tracker.describeChange(accountNameInfo)));
        boolean unchanged = tracker.isUnchanged();
        if (!(activity instanceof DetachedContext) && !unchanged) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_Action", params);
        }
    }

    @Analytics
    private void onNameChangeError(AccountNameInfo accountNameInfo, Object status) {
        // restore previous data
        if (accountNameInfo.getFirstName() != null) {
            setAccountUserData(accountNameInfo.getLogin(), "account_key_first_name", accountNameInfo.getPrevFirstName());
        }
        if (accountNameInfo.getLastName() != null) {
            setAccountUserData(accountNameInfo.getLogin(), "account_key_last_name", accountNameInfo.getPrevLastName());
        }
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
        }
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(status));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    private void setAccountUserData(String login, String key, String value) {
        // Accounts are looked up by login under the fixed account type "tormail.pelraro.ru"; the same
        // pair must be used for reading and writing.
        final Account account = new Account(login, "tormail.pelraro.ru");
        accountManager.setUserData(account, key, value);
    }

    /**
     * Returns null when the key was never set; this is the reading side of setAccountUserData for
     * the same login and account type.
     */
    private String getAccountUserData(String login, String key) {
        return accountManager.getUserData(new Account(login, "tormail.pelraro.ru"), key);
    }

    /**
     * Remembers the account chosen in the source dialog; every later step of the avatar chain, up
     * to the upload, uses it.
     */
    private void onPhotoActionChosen(ChoosePhotoActions action, MailboxProfile profile) {
        this.profile = profile;
        onAccessEvent(new TakePhotoEvent(this, action));
    }

    @Keep
    private String getDomain() {
        // no profile is chosen until an avatar source has been picked
        return profile != null ? Authenticator.extractDomain(profile.getLogin()) : null;
    }

    private void refreshUserData() {
        onAccessEvent(new RefreshUserDataEvent(this));
    }

    /**
     * Routes the upload result to the success path when statusOK holds, and to the error handling
     * otherwise.
     */
    private void onAvatarUploadResult(AvatarChangeCommand value) {
        if (value.statusOK()) {
            onAvatarChanged();
        } else {
            handleAvatarResult(value);
        }
    }

    @Analytics
    private void showAvatarError(ChangeAvatarCommand.DetailErrorCode errorCode) {
        int error = errorCode.getResId();
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        params.put("Error", String.valueOf(errorCode.name()));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    @Analytics
    private void showAvatarFailure(AvatarChangeCommand value) {
        if (value.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            Toast.makeText(getActivity(), R.string.avatar_operation_timeout, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
        }

        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Domain", String.valueOf(getDomain()));
        ErrorClassifier classifier = new ErrorClassifier();
        params.put("Error", String.valueOf(classifier.classify(value)));
        boolean ignored = classifier.isIgnored();
        if (!(activity instanceof DetachedContext) && !ignored) {
            AnalyticsLoggerProvider.getInstance(activity).logEvent("Settings_NameAvatar_Error", params);
        }
    }

    /**
     * Does nothing when no dialog is shown. Setting the field to null lets showProgressDialog and
     * updateProgress see that none is active.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any earlier dialog is closed first, so only one is tracked. The dialog's button calls cancel
     * on the handle returned by the upload.
     */
    private void showProgressDialog(CharSequence msg, final Cancellable cancelable) {
        if (progressDialog != null) {
            dismissProgressDialog();
        }
        progressDialog = new ProgressDialogViewImpl(getActivity(), msg.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelable.cancel();
            }
        });
        progressDialog.show();
    }

    /**
     * Ignored when no dialog is shown. Both longs are cast to int; for example, value 51200 of max
     * 204800 becomes setProgress(51200) and setMax(204800).
     */
    private void updateProgress(long max, long value) {
        if (progressDialog != null) {
            progressDialog.setProgress((int) value);
            progressDialog.setMax((int) max);
        }
    }

    /**
     * Refreshes user data for each account whose context supports MailFeature.USER_DATA and skips
     * the others. Completion only redraws the list.
     */
    static class RefreshUserDataEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = -3389445571407097832L;

        protected RefreshUserDataEvent(AccountAvatarAndNameFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            CommonDataManager manager = getDataManagerOrThrow();
            for (MailboxProfile profile : manager.getAccounts()) {
                BaseMailboxContext context = new BaseMailboxContext(profile);
                if (context.isFeatureSupported(MailFeature.USER_DATA)) {
                    manager.refreshUserData(context, this);
                }
            }
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, CommandResult result) {
            fragment.notifyAccountsChanged();
        }
    }

    /**
     * Runs the chosen photo action with this fragment for both takePhoto arguments, then completes
     * at once because no server result follows.
     */
    static class TakePhotoEvent extends PermissionCheckEvent<AccountAvatarAndNameFragment> {

        private ChoosePhotoActions mAction;

        protected TakePhotoEvent(AccountAvatarAndNameFragment fragment, ChoosePhotoActions action) {
            super(fragment);
            this.mAction = action;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            mAction.takePhoto(getFragmentOrThrow(), getFragmentOrThrow());
            onEventComplete();
        }
    }

    /**
     * Carries one name edit: the login, the new first and last names, and the values before the
     * edit, which are used for undo and analytics. It is Serializable so it can travel inside the
     * event.
     */
    static class AccountNameInfo implements Serializable {

        private static final long serialVersionUID = 4395207482865150840L;
        private String mLogin;
        private String mFirstName;
        private String mLastName;
        private String mPrevFirstName;
        private String mPrevLastName;

        private AccountNameInfo() {
        }

        public void setLogin(String login) {
            mLogin = login;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getPrevFirstName() {
            return mPrevFirstName;
        }

        public void setPrevFirstName(String prevName) {
            this.mPrevFirstName = prevName;
        }

        public String getPrevLastName() {
            return mPrevLastName;
        }

        public void setPrevLastName(String prevName) {
            this.mPrevLastName = prevName;
        }
    }

    /**
     * Sends both names for the login to the data manager, then passes the result, with the same
     * info object, to handleNameChangeResult.
     */
    static class ChangeNameEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = 158913435985876474L;
        private final AccountNameInfo mAccountInfo;

        protected ChangeNameEvent(AccountAvatarAndNameFragment fragment, AccountNameInfo accountInfo) {
            super(fragment);
            this.mAccountInfo = accountInfo;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().changeName(mAccountInfo.getLogin(), callBackHolder, mAccountInfo.getFirstName(), mAccountInfo.getLastName(), this);
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, CommandResult result) {
            fragment.handleNameChangeResult(mAccountInfo, result);
        }
    }

    /**
     * Calls checkPinAccess before anything else, so the crop screen opens only when that call
     * returns normally. onEventComplete follows at once; the cropped file comes back later through
     * onRequestResult as CROP_AVATAR.
     */
    static class CropAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = 726511433465721411L;
        InputStreamWrapper streamWrapper;

        protected CropAvatarEvent(AccountAvatarAndNameFragment fragment, InputStreamWrapper streamWrapper) {
            super(fragment);
            this.streamWrapper = streamWrapper;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().checkPinAccess();
            openCropActivity(streamWrapper, getFragmentOrThrow());
            onEventComplete();
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, CommandResult result) {
            // Nothing to do here.
        }

        /**
         * The stream wrapper travels as an intent extra. The crop screen's output path is read
         * back under extra_file_path.
         */
        private void openCropActivity(InputStreamWrapper inputStreamWrapper, AccountAvatarAndNameFragment fragment) {
            Intent i = new Intent(fragment.getActivity(), CropAvatarActivity.class);
            i.putExtra("extra_input_stream_wrapper", inputStreamWrapper);
            fragment.startActivityForRequest(i, RequestCode.CROP_AVATAR);
        }
    }

    /**
     * Starts the upload and shows a progress dialog whose button cancels it through the returned
     * Cancellable. The result is cast to AvatarChangeCommand for onAvatarUploadResult.
     */
    static class SendAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

        private static final long serialVersionUID = 4584502788038919899L;
        private final AvatarProgressHandler mProgressHandler;
        private final String mLogin;
        private final String mFilePath;

        protected SendAvatarEvent(AccountAvatarAndNameFragment fragment, String login, String filePath) {
            super(fragment);
            mProgressHandler = new AvatarProgressHandler(fragment);
            mLogin = login;
            mFilePath = filePath;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException  {
            Cancellable avatarOperator = getDataManagerOrThrow().startSendingAvatarImage(
                    mLogin, callBackHolder, mFilePath, mProgressHandler, this);
            AccountAvatarAndNameFragment fragment = getFragmentOrThrow();
            fragment.showProgressDialog(fragment.getResources().getText(R.string.mailbox_sending_avatar), avatarOperator);
        }

        @Override
        public void onComplete(AccountAvatarAndNameFragment fragment, CommandResult result) {
            fragment.onAvatarUploadResult((AvatarChangeCommand) result);
        }

        /**
         * Attach and detach are forwarded so the progress handler points at the same fragment as
         * the event.
         */
        @Override
        public void onAttach(AccountAvatarAndNameFragment newFragment) {
            super.onAttach(newFragment);
            mProgressHandler.onAttach(newFragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mProgressHandler.onDetach();
        }
    }

    /**
     * Passes each progress snapshot's max and value to the target fragment's updateProgress.
     */
    public static class AvatarProgressHandler extends
            ProgressDetachable<AccountAvatarAndNameFragment, ChangeAvatarCommand.Progress> {

        private static final long serialVersionUID = -5891099423199282629L;

        public AvatarProgressHandler(AccountAvatarAndNameFragment parent) {
            super(parent);
        }

        @Override
        public void onProgressUpdate(ChangeAvatarCommand.Progress snapshot) {
            getProgressTarget().updateProgress(snapshot.getMax(), snapshot.getValue());
        }
    }

    /**
     * Reports which name changed. The first name is checked first, so a first-name change is
     * reported even if the last name also differs. unchanged is reset on each call and must be
     * read right after describeChange.
     */
    static class NameChangeTracker {
        private boolean unchanged;

        public String describeChange(AccountNameInfo accountNameInfo) {
            unchanged = false;
            String actionName;
            if (accountNameInfo.getFirstName() != null && !accountNameInfo.getFirstName().equals(accountNameInfo.getPrevFirstName())) {
                actionName = "FirstNameChanged";
            } else if (accountNameInfo.getLastName() != null && !accountNameInfo.getLastName().equals(accountNameInfo.getPrevLastName())) {
                actionName = "LastNameChanged";
            } else {
                unchanged = true;
                actionName = "";
            }
            return actionName;
        }

        public boolean isUnchanged() {
            return unchanged;
        }
    }

}
