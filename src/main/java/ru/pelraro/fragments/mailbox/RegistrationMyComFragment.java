/*
 * Drives the account-details step of a phone-based registration and the optional avatar that goes
 * with it. The Next action sends the account data and a phone token from the host activity's
 * intent in an asynchronous registration command, and on success hands the generated password to
 * the host activity. The avatar path runs from a source picker through a photo source and a crop
 * screen to a resize that stores compressedPath. After registration completes, that path is
 * uploaded through the shared data manager, and the host activity is finished whether the upload
 * is skipped, cancelled or successful; a failed upload switches the form into a retry state
 * instead. Analytics events are logged only while the fragment is attached.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.tracker.MyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.AccountManagerWrapper;
import unnamed.RegistrationResponse;
import unnamed.LoadBitmapCommand;
import unnamed.ProfileActionsFragment;
import unnamed.PhotoCallback;
import unnamed.AsyncTaskCommand;
import unnamed.Cancellable;
import unnamed.CommandResult;
import unnamed.CommandCompleteCallback;
import unnamed.BaseMailboxCommand;
import unnamed.ImageBackgroundLoader;
import unnamed.ProgressDialogWrapper;
import unnamed.BitmapViewCallback;
import unnamed.NetworkUtils;

@LogConfig(logTag = "RegistrationMyComFragment", logLevel = Level.V)
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements PhotoCallback {

    private ImageView avatarView;
    private ProgressDialogWrapper progressDialog;
    /**
     * Path to hand to onPhotoSelected when the TAKE_PHOTO result arrives; saved and restored
     * across recreation along with compressedPath and avatarAdded.
     */
    private String selectedPath;
    /**
     * Path of the cropped avatar once it has been resized for display; null or empty means no
     * avatar, which makes completeRegistration finish without uploading.
     */
    private String compressedPath;
    /**
     * Pixel size used both as the resize target for the avatar bitmap and as the width and height
     * when reloading it after a state restore.
     */
    private int avatarSize;
    /**
     * Set by completeRegistration before any upload starts, so a restored fragment with this flag
     * comes back in the avatar error and retry state.
     */
    private boolean avatarAdded = false;
    /**
     * Created anew on every upload and told about the fragment's detach so that progress updates
     * stop reaching it.
     */
    protected ProgressHandler progressHandler;
    /**
     * Host activity set on attach and cleared on detach; the avatar callback tests it for null to
     * tell whether the fragment is still attached.
     */
    private RegistrationPhoneActivity registrationActivity;
    /**
     * Photo source picked in the chooser dialog; kept so that launchPhotoSource can run again once
     * the storage permission has been granted.
     */
    private ChoosePhotoActions choosePhotoActions;
    /**
     * The keyboard action on the email field triggers the same path as the Next button; IME_NULL
     * covers the Enter key of a hardware keyboard, and returning true consumes the event.
     */
    private TextView.OnEditorActionListener emailEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE) {
                onNextButtonClicked();
                handled = true;
            }
            return handled;
        }
    };
    /**
     * Installed on the Next button by showAvatarErrorState, so a retry uploads the same compressed
     * file again instead of registering again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadAvatar(compressedPath);
        }
    };
    private View.OnClickListener addAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChoosePhotoDialog();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes this fragment usable only inside RegistrationPhoneActivity; any other
        // host throws ClassCastException on attach.
        registrationActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The handler exists only after an upload has started, hence the null check.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        registrationActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        // Restores the avatar state saved by onSaveInstanceState; on a first creation all three
        // keep their defaults.
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString("selected_path");
            compressedPath = savedInstanceState.getString("compressed_path");
            avatarAdded = savedInstanceState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.add_account_avatar).setOnClickListener(addAvatarClickListener);
        avatarView = (ImageView) view.findViewById(R.id.account_avatar);
        ((EditText) view.findViewById(R.id.email)).setOnEditorActionListener(emailEditorListener);
        ImageBackgroundLoader.create(getContext(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Once completeRegistration has run, the restored screen reloads the compressed avatar if
        // one exists and always shows the retry state, since the upload outcome was lost with the
        // old instance.
        if (avatarAdded) {
            if (compressedPath != null) {
                MailApplication application = (MailApplication) getActivity().getApplicationContext();
                application.getImageLoader().loadImage(compressedPath, new BitmapViewCallback(avatarView), avatarSize, avatarSize, getActivity());
                updateEditAvatarButton();
            }
            showAvatarErrorState();
        }
    }

    @Override
    public void setEmailSuggestions(List<String> emails) {
        List<String> transformedEmails = new ArrayList<String>();
        // Strips the main domain so suggestions read as local parts; for example "name@" plus the
        // main domain becomes "name", while addresses on other domains pass through unchanged.
        for (String email : emails) {
            transformedEmails.add(email.replace("@" + getString(R.string.main_domain), ""));
        }
        super.setEmailSuggestions(transformedEmails);
    }

    @Override
    public String getDomain() {
        return getString(R.string.main_domain);
    }

    private void showPreparingDialog() {
        progressDialog = ProgressDialogWrapper.createAndShow(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar flow simply stops at that step.
        if (resultCode == Activity.RESULT_OK) {
                if (requestCode == RequestCode.TAKE_PHOTO.id()) {
                // The camera result carries no path of its own; the path recorded earlier in
                // selectedPath is used.
                onPhotoSelected(selectedPath);
            }else if (requestCode == RequestCode.FILE_FROM_ANOTHER_APP.id()) {
                AccountAvatarAndNameFragment.attachFilesFromIntent(data, getActivity(), this);
            } else if (requestCode == RequestCode.FILE_FROM_GALLERY_BROWSER.id()) {
                // Only one element of the set is used; HashSet order is unspecified, so with
                // several files the one chosen is arbitrary.
                HashSet<String> filePaths = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                if (filePaths != null && filePaths.size() > 0) {
                    String selectedPath = filePaths.iterator().next();
                    onPhotoSelected(selectedPath);
                }
            } else if (requestCode == RequestCode.SELECT_AVATAR_SOURCE.id()) {
                // The chooser returns a serialized action that is kept in the field before
                // launching, so a permission request can relaunch it later.
                choosePhotoActions = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                launchPhotoSource();
            } else if (requestCode == RequestCode.CROP_AVATAR.id()) {
                // Cropping leads into resizing, and that resize is the step that finally sets
                // compressedPath.
                String croppedPath = data.getStringExtra("extra_file_path");
                compressAvatar(croppedPath);
            }
        }
    }

    /**
     * Starts the chosen source with this fragment as the photo callback; if it throws
     * PermissionException, storage write access is requested and onRequestPermissionsResult calls
     * this method again when it is granted.
     */
    private void launchPhotoSource() {
        try {
            if(choosePhotoActions != null) {
                choosePhotoActions.takePhoto(this, this);
            }
        } catch (PermissionAccess.PermissionException e) {
            List<Permission> permissions = new ArrayList<Permission>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(Permission.permissionsToNames(getActivity(), permissions),
                    RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays and launches nothing. This fragment only
        // ever requests that single permission, so any other result is treated as a programming
        // error and throws.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        // A denial leaves the flow stopped with no message; only a grant relaunches the stored
        // photo source.
        if(permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoSource();
            }
        } else {
            throw new IllegalStateException("Expected: Permission.WRITE_EXTERNAL_STORAGE, but was: " + TextUtils.join(",",permissions));
        }
    }

    @Override
    public void processNextButtonClicked() {
        // Progress is stopped on every failure branch, but on success it is left running for
        // onPhoneRegistered and the host activity to finish.
        startProgress();
        final RegistrationByPhoneCmd cmd = new RegistrationByPhoneCmd(getActivity(), getAccountData(), getPhoneToken());
        new AsyncTaskCommand(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // A detached fragment skips the whole result, including stopping progress, because
                // showing errors or reaching the host activity needs an attached fragment.
                if (isAdded()) {
                    CommandStatus status = (CommandStatus) cmd.getResult();
                    // Only CommandStatus.OK counts as success; ERROR with a non-empty list shows
                    // those errors, and ERROR with no or an empty list, or any other status, shows
                    // the generic error.
                    if (status instanceof CommandStatus.OK) {
                        onPhoneRegistered(cmd);
                    } else {
                        stopProgress();
                        if (status instanceof CommandStatus.ERROR) {
                            final List errors = (List) status.getData();
                            if (errors != null && !errors.isEmpty()) {
                                showResErrors(errors);
                            } else {
                                showUnknownError();
                            }
                        } else {
                            showUnknownError();
                        }
                    }
                }
            }
        }.execute();
    }

    @Analytics
    private void onPhoneRegistered(RegistrationByPhoneCmd cmd) {
        // The OK status data is expected to be the credentials; the server-generated password is
        // stored in the account data before the host activity is told about the new account with
        // the SMS authenticator type.
        CommandStatus result = (CommandStatus) cmd.getResult();
        RegistrationResponse.Credentials status = (RegistrationResponse.Credentials) result.getData();
        AccountData accountData = getAccountData();
        accountData.setPassword(status.getPassword());
        registrationActivity.onAccountRegistered(status.getPassword(), accountData, Authenticator.Type.SMS.toString());
        ContextWrapper context;
        // The same attached-or-detached choice appears in each analytics method; when detached a
        // DetachedContext is used and the event is dropped.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Result", "Success");
        // events are only sent while attached to an activity
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(context).logEvent("RegistrationMycom_Result", params);
        }
    }

    @Override
    public CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        final CheckEmailCmd.Params params =
                new CheckEmailCmd.Params(getAccountData(), getPhoneToken());
        return new CheckEmailCmd<CheckEmailCmd.Params>(getActivity(), params);
    }

    @Override
    @Analytics
    public void processError(ErrorValue errorValue) {
        super.processError(errorValue);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", String.valueOf(errorValue));
        // Events sent to the analytics logger are skipped when the fragment has no activity.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(context).logEvent("RegistrationMycom_Error", params);
        }
    }

    @Override
    public GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        final GetAltEmailByNameCmd.Params params =
                new GetAltEmailByNameCmd.Params(getAccountData(), getPhoneToken());
        return new GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params>(getActivity(), params);
    }

    @Analytics
    private void showUnknownError() {
        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", "Unknown");
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(context).logEvent("RegistrationMycom_Error", params);
        }
    }

    @Override
    public void onPhotoSelected(String path) {
        startAvatarCrop(new FileInputStreamWrapper(path));
    }

    @Override
    public void onPhotoSelectedWithSize(String path, long size) {
        startAvatarCrop(new UriInputStreamWrapper(path, size));
    }

    /**
     * The wrapper is passed as an intent extra, so the crop screen reads the image itself and
     * returns the cropped file path under CROP_AVATAR.
     */
    private void startAvatarCrop(InputStreamWrapper streamWrapper) {
        Intent cropAvatar = new Intent(getActivity(), CropAvatarActivity.class);
        cropAvatar.putExtra("extra_input_stream_wrapper", streamWrapper);
        startActivityForResult(cropAvatar, RequestCode.CROP_AVATAR.id());
    }

    private void compressAvatar(final String path) {
        // When detached no dialog is shown and the crop result is dropped, leaving any earlier
        // compressedPath in place.
        if (isAdded()) {
            showPreparingDialog();
            Context applicationContext = getActivity().getApplicationContext();
            // The application context keeps the background load from holding the activity; the
            // bitmap is resized to avatarSize.
            final LoadBitmapCommand bitmapCommand = new LoadBitmapCommand(applicationContext, new LoadBitmapCommand.BitmapParams(avatarSize, path));
            new AsyncTaskCommand(bitmapCommand) {
                @Override
                protected void onAsyncCommandCompleted() {
                    // Skipped when the fragment or its views are gone by the time loading
                    // finishes. The bitmap result is expected to be non-null.
                    if (isAdded() && getView() != null) {
                        progressDialog.dismiss();
                        // compressedPath is assigned only after the bitmap has loaded, so a load
                        // that finishes after the view is gone leaves the previous avatar state
                        // unchanged.
                        compressedPath = path;
                        avatarView.setImageBitmap(((LoadBitmapCommand.BitmapResult) bitmapCommand.getResult()).getBitmap());
                        updateEditAvatarButton();
                    }
                }
            }.execute();
        }
    }

    private void updateEditAvatarButton() {
        // Requires an existing view; both callers run while the view is present.
        Button editAvatarButton = (Button) getView().findViewById(R.id.account_avatar_text_button);
        editAvatarButton.setText(R.string.edit_avatar);
    }

    @Analytics
    private void showChoosePhotoDialog() {
        // Camera entries are offered according to whether the device has a camera and a front
        // camera; the picked action comes back through onActivityResult as SELECT_AVATAR_SOURCE.
        ProfileActionsFragment fragment = ProfileActionsFragment.newInstance(R.string.mapp_choose_photo, null,
                ChoosePhotoActions.getActions(AccountAvatarAndNameFragment.hasCamera(getActivity()), AccountAvatarAndNameFragment.hasFrontCamera(getActivity())));
        fragment.attachTarget(this, RequestCode.SELECT_AVATAR_SOURCE);
        getFragmentManager().beginTransaction()
                .add(fragment, "TAG_SELECT_AVATAR_SOURCE")
                .commitAllowingStateLoss();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", "AddAvatar");
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(context).logEvent("RegistrationMycom_Action", params);
        }
    }

    @Override
    public void onPhotoError(String message) {
        this.selectedPath = message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", avatarAdded);
    }

    @Override
    public void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        intent.putExtra("avatar_path", compressedPath);
    }

    public void completeRegistration() {
        // Marked before the outcome is known, which is what makes a restored fragment show the
        // retry state.
        avatarAdded = true;
        MyTracker.trackRegistrationEvent();
        // The phone comes from the host activity's intent extras and is stored as user data on an
        // account keyed by the registered email.
        String phone = getActivity().getIntent().getExtras().getString("sms_phone");
        Account account = new Account(getAccountData().getEmail(), "tormail.pelraro.ru");
        AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(getActivity().getApplicationContext());
        am.setUserData(account, "phone_number", phone);
        // A missing cached token means the upload cannot be authorised, so the avatar is dropped
        // with a toast instead of trying.
        String accountToken = am.peekAuthToken(account, "ru.pelraro");
        // Branch order: no avatar finishes at once; no token or no network shows a toast and
        // finishes; only with both does the upload start, and the finish then waits for its
        // callback or a cancel.
        if (TextUtils.isEmpty(compressedPath)) {
            registrationActivity.finishWithAccountResult();
        } else if (TextUtils.isEmpty(accountToken)) {
            Toast.makeText(registrationActivity, R.string.registration_error_avatar, Toast.LENGTH_SHORT).show();
            registrationActivity.finishWithAccountResult();
        } else if (NetworkUtils.isNetworkAvailable(registrationActivity)) {
            uploadAvatar(compressedPath);
        } else {
            Toast.makeText(registrationActivity, R.string.registration_error_avatar_no_connection, Toast.LENGTH_SHORT).show();
            registrationActivity.finishWithAccountResult();
        }
    }

    /**
     * The cancel button both cancels the running upload and finishes the activity, so cancelling
     * never leaves the user on this screen.
     */
    private void showSendingAvatarProgress(final Cancellable cancellable) {
        registrationActivity.showProgress(getString(R.string.registration_title), getString(R.string.mailbox_sending_avatar), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancellable.cancel();
                registrationActivity.finishWithAccountResult();
            }
        });
    }


    /**
     * Locks the name and email fields, restyles the error block and repurposes Next as Retry, so
     * the only remaining action is to upload the same avatar again.
     */
    private void showAvatarErrorState() {
        View view = getView();
        view.findViewById(R.id.username).setEnabled(false);
        view.findViewById(R.id.last_name).setEnabled(false);
        view.findViewById(R.id.email).setEnabled(false);
        view.findViewById(R.id.email_layout).setEnabled(false);
        View registrationError = view.findViewById(R.id.reg_erros);
        registrationError.setEnabled(false);
        registrationError.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);
        Button next = (Button) view.findViewById(R.id.next);
        next.setOnClickListener(retryClickListener);
        next.setText(R.string.retry);
        // The containers are cleared before the hint is added so only the avatar hint is shown.
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    public void hideErrorContainer() {
        super.hideErrorContainer();
        // The divider above the error area is visible exactly when errors are hidden, and
        // showErrors hides it again.
        getView().findViewById(R.id.up_divider1).setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrors() {
        super.showErrors();
        getView().findViewById(R.id.up_divider1).setVisibility(View.GONE);
    }

    private void uploadAvatar(String avatarPath) {
        // The mailbox context is built for the account registered under the email just used, so
        // this runs only after the account has been added.
        CommonDataManager mgr = CommonDataManager.from(getActivity());
        final BaseMailboxContext context = new BaseMailboxContext(mgr.getAccount(getAccountData().getEmail()));
        // The weakly held listener and the new handler keep the running upload from calling into a
        // detached fragment.
        progressHandler = new ProgressHandler(this);
        Cancellable command = mgr.addAvatar(context, avatarPath, progressHandler,
                new AvatarCommandListener(this));
        showSendingAvatarProgress(command);
    }

    @Override
    public void startProgress() {
        // Progress is shown through the host activity and dismissed by stopProgress or the avatar
        // callback.
        registrationActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    public void stopProgress() {
        registrationActivity.dismissProgress();
    }

    private String getPhoneToken() {
        // Token supplied by the earlier phone step through the host intent; it is sent with the
        // registration and with the email and alternative-name checks.
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    public boolean isAvatarAdded() {
        return avatarAdded;
    }


    /**
     * Holds the fragment weakly so a pending upload does not keep it alive; results that arrive
     * after collection or detach are ignored.
     */
    static class AvatarCommandListener implements CommandCompleteCallback {
        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public AvatarCommandListener(RegistrationMyComFragment fragment) {
            fragmentRef = new WeakReference<RegistrationMyComFragment>(fragment);
        }

        @Override
        public void onCommandComplete(CommandResult result) {
            RegistrationMyComFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.registrationActivity != null) {
                BaseMailboxCommand avatarCmd = (BaseMailboxCommand) result;
                fragment.registrationActivity.dismissProgress();
                // A successful upload finishes the activity with the account, and a failed one
                // keeps the user here in the retry state.
                if (avatarCmd.statusOK()) {
                    fragment.registrationActivity.finishWithAccountResult();
                } else {
                    fragment.showAvatarErrorState();
                }
            }
        }
    }

    /**
     * Passes upload progress on to the host activity, which this code requires to be a
     * BaseRegistrationConfirmActivity; the value's progress and maximum are forwarded unchanged.
     */
    public static class ProgressHandler extends ProgressDetachable<RegistrationMyComFragment, ChangeAvatarCommand.Progress> {

        private static final long serialVersionUID = 5978458733746673937L;

        public ProgressHandler(RegistrationMyComFragment fragment) {
            super(fragment);
        }

        @Override
        public void onProgressUpdate(ChangeAvatarCommand.Progress value) {
            ((BaseRegistrationConfirmActivity) getProgressTarget().getActivity()).updateProgress(value.getProgress(), value.getMax());
        }
    }
}
