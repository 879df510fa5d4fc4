/*
 * Loads push filters for a subscriber and keeps at most one listener subscribed at a time.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;

public class PushFilterLoader {

	private final Context context;
	private final CommonDataManager dataManager;
	private OnFiltersLoadedListener loadListener;
	private final OnFiltersLoadedListener.Subscriber subscriber;

	public PushFilterLoader(Context context, OnFiltersLoadedListener.Subscriber subscriber) {
		this.context = context;
		this.subscriber = subscriber;
		dataManager = CommonDataManager.from(context);
	}

	public void loadFilters() {
		// Unsubscribing the previous listener means only the latest load reports to the
		// subscriber.
		if (loadListener != null) {
			loadListener.unsubscribe();
		}

		loadListener = new OnFiltersLoadedListener(subscriber);
		// the folders' items first, so the loaded filters list every folder
		dataManager.submitRequest(new PushFolderFiltersCommand(context));
		dataManager.submitRequest(new LoadFiltersDbCommand(context), loadListener);
	}

	/**
	 * Calling this again, or before any load, does nothing, because the listener is set to null
	 * after unsubscribing.
	 */
	public void cancelLoading() {
		if (loadListener != null) {
			loadListener.unsubscribe();
			loadListener = null;
		}
	}
}
