/*
 * Recovers from a DataManager that is not ready. It stores the waiting callback, then retries
 * access once the manager is initialized, either at once or when the manager runs it as an
 * initialized listener.
 */
package ru.pelraro.mailbox.content;

public class DataManagerAccessProcessor extends AccessProcessor<DataManagerAccessProcessor.Host> implements Runnable {
	private static final long serialVersionUID = -284481461774767955L;

	public DataManagerAccessProcessor() {}

	public void onDataManagerNotReady(AccessCallBack callBack, DataManager dm) {
		addAccessCallback(callBack);
		// If initialization has already finished, it retries immediately instead of registering a
		// listener.
		if (!dm.isInitialized()) {
			dm.addInitializedListener(this);
		} else {
			retryAccess();
		}
	}
	
	@Override
	protected boolean isStateGoodEnoughForProblemResolve() {
		return super.isStateGoodEnoughForProblemResolve() && getHost().getDataManager().isInitialized();
	}

	@Override
	public void run() {
		retryAccess();
	}

    public interface Host {
        DataManager getDataManager();
    }
}
