/*
 * Screen where the user types a confirmation code, either to confirm a phone or to confirm
 * deleting the account. If no code arrives, it offers a phone call and then support. A
 * serializable Stage drives the lower part of the screen: code countdown, request-call button,
 * countdown after a call request, then contact-support link. Each countdown's finish listener
 * installs the next stage. Two FragmentAccessEvents do the server work: they show progress, call
 * the data manager and return the status to the fragment. Stage, token, code length and wait time
 * survive recreation through the saved-state Bundle.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ExpandedTornadoResponseProcessor;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.writemail.FeedbackActivity;

import tormail.mail.ru.R;

public class PhoneConfirmFragment extends AccountPhoneBaseFragment {

	/**
	 * Sent with code checks and call requests. A successful call request replaces it with the
	 * token the server returns.
	 */
	private String regToken;

	/**
	 * Kept as a field so it can be saved and shown again when the view is rebuilt.
	 */
	private Stage stage;
	/**
	 * Expected number of code characters. It is also the input's maximum length.
	 */
	private int codeLength;
	/**
	 * Length in seconds of each countdown. handleCount reads it when a counting stage is shown.
	 */
	private int waitSeconds;
	private CounterTextView infoCounter;
	private EditText codeInput;
	private View requestCallView;
	private View contactSupportView;
	private View requestCallButton;
	private View contactSupportButton;

	/**
	 * When the code countdown ends, the screen moves on to offering a phone call.
	 */
	private CounterTextView.OnFinishListener codeWaitListener = new CounterTextView.OnFinishListener() {
		@Override
		public void onFinish() {
			stage = new RequestCallStage();
			stage.showStage(PhoneConfirmFragment.this);
		}
	};

	/**
	 * When the countdown after a call request ends, the screen moves on to contacting support.
	 */
	private CounterTextView.OnFinishListener requestCallListener = new CounterTextView.OnFinishListener() {
		@Override
		public void onFinish() {
			stage = new ContactSupportStage();
			stage.showStage(PhoneConfirmFragment.this);
		}
	};

	private TextWatcher codeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// With a code length of 6, typing the sixth character makes length 6 equal codeLength,
			// and the code is submitted. The length filter blocks a seventh character. If the
			// network check fails, nothing is sent, and the code is tried again only on another
			// text change.
			if (s.length() == codeLength && checkNetworkAvailable(R.string.no_internet_phone_confirm)) {
				submitCode(getCode(), getAccountLogin(), regToken);
			}
		}
	};

	private View.OnClickListener requestCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkNetworkAvailable(R.string.no_internet_request_call)) {
				requestCall(getAccountLogin(), regToken);
			}
		}
	};

	private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			contactSupport();
		}
	};

	protected String getCode() {
		return codeInput.getText().toString();
	}

	@Analytics
	protected void contactSupport() {
		startActivity(new Intent(getActivity(), FeedbackActivity.class));
		ContextWrapper activity;
		if (isAdded()) {
			activity = getActivity();
		} else {
			// DetachedContext stands in for the missing activity. The instanceof check below
			// treats it as the sign that the fragment is not attached.
			activity = new DetachedContext();
		}
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Action", String.valueOf("ConfirmOld_ContactSupport"));
		// events are only sent while the fragment is attached
		if (!(activity instanceof DetachedContext)) {
			AnalyticsLoggerProvider.from(activity).logEvent("PhoneNumber_Action", map);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation the values come from the arguments, which must hold reg_token,
		// code_length and wait_seconds. On recreation the same keys, plus the stage, come from the
		// state saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			// A new screen always starts with the code countdown.
			stage = new CodeWaitStage();
			regToken = getArguments().getString("reg_token");
			codeLength = getArguments().getInt("code_length");
			waitSeconds = getArguments().getInt("wait_seconds");
		} else {
			// Stages hold no fields, so the restored object only records which stage was showing.
			stage = (Stage) savedInstanceState.getSerializable("state_screen_state");
			regToken = savedInstanceState.getString("reg_token");
			codeLength = savedInstanceState.getInt("code_length");
			waitSeconds = savedInstanceState.getInt("wait_seconds");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// codeInput is set in onCreateView, which runs before onResume. SHOW_IMPLICIT asks for the
		// keyboard without forcing it.
		inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params are not resolved against a
		// container.
		final View confirmPhoneView = inflater.inflate(R.layout.confirm_phone_fragment, null);
		loadAvatar(confirmPhoneView);
		bindAccountInfo(confirmPhoneView);

		TextView phoneNumber = (TextView) confirmPhoneView.findViewById(R.id.phone);
		phoneNumber.setText(getMaskedPhone());

		infoCounter = (CounterTextView) confirmPhoneView.findViewById(R.id.info_counter_label);

		codeInput = (EditText) confirmPhoneView.findViewById(R.id.code_text);
		codeInput.requestFocus();

		requestCallView = confirmPhoneView.findViewById(R.id.request_call_view);
		contactSupportView = confirmPhoneView.findViewById(R.id.contact_support_view);

		// Caps input at codeLength, so typed text can't grow past the length the watcher waits
		// for.
		codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(codeLength) });
		codeInput.addTextChangedListener(codeWatcher);
		requestCallButton = confirmPhoneView.findViewById(R.id.request_call_btn);
		contactSupportButton = confirmPhoneView.findViewById(R.id.contact_support_btn);

		requestCallButton.setOnClickListener(requestCallClickListener);
		contactSupportButton.setOnClickListener(contactSupportClickListener);

		// Runs only after every view a stage touches (infoCounter, requestCallView,
		// contactSupportView) is bound. After recreation it shows the restored stage again.
		stage.showStage(this);

		ImageBackgroundLoader backgroundLoader = ImageBackgroundLoader.create(getActivity(), (ImageView) confirmPhoneView.findViewById(R.id.picture_background),
				R.color.main_background_color);
		backgroundLoader.load();
		return confirmPhoneView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These key names must match the ones read in onCreate.
		outState.putSerializable("state_screen_state", stage);
		outState.putString("reg_token", regToken);
		outState.putInt("code_length", codeLength);
		outState.putInt("wait_seconds", waitSeconds);
	}

	@Analytics
	protected void requestCall(String accountLogin, String registrationToken) {
		// The event reads login and token from the fragment when it runs, so the current regToken
		// is what gets sent.
		onAccessEvent(new RequestCallEvent(this));
		ContextWrapper activity;
		if (isAdded()) {
			activity = getActivity();
		} else {
			activity = new DetachedContext();
		}
		Map<String, String> map = new LinkedHashMap<>();
		map.put("Action", String.valueOf("ConfirmOld_RequestCall"));
		if (!(activity instanceof DetachedContext)) {
			AnalyticsLoggerProvider.from(activity).logEvent("PhoneNumber_Action", map);
		}
	}

	protected void handleRequestCallResult(CommandStatus<?> resultStatus) {
		// Results that arrive after the fragment is detached are dropped.
		if (isAdded()) {
			if (resultStatus instanceof CommandStatus.OK) {
				final TokensSendCommand.Result result = (TokensSendCommand.Result) resultStatus.getData();
				setRegToken(result.getToken());
				setCodeLength(result.getCodeLength());
				// Wait seconds are stored before startRequestCallWait because handleCount reads
				// them to start the new countdown. setCodeLength has already cleared the input and
				// resized its filter for the new length.
				setWaitSeconds(result.getWaitSeconds());
				startRequestCallWait();
			} else {
				handleCommandError(resultStatus);
			}
		}
	}

	protected void startRequestCallWait() {
		stage = new RequestCallWaitStage();
		stage.showStage(this);
	}

	protected void setRegToken(String registrationToken) {
		regToken = registrationToken;
	}

	protected void setCodeLength(int value) {
		codeLength = value;
		// Clearing first drops any partial code typed for the old length before the new limit
		// applies.
		codeInput.setText(null);
		codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(codeLength) });
	}

	protected void setWaitSeconds(int value) {
		waitSeconds = value;
	}

	protected void submitCode(String code, String accountLogin, String registrationToken) {
		// The event reads the code, login and token from the fragment itself when it runs.
		onAccessEvent(new CheckPhoneConfirmEvent(this));
	}

	private void handleCheckPhoneResult(CommandStatus<?> resultStatus) {
		if (isAdded()) {
			if (StatusUtils.statusOK(resultStatus)) {
				handleSuccess(resultStatus);
			} else {
				// The failed code is cleared so the user can type it again.
				codeInput.setText(null);
				handleCommandError(resultStatus);
				// The attempts-exceeded status gets the general error handling and also notifies
				// the host.
				if (resultStatus instanceof ExpandedTornadoResponseProcessor.ATTEMPTS_EXCEEDED) {
					getPhoneChangeHost().onAttemptsExceeded();
				}
			}
		}
	}

	protected void handleSuccess(CommandStatus<?> resultStatus) {
		// In deletion mode, success is reported as a deleted account. Otherwise the token from the
		// PhoneConfirmCommand result goes to the host.
		if (isAccountDeletion()) {
			getPhoneChangeHost().onAccountDeleted();
		} else {
			getPhoneChangeHost().onPhoneConfirmed(((PhoneConfirmCommand.Result) resultStatus.getData()).getToken());
		}
	}

	public String getRegToken() {
		return regToken;
	}

	public EditText getCodeInput() {
		return codeInput;
	}

	/**
	 * Runs the code check. Deletion mode sends login, phone and code; phone confirmation sends
	 * login, token and code. Progress is shown after the request goes to the data manager and
	 * hidden before the status is handled.
	 */
	static class CheckPhoneConfirmEvent extends FragmentAccessEvent<PhoneConfirmFragment> {

		private static final long serialVersionUID = 7225124342663981031L;

		protected CheckPhoneConfirmEvent(PhoneConfirmFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			PhoneConfirmFragment fragment = getFragmentOrThrow();
			if (fragment.isAccountDeletion()) {
				getDataManagerOrThrow().deleteAccountConfirm(accessCallBackHolder, fragment.getAccountLogin(), fragment.getPhone(), fragment.getCode(), this);
			} else {
				getDataManagerOrThrow().checkPhoneConfirm(accessCallBackHolder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getCode(), this);
			}
			fragment.showProgress();
		}

		@Override
		public void onComplete(PhoneConfirmFragment fragment, CommandResult result) {
			fragment.hideProgress();
			fragment.handleCheckPhoneResult((CommandStatus<?>) result.getResult());
		}
	}

	/**
	 * Requests a phone call. The deletion mode and the phone-check mode each have their own call
	 * method, and both take login and token. onComplete passes the status to
	 * handleRequestCallResult.
	 */
	static class RequestCallEvent extends FragmentAccessEvent<PhoneConfirmFragment> {

		private static final long serialVersionUID = 7265124342663981031L;

		protected RequestCallEvent(PhoneConfirmFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			PhoneConfirmFragment fragment = getFragmentOrThrow();
			if (fragment.isAccountDeletion()) {
				getDataManagerOrThrow().callForDeleteAccount(accessCallBackHolder, fragment.getAccountLogin(), fragment.getRegToken(), this);
			} else {
				getDataManagerOrThrow().callForCheckPhone(accessCallBackHolder, fragment.getAccountLogin(), fragment.getRegToken(), this);
			}
			fragment.showProgress();
		}

		@Override
		public void onComplete(PhoneConfirmFragment fragment, CommandResult result) {
			fragment.hideProgress();
			fragment.handleRequestCallResult((CommandStatus<?>) result.getResult());
		}
	}

	/**
	 * Private constructors here and in each subclass mean stages are created only inside
	 * PhoneConfirmFragment. Serializable so the current stage can be put into the saved-state
	 * Bundle.
	 */
	static abstract class Stage implements Serializable {
		private Stage() {
		}

		abstract void showStage(PhoneConfirmFragment fragment);
	}

	/**
	 * Initial stage: counter visible, call and support views hidden, countdown shown with the
	 * code-wait text.
	 */
	static class CodeWaitStage extends Stage {

		private CodeWaitStage() {
		}

		@Override
		public void showStage(PhoneConfirmFragment fragment) {
			fragment.infoCounter.setVisibility(View.VISIBLE);
			fragment.requestCallView.setVisibility(View.GONE);
			fragment.contactSupportView.setVisibility(View.GONE);
			handleCount(fragment, R.string.code_wait, fragment.codeWaitListener);
		}

		protected void handleCount(PhoneConfirmFragment fragment, int counterFormatId, CounterTextView.OnFinishListener finishListener) {
			fragment.infoCounter.setCounterFormat(fragment.getString(counterFormatId));
			fragment.infoCounter.setFinishListener(finishListener);
			// A counter that is already running is not restarted. Showing the stage again only
			// swaps the format and listener and keeps the current countdown. The finish listener
			// is set every time so it points at this fragment's listener.
			if (fragment.infoCounter.getStatus() != CounterTextView.Status.RUNNING) {
				fragment.infoCounter.startCountdown(fragment.waitSeconds);
			}
		}
	}

	/**
	 * Reuses handleCount with the call-wait text. Its listener leads to ContactSupportStage
	 * instead of RequestCallStage.
	 */
	static class RequestCallWaitStage extends CodeWaitStage {

		private RequestCallWaitStage() {
		}

		@Override
		public void showStage(PhoneConfirmFragment fragment) {
			fragment.infoCounter.setVisibility(View.VISIBLE);
			fragment.contactSupportView.setVisibility(View.GONE);
			fragment.requestCallView.setVisibility(View.GONE);
			handleCount(fragment, R.string.request_call_wait, fragment.requestCallListener);
		}
	}

	/**
	 * No countdown here: the counter shows fixed info text and the request-call view appears.
	 */
	static class RequestCallStage extends Stage {

		private RequestCallStage() {
		}

		@Override
		public void showStage(PhoneConfirmFragment fragment) {
			fragment.infoCounter.setVisibility(View.VISIBLE);
			fragment.contactSupportView.setVisibility(View.GONE);
			fragment.requestCallView.setVisibility(View.VISIBLE);
			fragment.infoCounter.setText(R.string.request_call_info);
		}
	}

	/**
	 * Leaves infoCounter's visibility as the previous stage set it and only replaces its text.
	 */
	static class ContactSupportStage extends Stage {

		private ContactSupportStage() {
		}

		@Override
		public void showStage(PhoneConfirmFragment fragment) {
			fragment.requestCallView.setVisibility(View.GONE);
			fragment.contactSupportView.setVisibility(View.VISIBLE);
			fragment.infoCounter.setText(R.string.contact_support_info);
		}
	}
}
