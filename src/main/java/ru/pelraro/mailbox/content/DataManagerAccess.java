/*
 * Access check that passes only while the DataManager reports itself initialized.
 */
package ru.pelraro.mailbox.content;

public class DataManagerAccess implements Accessibility {
	private final DataManager mDataManager;
	
	public DataManagerAccess(DataManager dm) {
		mDataManager = dm;
	}
	
	@Override
	public void checkAccess() throws AccessibilityException {
		// The empty branch means success, and the method returns normally.
		if (mDataManager.isInitialized()) {
		} else {
			// Carries the manager so a handler can register on it and retry once it is ready.
			throw new DataManagerNotReadyException(mDataManager);
		}
	}
	
	public static class DataManagerNotReadyException extends AccessibilityException {
		private final DataManager mDataManager;
		
		public DataManagerNotReadyException(DataManager dm) {
			mDataManager = dm;
		}
		
		public DataManager getDataManager() {
			return mDataManager;
		}
	}

}
