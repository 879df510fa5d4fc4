/*
 * Dialog fragment base that hands results either to a target fragment through onActivityResult or,
 * with no target, to a hosting activity that implements ResultListener. The request code is kept
 * across recreation through the saved state, and the activity listener is bound only when the code
 * is known. receivedEvents records the order of attach, save-state and detach events since the
 * latest attach. deliverResult uses it to allow delivery to a target that is not added, and passes
 * it along in the result intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ResultReceiverDialog")
public class ResultReceiverDialog extends DialogFragment {
	enum LifecycleEvent{SAVE_STATE, RESTORE_STATE, ATTACH, DETACH}

	public interface ResultListener {
		void onResult(RequestCode requestCode, int resultCode, Intent data);
	}

	private ResultListener resultListener;
	private RequestCode requestCode = RequestCode.UNKNOWN;
	/**
	 * Insertion-ordered set: the latest attach clears it, and a repeated event is kept once, so
	 * two saves after an attach still give ATTACH then SAVE_STATE.
	 */
	private final Set<String> receivedEvents = new LinkedHashSet<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// onAttach runs before onCreate, so after recreation the request code was still
			// UNKNOWN there; the activity listener is bound here once the code is restored.
			requestCode = RequestCode.from(savedInstanceState.getInt("request_code", 0));
			if (getTargetFragment() == null && getActivity() instanceof ResultListener
					&& requestCode != RequestCode.UNKNOWN) {
				resultListener = (ResultListener) getActivity();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() == null) {
			boolean isListener = activity instanceof ResultListener;
			if (isListener && requestCode != RequestCode.UNKNOWN) {
				resultListener = (ResultListener) activity;
			}
		}
		receivedEvents.clear();
		receivedEvents.add(LifecycleEvent.ATTACH.toString());
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		resultListener = null;
		receivedEvents.add(LifecycleEvent.DETACH.toString());
	}

	/**
	 * Allows you to specify a request code for callback in case it will be asked before {@link #onAttach(Activity)} has been invoked
	 *
	 * @param requestCode actual request code
	 */
	public void setRequestCode(RequestCode requestCode) {
		this.requestCode = requestCode;
	}

	public RequestCode getRequestCode() {
		return requestCode;
	}

	protected void completeWithOk() {
		finishWithResult(Activity.RESULT_OK);
	}

	protected void completeWithCancel() {
		// A fragment embedded rather than shown as a dialog reports no cancel result.
		if (getShowsDialog()) {
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	/**
	 * @param resultCode result code to finish with
	 */
	protected void finishWithResult(int resultCode) {
		deliverResult(resultCode, new Intent());
	}

	/**
	 * @param resultCode result code to finish with
	 * @param data       data to finish with
	 */
	public void deliverResult(final int resultCode, @NotNull final Intent data) {
		// Without a target, the result goes to the activity listener if one is bound and is
		// dropped otherwise.
		if (getTargetFragment() == null) {
			if (resultListener != null) {
				resultListener.onResult(requestCode, resultCode, data);
			}
		} else {
			boolean added = getTargetFragment().isAdded();
			// A target that is not added still receives the result when the recorded events are
			// exactly attach then save state, with no detach after.
			if (added || hasAttachThenSaveOnly()) {
				data.putExtra("state_meta_data_key", new ArrayList<>(receivedEvents));
				getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("request_code", requestCode.id());
		receivedEvents.add(LifecycleEvent.SAVE_STATE.toString());
	}

	protected ResultListener getResultListener() {
		return resultListener;
	}

	public void attachTarget(final Fragment fragment, final RequestCode requestCode) {
		setTargetFragment(fragment, requestCode.id());
	}

	private boolean hasAttachThenSaveOnly(){
		// True only for the two-element sequence ATTACH, SAVE_STATE in that order.
		List<String> strings = new ArrayList(receivedEvents);
		return !(strings.size() != 2 || !strings.get(0).equals(LifecycleEvent.ATTACH.toString()) ||
				!strings.get(1).equals(LifecycleEvent.SAVE_STATE.toString()));
	}
}
