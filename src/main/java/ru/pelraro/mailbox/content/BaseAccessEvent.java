/*
 * Base for access events bound to a fragment: each access-denied callback records an ErrorState,
 * forwards the call to the host activity acting as AccessibilityErrorDelegate, and marks the event
 * as not logically complete while that delegate handles it. onAccessed resets the state to OK and
 * completion to true. acceptVisitor hands the event and its latest ErrorState to a visitor, so a
 * processor such as CompositeAccessProcessor can queue the event under the handler for that state.
 * The delegate is dropped on detach and read again from the activity on attach.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import javax.annotation.CheckForNull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;

@LogConfig(logTag = "BaseAccessEvent", logLevel = Level.D)
abstract public class BaseAccessEvent< T extends Fragment> extends DetachableCompleteListener<T > implements
		AccessEvent< T >, AccessStateVisitorAcceptor {

	private static final long serialVersionUID = 4528590624445662713L;

	/**
	 * Starts true; denial callbacks clear it only when a delegate received them, so with no
	 * delegate the event still counts as complete.
	 */
	private boolean mIsLogicallyComplete = true;

	private ErrorState mErrorState = ErrorState.OK;

	/**
	 * Transient, so it is null after deserialization until onAttach sets it again; every forward
	 * checks it for null first.
	 */
	private transient AccessibilityErrorDelegate mErrorDelegate;

	BaseAccessEvent(T fragment) {
		super(fragment);
		// The cast throws ClassCastException if the activity does not implement
		// AccessibilityErrorDelegate, while a null activity simply yields a null delegate.
		mErrorDelegate = (AccessibilityErrorDelegate) fragment.getActivity();
	}

	@Override
	public boolean onCancelled() {
		T fragment = getFragment();
		// Finishes the host activity only while the fragment is attached; true is returned in
		// every case.
		if (fragment != null && fragment.isAdded()) {
			fragment.getActivity().finish();
		}
		return true;
	}

	@Override
	public void onAccessDenied() {

	}

	@CheckForNull
	@Nullable
	public CommonDataManager getDataManager() {
		Context appContext = getAppContext();
		// Null when no application context is available, so callers must handle null or use
		// getDataManagerOrThrow.
		return appContext != null? CommonDataManager.from(appContext) : null;
	}

	@NotNull
	public CommonDataManager getDataManagerOrThrow() {
		CommonDataManager dataManager = getDataManager();
		if (dataManager == null) {
			throw createAccessNullPointerException("getDataManagerOrThrow()");
		}
		return dataManager;
	}

	@Override
	public void onAuthAccessDenied(AccessCallBack callback, MailboxProfile profile) {
		setErrorState(ErrorState.AUTH_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onAuthAccessDenied(callback, profile);
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onAccessed() {
		setErrorState(ErrorState.OK);
		mIsLogicallyComplete = true;
	}

	public final boolean isLogicallyComplete() {
		return mIsLogicallyComplete;
	}

	@Override
	public void onFolderAccessDenied(AccessCallBack callback,
			MailBoxFolder folder) {
		setErrorState(ErrorState.FOLDER_ACCESS_DENIED);
		// A null folder still records FOLDER_ACCESS_DENIED but is neither forwarded nor marks the
		// event incomplete.
		if (mErrorDelegate != null && folder != null) {
			mErrorDelegate.onFolderAccessDenied(callback, folder);
			mIsLogicallyComplete = false;
		}
	}

	public void setIsLogicallyComplete(boolean isLogicallyComplete) {
		this.mIsLogicallyComplete = isLogicallyComplete;
	}

	@Override
	public void onPinAccessDenied(AccessCallBack callback) {
		setErrorState(ErrorState.PIN_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onPinAccessDenied(callback);
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onActivityNotResumed(AccessCallBack callback) {
		setErrorState(ErrorState.ACTIVITY_NOT_RESUMED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onActivityNotResumed(callback);
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onPermissionDenied(AccessCallBack callback, List<Permission> permissions) {
		setErrorState(ErrorState.PERMISSION_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onPermissionDenied(callback, permissions);
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onDataManagerNotReady(AccessCallBack callback, DataManager dataManager) {
		setErrorState(ErrorState.DM_ACCESS_DENIED);
		if (mErrorDelegate != null) {
			mErrorDelegate.onDataManagerNotReady(callback, dataManager);
			mIsLogicallyComplete = false;
		}
	}

	@Override
	public void onAccessibilityException(AccessCallBack callback) {
		// Unlike the other denial callbacks, this one leaves the completion flag as it was.
		setErrorState(ErrorState.UNRECOVERABLE_ACCESS_ERROR);
		if (mErrorDelegate != null) {
			mErrorDelegate.onAccessibilityException(callback);
		}
	}

	@Override
	public void onCannotResolveFolder(AccessCallBack callback, long folderId) {
		setErrorState(ErrorState.UNRECOVERABLE_ACCESS_ERROR);
		// Completion is forced to true whether or not a delegate exists to receive the call.
		mIsLogicallyComplete = true;
		if (mErrorDelegate != null) {
			mErrorDelegate.onCannotResolveFolder(callback, folderId);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mErrorDelegate = null;
	}

	@Override
	public void onAttach(T fragment) {
		super.onAttach(fragment);
		// These checks run after super.onAttach; a null fragment or activity throws instead of
		// storing a null delegate.
		if (fragment == null) {
			throw new NullPointerException("fragment==null");
		}
		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			throw new NullPointerException("activity==null");
		}
		mErrorDelegate = (AccessibilityErrorDelegate) activity;
	}

	@Override
	public void onComplete(T fragment, CommandResult command) {
		//Do nothing
	}

	abstract public void onEventComplete();

	public void setErrorState(ErrorState errorState) {
		mErrorState = errorState;
	}

	@Override
	public void acceptVisitor(Visitor visitor) {
		// The visitor receives the state set by the most recent callback, OK if none has run.
		visitor.onAccessEventVisited(this, mErrorState);
	}
}
