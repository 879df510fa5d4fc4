/*
 * Routes access failures to one specialized processor per ErrorState. The constructor registers
 * eight processors, each into a list used to fan out setHost, notifyHostStateChanged and clear,
 * and into a map from ErrorState used when an AccessEvent is visited. As the error delegate, each
 * failure callback goes straight to its processor; as the visitor, each visited event is queued as
 * a callback on the processor for the event's current state. Result and login callbacks from the
 * host, for pin, permission, resume and folder login, are forwarded to the processor waiting on
 * them.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import unnamed.FolderLoginListener;

public class CompositeAccessProcessor extends AccessProcessor<CompositeAccessProcessor.HostComposition>
		implements FolderLoginListener, AccessStateVisitorAcceptor.Visitor,
		AccessibilityErrorDelegate {

	private static final long serialVersionUID = 9085024615236691742L;
	private final PermissionAccessProcessor mPermissionAccessProcessor = new PermissionAccessProcessor();
	private final PinAccessProcessor mPinAccessProcessor = new PinAccessProcessor();
	private final FolderAccessProcessor mFolderAccessProcessor = new FolderAccessProcessor();
	private final AuthAccessProcessor mAuthAccessProcessor = new AuthAccessProcessor();
	private final DataManagerAccessProcessor mDataManagerAccessProcessor = new DataManagerAccessProcessor();
	private final ActivityResumedAccessProcessor mActivityResumedAccessProcessor = new ActivityResumedAccessProcessor();
	private final AccessibilityExceptionProcessor mAccessibilityExceptionProcessor = new AccessibilityExceptionProcessor();
	private final FolderResolveProcessor mFolderResolveProcessor = new FolderResolveProcessor();

	/**
	 * Fan-out order follows registration order in the constructor.
	 */
	private final List<AccessProcessor<? super HostComposition >> mAllProcessors = new ArrayList<AccessProcessor<? super HostComposition>>();

	/**
	 * Hashtable rejects null keys, so a visit with a null state throws NullPointerException rather
	 * than being skipped.
	 */
	private final Map<AccessStateVisitorAcceptor.ErrorState, AccessProcessor<?>> mTrackingMap = new Hashtable<AccessStateVisitorAcceptor.ErrorState, AccessProcessor<?>>();

	public CompositeAccessProcessor() {
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.DM_ACCESS_DENIED, mDataManagerAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.PERMISSION_ACCESS_DENIED, mPermissionAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.PIN_ACCESS_DENIED, mPinAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.AUTH_ACCESS_DENIED, mAuthAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.FOLDER_ACCESS_DENIED, mFolderAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.ACTIVITY_NOT_RESUMED, mActivityResumedAccessProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.FOLDER_NOT_RESOLVED, mFolderResolveProcessor);
		registerProcessor(AccessStateVisitorAcceptor.ErrorState.UNRECOVERABLE_ACCESS_ERROR, mAccessibilityExceptionProcessor);
	}

	/**
	 * Each state maps to one processor; registering a state twice would replace its map entry but
	 * add the processor to the list again.
	 */
	private void registerProcessor(AccessStateVisitorAcceptor.ErrorState state, AccessProcessor<? super HostComposition > processor) {
		mAllProcessors.add(processor);
		mTrackingMap.put(state, processor);
	}

	@Override
	public void setHost(@Nullable CompositeAccessProcessor.HostComposition host) {
		// The base host is set first, then every sub-processor gets the same host, which is why
		// HostComposition extends all their Host interfaces.
		super.setHost(host);
		for(AccessProcessor<? super HostComposition > processor: mAllProcessors) {
			processor.setHost(host);
		}
	}

	@Override
	public void notifyHostStateChanged() {
		super.notifyHostStateChanged();
		for(AccessProcessor<? super HostComposition > processor: mAllProcessors) {
			processor.notifyHostStateChanged();
		}
	}

	@Override
	public void clear() {
		super.clear();
		for(AccessProcessor<? super HostComposition > processor: mAllProcessors) {
			processor.clear();
		}
	}

	@Override
	public void onAuthAccessDenied(AccessCallBack callback, MailboxProfile profile) {
		mAuthAccessProcessor.onAuthAccessDenied(callback, profile);
	}

	@Override
	public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder folder) {
		mFolderAccessProcessor.onFolderAccessDenied(callback, folder);
	}

	@Override
	public void onPinAccessDenied(AccessCallBack callback) {
		mPinAccessProcessor.onPinAccessDenied(callback);
	}

	@Override
	public void onPermissionDenied(AccessCallBack callback, List<Permission> permissions) {
		mPermissionAccessProcessor.onPermissionDenied(callback, permissions);
	}

	@Override
	public void onDataManagerNotReady(AccessCallBack callback, DataManager dataManager) {
		mDataManagerAccessProcessor.onDataManagerNotReady(callback, dataManager);
	}

	@Override
	public void onAccessibilityException(AccessCallBack callback) {
		mAccessibilityExceptionProcessor.onAccessibilityException(callback);
	}

	@Override
	public void onActivityNotResumed(AccessCallBack callback) {
		mActivityResumedAccessProcessor.onActivityNotResumed(callback);
	}

	@Override
	public void onCannotResolveFolder(AccessCallBack callback, long folderId) {
		// The folder processor receives only the folder id.
		mFolderResolveProcessor.onCannotResolveFolder(folderId);
	}

	public void onPinActivityResult(int resultCode) {
		mPinAccessProcessor.onPinActivityResult(resultCode);
	}

	public void onPermissionGrantedResult(boolean isGranted) {
		mPermissionAccessProcessor.onPermissionGrantedResult(isGranted);
	}

	public void onActivityResumed() {
		mActivityResumedAccessProcessor.onActivityResumed();
	}

	@Override
	public void onAccessEventVisited(AccessEvent event, AccessStateVisitorAcceptor.ErrorState state) {
		// States with no registered processor, such as OK, are ignored, so successful events are
		// not queued.
		AccessProcessor processor = mTrackingMap.get(state);
		if(processor != null) {
			processor.addAccessCallback(event);
		}
	}

	@Override
	public void onFolderLoginCancelled(MailBoxFolder folder) {
		mFolderAccessProcessor.onFolderLoginCancelled(folder);
	}

	@Override
	public void onFolderLoginCompleted() {
		mFolderAccessProcessor.onFolderLoginCompleted();
	}

	@Override
	public void onFolderLoginDenied() {
		mFolderAccessProcessor.onFolderLoginDenied();
	}

	/**
	 * Only the folder processor is checked; pending events in the other processors are not
	 * counted.
	 */
	public boolean hasPendingFolderAccessEvents() {
		return mFolderAccessProcessor.hasPendingActions();
	}

	public void cancelFolderAccess() {
		// Clears only the folder processor, leaving the other processors untouched.
		mFolderAccessProcessor.clear();
	}

	/**
	 * Combines the Host interfaces of all eight sub-processors so one object can serve as host for
	 * each of them.
	 */
	public interface HostComposition
			extends AccessibilityExceptionProcessor.Host, ActivityResumedAccessProcessor.Host, AuthAccessProcessor.Host,
			DataManagerAccessProcessor.Host, FolderAccessProcessor.Host,
			FolderResolveProcessor.Host, PermissionAccessProcessor.Host, PinAccessProcessor.Host {
	}
}
