/*
 * Builds the mailbox side menu as one ListView over three stacked sections: the folder list, an
 * account section holding a single sign-out row, and a banner section filled by asynchronous ad
 * loading. Folder data arrives through LoadFoldersEvent, which pushes folders into
 * folderPresenter. Ad banners arrive through LoadMyTargetAdsEvent and onMailsLoaded. Clicks are
 * dispatched by the type of the clicked row to navigation, sign-out, banner or promo handling. A
 * context-changed listener, live between onViewCreated and onDestroyView, refreshes the login
 * label and the folders when the mailbox context switches. Analytics events are logged only while
 * the fragment is added to an activity.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AdLoadBuilder;
import unnamed.AnalyticsLoggerProvider;
import unnamed.BannerSection;
import unnamed.CleanConfirmDialog;
import unnamed.CommonUtils;
import unnamed.CompositeAdapter2;
import unnamed.DetachedContext;
import unnamed.FolderItemsAdapter;
import unnamed.FolderListAdapter;
import unnamed.FolderListAdapter2;
import unnamed.FolderSelectListener;
import unnamed.LifecycleTasks;
import unnamed.LogoutDialog;
import unnamed.MailFoldersAdapter;
import unnamed.MailsLoadedCallback;
import unnamed.MyTargetAdsManager;
import unnamed.SectionedMenuAdapter;

@LogConfig(logTag = "FoldersFragment", logLevel = Level.D)
public class FoldersFragment extends AbstractAccessFragment implements MailFoldersAdapter.FolderListListener, AdapterView.OnItemClickListener,
		FolderListAdapter.FolderCleanListener, MailsLoadedCallback{

	/**
	 * Assigned in onCreateView; refreshFolders and onItemClick null-check it because it is unset
	 * until the view is built.
	 */
	protected FolderListAdapter folderPresenter;
	protected ListView folderList;
	/**
	 * Hosting activity cast to FolderSelectListener in onAttach and cleared in onDetach;
	 * onFolderClick uses it without a null check, so folder clicks must only arrive while
	 * attached.
	 */
	private FolderSelectListener navigator;
	private TextView accountLoginView;
	/**
	 * Banner section adapter, built in onCreate rather than onCreateView so it already exists when
	 * the ad request started there delivers results to onMailsLoaded.
	 */
	private FolderListAdapter2 menuAdapter;
	private CommonDataManager dataManager;

    /**
     * Registered in onViewCreated and removed in onDestroyView, so a context switch never writes
     * into a torn-down view.
     */
    private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext context) {
            showAccountLogin();
            refreshFolders();
        }
    };

	/**
	 * Submits a LoadMyTargetAdsEvent for this fragment; requestAds hands it to AdLoadBuilder tied
	 * to ConnectionQuality.GOOD.
	 */
	private final Callable<Void> adsLoader = new Callable<Void>() {
		@Override
		public Void call() throws Exception {
			onAccessEvent(new LoadMyTargetAdsEvent(FoldersFragment.this));
			return null;
		}
	};

	/**
	 * Action bound to the sign-out row: shows LogoutDialog under the tag ExitDialog, wrapped in
	 * LifecycleTasks.runSafely for the current activity.
	 */
	private final Runnable exitAction = new Runnable() {
		@Override
		public void run() {
			LifecycleTasks.create(getActivity()).runSafely(new Runnable() {
				@Override
				public void run() {
					LogoutDialog.newInstance().show(getFragmentManager(), "ExitDialog");
				}
			}).get();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		navigator = CommonUtils.castTo(activity, FolderSelectListener.class);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		navigator = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
		menuAdapter = new FolderListAdapter2(getActivity());
		// Ads are requested once per fragment creation, and only when isAdsEnabled holds.
		requestAds();
	}

	private void requestAds() {
		if(isAdsEnabled()) {
			new AdLoadBuilder.Builder<Void>(getContext())
					.whenQuality(ConnectionQuality.GOOD, adsLoader)
					.build()
					.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		View inflated = inflater.inflate(R.layout.fragment_folders, container,
				false);
		accountLoginView = (TextView) inflated
				.findViewById(R.id.current_account_login);

		folderList = (ListView) inflated.findViewById(R.id.folder_list);
        folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Rows appear in the order sections are added: folders first, then the account section
		// with its single sign-out row, then the banner section.
		SectionedMenuAdapter menu = new SectionedMenuAdapter(getActivity());
		folderPresenter = new FolderListAdapter(getActivity(), this, this);
		// Starts the folder load right after folderPresenter is built, because LoadFoldersEvent
		// writes the folders into it.
		onDataChanged();
		menu.addSection(new CompositeAdapter2.Section(folderPresenter));
		// The sign-out row's title string is the value FoldersAdapter.getView compares against
		// when tagging this row.
		menu.addSection(new CompositeAdapter2.Section(getString(R.string.mapp_mails_account), new FoldersAdapter(getActivity(), Arrays
				.asList(new SectionedMenuAdapter.MenuItem2(exitAction,
								R.drawable.ic_sign_out,
								getString(R.string.contactlistmenu_quit))))));
		menu.addSection(new CompositeAdapter2.Section(menuAdapter));

		folderList.setAdapter(menu);
		folderList.setOnItemClickListener(this);
		return inflated;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs here, not in onCreate, because showAccountLogin needs accountLoginView from
        // onCreateView.
        dataManager.addContextChangedListener(contextChangedListener);
        showAccountLogin();
		refreshFolders();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
	public void onDestroyView() {
		if (folderPresenter != null) {
			folderPresenter.unregister();
		}
        dataManager.removeContextChangedListener(contextChangedListener);
        super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showAccountLogin() {
		// A null profile leaves the previous login text in place rather than clearing it.
		MailboxProfile profile = dataManager.getMailboxContext().getProfile();
		if (profile != null) {
			accountLoginView.setText(profile.getLogin());
		}
	}


	private void refreshFolders() {
		if (folderPresenter != null) {
			// Does nothing until onCreateView has built folderPresenter.
			folderPresenter.notifyListener();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The runtime type of the row picks the handler: menu items run their own action, appwall
		// banners and the promo section go to ad handling, and folders navigate. Any other row
		// type is ignored.
		Object item = parent.getItemAtPosition(position);
		if (item instanceof SectionedMenuAdapter.MenuItem2) {
			((SectionedMenuAdapter.MenuItem2) item).action.run();
		} else if (item instanceof NativeAppwallBanner) {
			onAppwallBannerClick(((NativeAppwallBanner) item), position);
		} else if (item instanceof BannerSection) {
			startActivity(new Intent(getActivity(), AllAppsPromoActivity.class));
		} else if (item instanceof MailBoxFolder) {
			// Folder clicks are ignored while folderPresenter is unset or the adapter returns null
			// for the position.
			if (folderPresenter != null) {
				MailBoxFolder folder = (MailBoxFolder) parent.getAdapter().getItem(position);
				if (folder != null) {
					onFolderClick(folder);
				}
			}
		}
	}

	@Analytics
	private void onAppwallBannerClick(@NotNull NativeAppwallBanner item, int position) {
		// Reports the click to the ads manager first, then asks the banner adapter to redraw.
		MyTargetAdsManager.from(getContext()).onBannerClick(item);
		menuAdapter.notifyDataSetChanged();
		// isAdded() decides logging: a DetachedContext stands for having no activity, and the
		// final check skips the event in that case. Every tracking method below follows the same
		// pattern.
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("Action", String.valueOf("App_Click"));
		eventParams.put("App_name", String.valueOf(item.getTitle()));
		// position is the index in the combined list of all sections, not the index within the
		// banner section.
		eventParams.put("adPosition", String.valueOf(position));
		if (!(context instanceof DetachedContext)) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("FolderList_Action", eventParams);
	}

	@Analytics
	public void onFolderClick(@NotNull MailBoxFolder folder) {
		// Navigation happens first, so it still occurs when the analytics event is skipped.
		navigator.onFolderSelected(folder);
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("Action", String.valueOf("Folder_Click"));
		FolderStatistics folderStatistics = new FolderStatistics();
		eventParams.put("Folder_name", String.valueOf(folderStatistics.getFolderStatisticName(folder.getId())));
		// FolderStatistics.isFolderHidden always returns false, so only the attachment check can
		// suppress this event.
		boolean hiddenFolder = folderStatistics.isFolderHidden();
		if (!(context instanceof DetachedContext) && !hiddenFolder) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("FolderList_Action", eventParams);
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		// Only confirmed results are tracked; super always runs, so other request codes keep their
		// base handling.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CLEAR_BIN:
					trackClearBin();
					break;
				case CLEAR_SPAM:
					trackClearSpam();
					break;
				default:
					break;
			}
		}
		super.onRequestResult(requestCode, resultCode, data);
	}


	@Analytics
	private void trackClearBin() {
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("Action", String.valueOf("ClearBin"));
		if (!(context instanceof DetachedContext)) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("FolderList_Action", eventParams);
	}

	@Analytics
	private void trackClearSpam() {
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("Action", String.valueOf("ClearSpam"));
		if (!(context instanceof DetachedContext)) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("FolderList_Action", eventParams);
	}

	@Override
	public void onCleanRequested(MailBoxFolder folder) {
		// Only the spam and trash folders have a clean dialog; a request for any other folder id
		// is ignored.
		if (folder.getId().longValue() == MailBoxFolder.FOLDER_ID_SPAM) {
			showClearSpamDialog();
		} else if (folder.getId().longValue() == MailBoxFolder.FOLDER_ID_TRASH) {
			showClearBinDialog();
		}
	}

	private void showClearSpamDialog() {
		final CleanConfirmDialog cleanConfirmDialog = CleanConfirmDialog.newInstance(MailBoxFolder.FOLDER_ID_SPAM);
		// The dialog reports back through onRequestResult with CLEAR_SPAM, which leads to
		// trackClearSpam on RESULT_OK.
		cleanConfirmDialog.setTarget(FoldersFragment.this, RequestCode.CLEAR_SPAM);
		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state, at the cost that it may not be restored.
		getFragmentManager().beginTransaction().add(cleanConfirmDialog, "CleanConfirmDialog").commitAllowingStateLoss();
	}

	private void showClearBinDialog() {
		final CleanConfirmDialog cleanConfirmDialog = CleanConfirmDialog.newInstance(MailBoxFolder.FOLDER_ID_TRASH);
		cleanConfirmDialog.setTarget(FoldersFragment.this, RequestCode.CLEAR_BIN);
		getFragmentManager().beginTransaction().add(cleanConfirmDialog, "CleanConfirmDialog").commitAllowingStateLoss();
	}

	@Override
	public void onDataChanged() {
		// Each data change queues a fresh LoadFoldersEvent rather than touching the adapter
		// directly, so folder reads go through onAccessEvent and its AccessCallBackHolder.
		onAccessEvent(new FoldersFragment.LoadFoldersEvent(this));
	}

	@Override
	public void onMailsLoaded(List<BannerSection> result) {
		// Receives the banner sections delivered by LoadMyTargetAdsEvent and replaces the banner
		// section's content with them.
		menuAdapter.setSections(result);
	}

	@Analytics
	public void trackMenuOpen() {
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		LinkedHashMap<String, String> eventParams = new LinkedHashMap<String, String>();
		if (!(context instanceof DetachedContext)) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MenuOpen_Action", eventParams);
	}

	@Keep
	private String getCurrentFolderName() {
        // Casts the hosting activity to AccessibilityErrorDelegate, so that activity must
        // implement it or a ClassCastException is thrown. @Keep stops code shrinking from removing
        // the method.
        MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null),
                dataManager.getCurrentFolderId());
        return folder == null ? null : folder.getName();
    }

	@Analytics
	public void trackFoldersView() {
		menuAdapter.notifyDataSetChanged();
		ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		eventParams.put("adEnabled", String.valueOf(isAdsEnabled()));
		// A missing folder yields null, which String.valueOf turns into the text "null".
		eventParams.put("CurrentFolder", String.valueOf(getCurrentFolderName()));
		// adQty is the banner adapter's row count at the moment of logging.
		eventParams.put("adQty", String.valueOf(getAdsCount()));
		if (!(context instanceof DetachedContext)) AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("FolderList_View", eventParams);
	}

	private boolean isAdsEnabled() {
		// Both BaseSettingsActivity.c for the activity and the adman_enable resource flag must be
		// true.
		return (BaseSettingsActivity.c(getActivity()) && getResources().getBoolean(R.bool.adman_enable));
	}

	private int getAdsCount() {
		return menuAdapter.getCount();
	}

	public void clearAdapter() {
		menuAdapter.clear();
	}

	static class LoadFoldersEvent extends FragmentAccessEvent<FoldersFragment> {
		private static final long serialVersionUID = 6782936204837316901L;

		protected LoadFoldersEvent(FoldersFragment foldersFragment) {
			super(foldersFragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder)
				throws AccessibilityException {
			// Throws if the fragment is gone, so the event aborts before any data is read.
			FoldersFragment fragment = getFragmentOrThrow();
			List<MailBoxFolder> folders = fragment.dataManager
					.getAllFolders(accessCallBackHolder);
			// Writes straight into folderPresenter; onCreateView fires this event only after that
			// adapter exists.
			fragment.folderPresenter.setFolders(folders);

			// Completion is signalled only after the folders are set.
			onEventComplete();
		}

		@Override
		public boolean onCancelled() {
			FoldersFragment fragment = getFragment();
			// While the fragment is still attached, the app restarts at ClearTaskActivity in a
			// cleared task and the current activity finishes, and true reports the cancel as
			// handled. Otherwise nothing happens and false is returned.
			if (fragment != null && fragment.isAdded()) {
				Activity activity = fragment.getActivity();
				Intent clearTopIntent = new Intent(activity,
						ClearTaskActivity.class);
				clearTopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(clearTopIntent);
				activity.finish();
				return true;
			} else {
				return false;
			}
		}
	}

	public static class FolderStatistics {

		public String getFolderStatisticName(Long folderId) {
			return MailBoxFolder.getStatisticName(folderId);
		}

		public boolean isFolderHidden() {
			return false;
		}
	}

	class FoldersAdapter extends FolderItemsAdapter {

		public FoldersAdapter(Context context, List<SectionedMenuAdapter.MenuItem2> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			SectionedMenuAdapter.MenuItem2 menuItem = getItemAt(position);
			// Finds the sign-out row by comparing its title with the sign-out string, so the label
			// and this check must use the same resource. The tag is stored under the key
			// R.id.folder_list.
			if (menuItem.getTitle().equals(getString(R.string.contactlistmenu_quit))) {
				view.setTag(R.id.folder_list,getString(R.string.tag_exit_button));
			}
			return view;
		}
	}

}
