/*
 * Runs the registration form screen. It inflates the form, ties the first name, surname and email
 * fields to validators, text watchers and focus listeners, and enables the next button only while
 * the agreement box is ticked. When the email field gains focus, a background command fetches
 * either an existence check with alternatives for the typed address, or address suggestions built
 * from the names, and shows them in the field's dropdown. Pressing next runs local validation and
 * a network check, then hands off to the subclass. The confirmation screen's result either
 * finishes the host activity or brings back account data and server errors, which are mapped onto
 * field error states and the shared error container.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.util.log.Log;

import unnamed.R;
import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.AsyncTaskCommand;
import unnamed.ProgressDialogWrapper;
import unnamed.NetworkUtils;
import unnamed.MovementMethodProvider;
import unnamed.ErrorContainer;
import unnamed.RegistrationFieldView;

/**
 * Subclasses supply the domain and the next-step action, and may override the hooks for birthday,
 * sex, password, field containers and focus handling. The fragment itself receives validator
 * messages as the listener of each ValueChecker.
 */
public abstract class AbstractRegistrationFragment extends Fragment
        implements ValueChecker.CheckResultListener {

    /**
     * onActivityResult reacts only to results that come back with this request code.
     */
    public static final int REQUEST_CONFIRM = 211;

    /**
     * Extras key under which account data is sent to the confirmation screen and read back from it
     * when that screen is cancelled.
     */
    public static final String ACCOUNT_DATA = "account_data";
    /**
     * Extras key for the list of server errors returned by a cancelled confirmation screen.
     */
    public static final String ERRORS_LIST = "errors_list";
    /**
     * Used both as the field label passed to getErrorMessage and as the error key that
     * showErrorExistEmail treats as "address taken".
     */
    public static final String E_MAIL = "e-mail";

    public static final String CONFIRMATION_ACTION = "confirmation_action";

    private static final Log LOG = Log.getLog(AbstractRegistrationFragment.class);
    /**
     * Largest number of suggestions shown before a "show more" row is appended; with 5
     * alternatives the dropdown shows 3 addresses plus that row, 4 rows in all.
     */
    private static final int SHOW_EMAILS = 3;

    private ProgressDialogWrapper mRequestDialog;
    private RegistrationFieldView mEmailRegView;
    private Checkable mEmailCheck;
    private Checkable mFirstNameCheck;
    private RegistrationFieldView mFirstNameRegView;
    private EditText mFirstNameEditText;
    private RegistrationFieldView mSecondNameRegView;
    private Checkable mSecondNameCheck;
    private EditText mSecondNameEditText;
    private AutoCompleteTextView mEmailTextView;
    /**
     * Cleared by every edit of the email text, set by setEmailExistsError, and read by
     * isAccountDataValid.
     */
    private boolean mIsEmailExist = false;
    private ErrorContainer mErrors;
    private Button mNextButton;
    private ScrollView mScrollView;
    private CheckBox mUserAgreementCheckBox;
    /**
     * Cached account data. getAccountData refreshes it in place, onActivityResult replaces it with
     * the copy returned by the confirmation screen, and each suggestion request replaces it with a
     * new instance.
     */
    private AccountData mAccountData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout_ attributes of the layout's root are not resolved
        // against the container.
        final View view = inflater.inflate(R.layout.fragment_registration, null);

        // The box is optional in the layout. When present, its button gets a state list that picks
        // the checked or unchecked vector drawable from the checked state.
        final CheckBox checkBoxAgree = (CheckBox) view.findViewById(R.id.vector_checkbox);
        if (checkBoxAgree != null) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_checked}, VectorDrawableCompat.create(getResources(), R.drawable.checkbox_checked, null));
            drawable.addState(new int[]{-android.R.attr.state_checked}, VectorDrawableCompat.create(getResources(), R.drawable.checkbox_unchecked, null));
            checkBoxAgree.setButtonDrawable(drawable);
        }

        // Subclasses may return a different container for each name field; the first and last name
        // EditTexts are still looked up by fixed ids.
        mFirstNameRegView = getFirstNameRegView(view);
        // The same view is cast to both EditText and Checkable, so the view behind each of these
        // ids must implement both.
        mFirstNameEditText = (EditText) view.findViewById(R.id.first_name);
        mFirstNameCheck = (Checkable) view.findViewById(R.id.first_name);
        mSecondNameRegView = getSurNameRegView(view);
        mSecondNameEditText = (EditText) view.findViewById(R.id.second_name);
        mSecondNameCheck = (Checkable) view.findViewById(R.id.second_name);
        // The email id is cast three ways: as the autocomplete input, as the field whose error
        // state is toggled, and as the Checkable holding its validator.
        mEmailTextView = (AutoCompleteTextView) view.findViewById(R.id.email);
        mEmailRegView = (RegistrationFieldView) view.findViewById(R.id.email);
        mEmailCheck = (Checkable) view.findViewById(R.id.email);
        mErrors = (ErrorContainer) view.findViewById(R.id.errors);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mUserAgreementCheckBox = (CheckBox) view.findViewById(R.id.user_agreement_checkbox);
        TextView agreementTextView = (TextView) view.findViewById(R.id.user_agreement_text);
        agreementTextView.setMovementMethod(MovementMethodProvider.getMovementMethod());
        // The agreement link string is substituted into the agreement format string, and the
        // result is parsed as HTML into styled text.
        agreementTextView.setText(
                Html.fromHtml(getResources().getString(R.string.user_agreement,
                        getString(R.string.user_agreement_link))));
        mNextButton = (Button) view.findViewById(R.id.next_button);
        // Must run after every field above is assigned, because the listener setup dereferences
        // them all.
        initUIListeners();
        return view;
    }

    protected RegistrationFieldView getSurNameRegView(View view) {
        return (RegistrationFieldView) view.findViewById(R.id.second_name_field);
    }

    protected RegistrationFieldView getFirstNameRegView(View view) {
        return (RegistrationFieldView) view.findViewById(R.id.first_name_field);
    }

    /**
     * Each Checkable gets a ValueChecker that pairs a field validator with this fragment, so
     * validation messages come back through onValueValidationError.
     */
    private void initUIListeners() {
        mFirstNameEditText.addTextChangedListener(mNamesWatcher);
        mFirstNameCheck.setValueChecker(new ValueChecker<>(new NameValidator(getActivity()), this));
        mSecondNameEditText.addTextChangedListener(mNamesWatcher);
        mSecondNameCheck.setValueChecker(new ValueChecker<>(new SurnameValidator(getActivity()), this));
        mEmailTextView.addTextChangedListener(mEmailWatcher);
        mEmailTextView.setOnFocusChangeListener(mFocusEmailChange);
        mEmailCheck.setValueChecker(new ValueChecker<>(new EmailValidator(getActivity()), this));
        mUserAgreementCheckBox.setOnCheckedChangeListener(mCheckListener);
        mNextButton.setOnClickListener(mOnClickNext);

        initFocusListeners();
    }

    /**
     * Overridable. By default, focusing a name field clears that field's error state and hides the
     * error container.
     */
    protected void initFocusListeners() {
        ErrorViewHolder firstName = new ErrorViewHolder(mFirstNameRegView);
        ErrorViewHolder secondName = new ErrorViewHolder(mSecondNameRegView);
        mFirstNameEditText.setOnFocusChangeListener(firstName);
        mSecondNameEditText.setOnFocusChangeListener(secondName);
    }

    /**
     * Any change to the address makes an earlier "already exists" result stale, so the flag is
     * dropped and the messages are hidden.
     */
    private TextWatcher mEmailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setEmailExists(false);
            hideErrorContainer();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private TextWatcher mNamesWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hideErrorContainer();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Protected, so subclasses can reset or set the existence flag without adding a message.
     */
    protected void setEmailExists(boolean isEmailExist) {
        mIsEmailExist = isEmailExist;
    }

    private View.OnClickListener mOnClickNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNextButtonClicked();
        }
    };

    /**
     * With the agreement ticked, the flow continues to validation. Otherwise the scroll view is
     * moved to its bottom and nothing else happens.
     */
    public void onNextButtonClicked() {
        if (mUserAgreementCheckBox.isChecked()) {
            startRegConfirmActivity();
        } else {
            mScrollView.scrollTo(0, mScrollView.getBottom());
        }
    }

    /**
     * Keeps the next button's enabled state equal to the agreement box. The state before the first
     * toggle comes from the layout.
     */
    private CheckBox.OnCheckedChangeListener mCheckListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            mNextButton.setEnabled(checked);
        }
    };

    /**
     * Suggestions are requested only when the field gains focus while enabled. The error state is
     * cleared on any focus gain, even when the field is disabled.
     */
    private View.OnFocusChangeListener mFocusEmailChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus && view.isEnabled()) {
                getEmailSuggests();
            }
            if (hasFocus) {
                mEmailRegView.setErrorState(false);
                hideErrorContainer();
            }
        }
    };

    /**
     * RESULT_OK passes the confirmation data on as the host activity's result and closes it.
     * RESULT_CANCELED with data restores the returned account data and shows its errors. Any other
     * combination is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                mAccountData = (AccountData) data.getSerializableExtra(ACCOUNT_DATA);
                ArrayList<ErrorValue> resErrorValues = (ArrayList<ErrorValue>) data.getSerializableExtra(ERRORS_LIST);
                if (resErrorValues != null) {
                    showResErrors(resErrorValues);
                }
            }
        }
    }

    /**
     * Clears the old messages and field marks before applying the new list. The container is shown
     * only if at least one error came in, so an empty list leaves everything hidden.
     */
    public void showResErrors(List<ErrorValue> resErrorValues) {
        hideErrorContainer();
        hideErrorViews();
        for (int currentError = 0; currentError < resErrorValues.size(); ++currentError) {
            ErrorValue errorValue = resErrorValues.get(currentError);
            processError(errorValue);
        }
        if (!resErrorValues.isEmpty()) {
            showErrors();
        }
    }

    /**
     * Checks run in order. A REACHED_ACCOUNTS error keyed "auth_token" gets its own message.
     * "login" and "email" add a message and mark the email field. "domain" only marks the email
     * field. The name keys add a message that carries the field's label. "password" goes to the
     * subclass hook. Any other key adds the status's generic message. Each call also logs the
     * error value as a Registration_Error event.
     */
    @Analytics
    public void processError(ErrorValue errorValue) {
        if (errorValue.getErr().equals(ErrorStatus.REACHED_ACCOUNTS) && errorValue.getKey().equals(("auth_token"))) {
            addError(getString(R.string.reached_accounts_error));
        } else if (errorValue.getKey().equals("login")
                || errorValue.getKey().equals("email")) {
            addError(getErrorMessage(E_MAIL, errorValue));
            mEmailRegView.setErrorState(true);
        } else if (errorValue.getKey().equals("domain")) {
            mEmailRegView.setErrorState(true);
        } else if (errorValue.getKey().equals("name.first")) {
            addError(getErrorMessage(mFirstNameRegView.getFieldName(), errorValue));
            mFirstNameRegView.setErrorState(true);
        } else if (errorValue.getKey().equals("name.last")) {
            addError(getErrorMessage(mSecondNameRegView.getFieldName(), errorValue));
            mSecondNameRegView.setErrorState(true);
        } else if (errorValue.getKey().equals("password")) {
            processPasswordError(errorValue);
        } else {
            addError(getString(errorValue.getErr().getErrorMsg()));
        }

        // analytics are only sent while attached to an activity
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(errorValue));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Registration_Error", params);
        }
    }

    /**
     * True for the keys processError routes to a specific field. "auth_token" and unknown keys
     * return false, even though processError still adds a message for them.
     */
    public static boolean canProcessError(ErrorValue error) {
        return error.getKey().equals("login")
                || error.getKey().equals("email")
                || error.getKey().equals("domain")
                || error.getKey().equals("name.first")
                || error.getKey().equals("name.last")
                || error.getKey().equals("password");
    }

    /**
     * Does nothing here. Subclasses that have a password field override it to show password
     * errors.
     */
    protected void processPasswordError(ErrorValue errorValue) {

    }

    public void hideErrorContainer() {
        mErrors.hide();
    }

    public void hideErrorViews() {
        mFirstNameRegView.setErrorState(false);
        mSecondNameRegView.setErrorState(false);
        mEmailRegView.setErrorState(false);
    }

    /**
     * Any status other than INVALID gives just its message. INVALID builds a sentence around the
     * tag: with tag "e-mail" the result is the INVALID text, a space, "e-mail", a space, then the
     * INVALID_END text.
     */
    protected String getErrorMessage(String tag, ErrorValue errorValue) {
        final StringBuffer sb = new StringBuffer();
        sb.append(getString(errorValue.getErr().getErrorMsg()));
        if (errorValue.getErr() == ErrorStatus.INVALID) {
            sb.append(" ");
            sb.append(tag);
            sb.append(" ").append(getString(ErrorStatus.INVALID_END.getErrorMsg()));
        }
        return sb.toString();
    }

    /**
     * Clears previous messages and marks, then runs all three checks without stopping at the first
     * failure, so every bad field is marked in one pass. A stored existence flag adds its message
     * but does not change the returned value.
     */
    protected boolean isAccountDataValid() {
        hideErrorContainer();
        hideErrorViews();
        boolean isValid = true;
        if (mFirstNameCheck.checkValue()) {
            mFirstNameRegView.setErrorState(false);
        } else {
            firstNameValidatorFailed();
            isValid = false;
        }
        if (mSecondNameCheck.checkValue()) {
            mSecondNameRegView.setErrorState(false);
        } else {
            secondNameValidatorFailed();
            isValid = false;
        }
        if (mEmailCheck.checkValue()) {
            mEmailRegView.setErrorState(false);
        } else {
            emailValidatorFailed();
            isValid = false;
        }

        if (mIsEmailExist) {
            mErrors.addError(getString(R.string.email_exists_error));
        }
        return isValid;
    }

    /**
     * Marks the first name field and, while attached, logs a fixed local-validation label as a
     * Registration_Error event.
     */
    @Analytics
    private void firstNameValidatorFailed() {
        mFirstNameRegView.setErrorState(true);
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("first_name_local_validator_failed"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Registration_Error", params);
        }
    }

    /**
     * Same as the first name case, for the surname field and its own label.
     */
    @Analytics
    private void secondNameValidatorFailed() {
        mSecondNameRegView.setErrorState(true);
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("second_name_local_validator_failed"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Registration_Error", params);
        }
    }

    /**
     * Same pattern for the email field, with the email label.
     */
    @Analytics
    private void emailValidatorFailed() {
        mEmailRegView.setErrorState(true);
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("email_local_validator_failed"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Registration_Error", params);
        }
    }

    public void addError(String error) {
        mErrors.addError(error);
    }

    /**
     * Shows the container, then asks the scroll view to bring the container's top-left corner on
     * screen (an empty Rect) without an immediate jump.
     */
    public void showErrors() {
        mErrors.show();
        mScrollView.requestChildRectangleOnScreen((View) mErrors, new Rect(), false);
    }

    protected ErrorContainer getErrors() {
        return mErrors;
    }

    /**
     * Order: local validation, then a network check, then the subclass step. The container is
     * hidden again after a successful validation, so a message added during that pass, such as the
     * stored "exists" message, is not shown.
     */
    private void startRegConfirmActivity() {
        if (isAccountDataValid()) {
            hideErrorContainer();
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                processNextButtonClicked();
            } else {
                Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            showErrors();
        }
    }

    /**
     * Called only after local validation passes and a network connection is reported.
     */
    abstract public void processNextButtonClicked();

    /**
     * Keeps one instance and overwrites its fields with the current form values. Data returned by
     * the confirmation screen is therefore refreshed rather than replaced. By default, birthday,
     * sex and password are null unless a subclass overrides them.
     */
    public AccountData getAccountData() {
        if (mAccountData == null) {
            mAccountData = new AccountData(
                    getUserName(),
                    getSurName(),
                    getBirthday(),
                    getSex(),
                    getLogin(),
                    getDomain(),
                    getPassword()
            );
        } else {
            mAccountData.setAccountData(
                    getUserName(),
                    getSurName(),
                    getBirthday(),
                    getSex(),
                    getLogin(),
                    getDomain(),
                    getPassword()
            );
        }
        return mAccountData;
    }

    /**
     * Sends freshly refreshed account data under ACCOUNT_DATA, the same key onActivityResult reads
     * back.
     */
    public void putExtrasInConfirmationIntent(Intent confirmationIntent){
        confirmationIntent.putExtra(ACCOUNT_DATA, getAccountData());
    }

    private String getUserName() {
        return mFirstNameEditText.getText().toString();
    }

    /**
     * Runs only for a valid address with both names filled in. The callback first returns if the
     * fragment is detached or its activity is gone or finishing, because it touches views and
     * resources.
     */
    private void requestAlternativeEmails() {
        hideErrorContainer();
        if (mEmailCheck.checkValue() && !TextUtils.isEmpty(mFirstNameEditText.getText()) && !TextUtils.isEmpty(mSecondNameEditText.getText())) {
            // A new instance is stored here, and getCheckEmailCmd then fills it again through
            // getAccountData.
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(), getPassword());
            CheckEmailCmd cmd = getCheckEmailCmd();
            new AsyncTaskCommand(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    CommandStatus result = (CommandStatus) cmd.getResult();
                    if (result instanceof CommandStatus.OK) {
                        GetAltEmailByNameCmd.Result res = (GetAltEmailByNameCmd.Result) result.getData();
                        if (res.isEmailExist()) {
                            // Compared against the field values at completion time. If the user
                            // edited the address during the request, no "exists" error is raised,
                            // though the alternatives are still offered.
                            if (res.getEmail().equals(getLogin()) && getDomain().equals(res.getDomain())) {
                                setEmailExistsError(getString(R.string.email_exists_error));
                            }
                            setEmailSuggestions(res.getAlternatives());
                        }
                    } else if (result instanceof CommandStatus.ERROR) {
                        // An ERROR result without data is ignored. Otherwise only entries keyed
                        // "e-mail" produce a message.
                        if (result.getData() != null) {
                            List<ErrorValue> errors = (List<ErrorValue>) result.getData();
                            showErrorExistEmail(errors);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Builds the command from the current account data and the activity context.
     */
    public CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData());;
        return new CheckEmailCmd<>(getActivity(), params);
    }

    /**
     * Adds and shows the message, raises the existence flag, marks the email field, and logs the
     * event while attached. Calling it repeatedly adds the message again each time.
     */
    @Analytics
    public void setEmailExistsError(String message) {
        mErrors.addError(message);
        setEmailExists(true);
        mErrors.show();
        mEmailRegView.setErrorState(true);

        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("email_already_exists"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Registration_Error", params);
        }
    }

    /**
     * Results that arrive after the user has left the email field are dropped, so no dropdown pops
     * up over another field.
     */
    public void setEmailSuggestions(List<String> emails) {
        if (mEmailTextView.isFocused()) {
            showAltEmails(emails);
        }
    }

    /**
     * The subList is copied into a new list before the "show more" label is added. Adding to the
     * view itself would write into the caller's list, which the show-more listener keeps as the
     * full set.
     */
    private void showAltEmails(List<String> emails) {
        final List<String> suggestions;
        if (emails.size() > SHOW_EMAILS) {
            suggestions = new ArrayList<>(emails.subList(0, SHOW_EMAILS));
            suggestions.add(getActivity().getString(R.string.show_more_emails));
            mEmailTextView.setOnItemClickListener(new EmailsSuggestShowMoreListener(emails));
        } else {
            suggestions = emails;
            mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        }
        ArrayAdapter<String> adapter = createSuggestsAdapter(suggestions);
        mEmailTextView.setAdapter(adapter);
        mEmailTextView.showDropDown();
    }

    /**
     * Keeps only the part before the first "@": "name@host" becomes "name", with the cursor at the
     * end. A suggestion without "@" is used whole. Setting the text fires the email watcher, which
     * clears the existence flag.
     */
    protected void onEmailSuggestClicked(String suggest) {
        String[] emailArgs = suggest.split("@");
        mEmailTextView.setText(emailArgs[0]);
        mEmailTextView.setSelection(emailArgs[0].length());
    }

    /**
     * Clears the field, switches to the full list with the plain click listener, and posts
     * showDropDown so it runs after the current item click has been handled.
     */
    private void onShowMoreClicked(List<String> emails) {
        ArrayAdapter<String> adapter = createSuggestsAdapter(emails);
        mEmailTextView.setText("");
        mEmailTextView.setAdapter(adapter);
        mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        mEmailTextView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mEmailTextView.showDropDown();
            }
        });
    }

    /**
     * Used only when the list was cut down. The last adapter row is the "show more" label, not an
     * address.
     */
    class EmailsSuggestShowMoreListener implements AdapterView.OnItemClickListener {

        private final List<String> mAllEmails;

        private EmailsSuggestShowMoreListener(@NotNull List<String> emails) {
            mAllEmails = emails;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With 3 addresses plus the label the count is 4, so only position 3 opens the full
            // list.
            final boolean isShowMoreAction = position == parent.getAdapter().getCount() - 1;

            if (isShowMoreAction) {
                onShowMoreClicked(mAllEmails);
            } else {
                onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
            }
        }
    }

    class EmailsSuggestClickListener implements AdapterView.OnItemClickListener {
        private EmailsSuggestClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
        }
    }

    /**
     * Uses the platform dropdown item layout; each row's text goes into text1.
     */
    private ArrayAdapter<String> createSuggestsAdapter(List<String> suggestions) {
        return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, suggestions);
    }

    /**
     * Hook for subclasses with a sex field; null by default.
     */
    protected AccountData.Sex getSex() {
        return null;
    }

    /**
     * Needs both names non-empty, otherwise nothing is sent. This callback checks only isAdded.
     * BAD_REQUEST errors are shown only when the user has already typed something in the email
     * field.
     */
    private void requestEmailSuggestsByName() {
        hideErrorContainer();
        final String name = mFirstNameEditText.getText().toString();
        final String lastName = mSecondNameEditText.getText().toString();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(lastName)) {
            mAccountData = new AccountData(
                    getUserName(), getSurName(), getBirthday(), getSex(),
                    getLogin(), getDomain(), getPassword());
            GetAltEmailByNameCmd cmd = getGetAltEmailByNameCmd();

            new AsyncTaskCommand(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    // fragment is detached, nothing to update
                    if (!isAdded()) {
                        return;
                    }
                    CommandStatus result = (CommandStatus) cmd.getResult();
                    if (result instanceof CommandStatus.OK) {
                        GetAltEmailByNameCmd.Result res = (GetAltEmailByNameCmd.Result) result.getData();
                        setEmailSuggestions(res.getAlternatives());
                    } else if (result instanceof CommandStatus.BAD_REQUEST) {
                        List<ErrorValue> errors = (List<ErrorValue>) result.getData();
                        if (!getLogin().equals("")) {
                            showErrorExistEmail(errors);
                        }
                    }
                }
            }.execute();
        }

    }

    /**
     * The second Params argument is passed as null here.
     */
    public GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        GetAltEmailByNameCmd.Params params = new GetAltEmailByNameCmd.Params(getAccountData(), null);
        return new GetAltEmailByNameCmd<>(getActivity(), params);
    }

    /**
     * Supplies the domain that is stored in the account data and compared with the domain the
     * server returns.
     */
    abstract public String getDomain();

    protected String getPassword() {
        return null;
    }

    private String getSurName() {
        return mSecondNameEditText.getText().toString();
    }

    /**
     * Hook for subclasses with a birthday field; null by default.
     */
    protected Calendar getBirthday() {
        return null;
    }

    /**
     * Each entry keyed "e-mail" triggers setEmailExistsError, so duplicate entries add the message
     * more than once.
     */
    private void showErrorExistEmail(List<ErrorValue> errors) {
        for (ErrorValue err : errors) {
            if (err.getKey().equals(AbstractRegistrationFragment.E_MAIL)) {
                setEmailExistsError(getString(R.string.email_exists_server_error));
            }
        }
    }

    /**
     * A valid, non-empty address gets a check of that exact address. Otherwise suggestions are
     * built from the names, which is also skipped when either name is empty.
     */
    protected void getEmailSuggests() {
        if (mEmailCheck.checkValue() && !getLogin().equals("")) {
            requestAlternativeEmails();
        } else {
            requestEmailSuggestsByName();
        }
    }

    /**
     * Lowercased, so comparisons with server results ignore the case the user typed. It is final,
     * so subclasses cannot change this.
     */
    protected final String getLogin() {
        return mEmailTextView.getText().toString().toLowerCase();
    }

    /**
     * ValueChecker callback. It only adds the message; showErrors makes the container visible.
     */
    @Override
    public void onValueValidationError(String error) {
        addError(error);
    }

    /**
     * The dialog is created once and reused on later calls; the back key can dismiss it.
     */
    public void startProgress() {
        if (mRequestDialog == null) {
            mRequestDialog = new ProgressDialogWrapper(getActivity());
        }
        mRequestDialog.setMessage3(getResources().getString(R.string.progress_message));
        mRequestDialog.setCancelable(true);
        mRequestDialog.show();
    }

    /**
     * Does nothing if startProgress was never called.
     */
    public void stopProgress() {
        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }

    /**
     * One instance per name field. Gaining focus clears that field's error state and hides the
     * shared container.
     */
    class ErrorViewHolder implements View.OnFocusChangeListener {

        private final RegistrationFieldView mErrorView;

        public ErrorViewHolder(RegistrationFieldView errorView) {
            mErrorView = errorView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                getErrorView().setErrorState(false);
                hideErrorContainer();
            }
        }

        protected RegistrationFieldView getErrorView() {
            return mErrorView;
        }
    }

}
