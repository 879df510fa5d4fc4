/*
 * Shows the messages of the data manager's current folder and decides how they are loaded: as a
 * virtual-folder search, a filter search, a threaded list or a plain folder list, according to the
 * folder, the filter picked in the toolbar spinner and the threads preference. onCreate settles
 * the folder id. onCreateView restores the folder and filter before the base view is built.
 * onViewCreated registers a content observer, an account-context listener and a preference
 * listener, which later drive counter updates and rebuilds of the controller. An account switch, a
 * threads preference change and a new filter all rebuild the list with releaseAll followed by
 * reloadController, and the account and preference paths stop a running refresh first. The lazily
 * built filtersAdapter is shared state that links the spinner, the choice of controller, the saved
 * state and the search screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.MailListFiltersAdapter;
import ru.pelraro.fragments.mailbox.BaseAdvertisingFragment;
import ru.pelraro.fragments.mailbox.Filter;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.ThreadsController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

/**
 * Displays mail list for current folder
 */
@LogConfig(logLevel = Level.V, logTag = "MailsFragment")
public class MailsFragment extends BaseAdvertisingFragment {

    /**
     * Starts true and is false only between onResume and onPause; while it is true,
     * showEditModeTutorial does nothing.
     */
    private boolean isPaused = true;

    /**
     * Set from the host activity in onAttach and set back to null in onDetach;
     * showEditModeTutorial reports the avatar positions through it.
     */
    private AvatarsTutorialListener avatarsTutorialListener;

    /**
     * Built lazily by getFilterAdapter and then reused. onFolderReady sets it to null for folders
     * without filters, and an account change also sets it to null, so the next getFilterAdapter
     * call builds a new adapter. It is read for saved state, for the choice of controller and for
     * the filter index passed to search.
     */
    private MailListFiltersAdapter filtersAdapter;


    /**
     * Cached copy of the tutorial preference; once it has turned false, the preference is no
     * longer read.
     */
    private boolean editMenuTutorialPending = true;

    /**
     * Any change to these content types, covering accounts, folders, messages and thread
     * representations, calls updateCounters. It is registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private ResourceObserver resourceObserver = new ResourceChangeObserver(
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message",
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_thread_representation",
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_thread_representation");

    /**
     * Runs the edit-mode tutorial check each time the mail list reports that it was drawn.
     */
    private MailList.DrawListener listListener = new EditModeTutorialListener();

    /**
     * Registered in onViewCreated and unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new ThreadPreferenceActivity.ThreadsPreferenceChangeListener() {
        // The controller is rebuilt only when the wanted mode and the current controller type
        // differ. For example, if threads were just turned on for a thread-capable folder while an
        // OrdinaryFolderController is shown, the check is true != false and the list is rebuilt;
        // if a ThreadsController is already shown, the check is true != true and nothing happens.
        @Override
        protected void onThreadsPreferenceChanged(String login) {
            // The first save of an account's setting (threads on, as the default) asks for the
            // list already shown: rebuilding it would drop its running refresh.
            if (isCurrentAccount(login) && getActivity() != null
                    && isThreadModeEnabled(getCurrentFolder2().getId()) != getMessagesController() instanceof ThreadsController) {
                // The refresh is stopped and edit mode is left before the controller is released,
                // so neither outlives the list they belong to.
                getMessagesController().stopRefresh();
                resetEditMode();
                releaseAll();
                reloadController();
                refreshBanners();
            }
        }

        // True only for a non-empty login that equals the profile's login. With no profile,
        // currentLogin is null and the result is false.
        private boolean isCurrentAccount(String login) {
            MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
            String currentLogin = profile == null ? null : profile.getLogin();
            return !TextUtils.isEmpty(login) && login.equals(currentLogin);
        }
    };

    /**
     * Reads the avatar appearance preference and falls back to the default in the boolean resource
     * when the key was never written.
     */
    private boolean isAvatarsEnabled() {
        boolean avatarDefault = getResources().getBoolean(R.bool.prefs_appearance_avatar_default_value);
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefs_key_appearance_avatar", avatarDefault);
    }

    /**
     * The preference is read only while the cached flag is still true, and a key that was never
     * written counts as pending (true).
     */
    private boolean isEditMenuTutorialPending() {
        if(editMenuTutorialPending) {
            editMenuTutorialPending = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial_edit_menu_key", true);
        }
        return editMenuTutorialPending;
    }


    /**
     * apply() writes the preference asynchronously; later reads in this process already see the
     * new value.
     */
    private void saveEditMenuTutorialPending(boolean pending){
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("tutorial_edit_menu_key" , pending).apply();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        avatarsTutorialListener = CommonUtils.castTo(activity, AvatarsTutorialListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        avatarsTutorialListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preference defaults are initialised and marked as done only on a fresh creation, not
        // when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            BaseSettingsActivity.initDefaults(getActivity());
            BaseSettingsActivity.setDefaultsInitialized(getActivity(), true);
        }
        // The folder id is set only when the data manager has no current folder. It comes from the
        // saved state when there is one, and otherwise from the arguments.
        if (getCurrentFolder() == null) {
            if (savedInstanceState != null) {
                long folderId = savedInstanceState.getLong("extra_folder_id");
                getDataManager().setFolderId(folderId);
            } else {
                applyFolderIdFromArguments();
            }
        }
        setHasOptionsMenu(true);
    }

    /**
     * A folder saved with the filter adapter takes precedence over the current folder. The saved
     * filter index (0 when absent) is applied only if onFolderReady has left an adapter, which
     * happens only for folders that support filters.
     */
    private void restoreFolderState(@Nullable Bundle savedInstanceState) {
        MailBoxFolder restoredFolder = null;
        if (savedInstanceState != null) {
            restoredFolder = (MailBoxFolder) savedInstanceState.getSerializable("extra_filter_folder");
        }
        onFolderReady(restoredFolder == null ? getCurrentFolder2() : restoredFolder);
        if (savedInstanceState != null && filtersAdapter != null) {
            int filterIndex = savedInstanceState.getInt("extra_current_filter", 0);
            filtersAdapter.setSelectedIndex(filterIndex);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.mails_list;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs before super.onCreateView, so the filter adapter and its restored index already
        // exist while the rest of the view is built.
        restoreFolderState(savedInstanceState);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        restoreControllerIfChanged(savedInstanceState);
        setupRefresh();
        MailList list = (MailList) getRecyclerView();
        list.setDrawListener(listListener);
        return view;
    }

    /**
     * Compares the controller class name saved in onSaveInstanceState with the class of the
     * current controller, and releases everything only when they differ. For example, saved
     * "ThreadsController" against a current OrdinaryFolderController leads to releaseAll. It
     * returns early when there is no saved state or no saved name.
     */
    private void restoreControllerIfChanged(Bundle savedInstanceState) {
        if (savedInstanceState == null
                || !savedInstanceState.containsKey("extra_controller_configuration")
                || getMessagesController().getClass().getSimpleName().equals(savedInstanceState.getString("extra_controller_configuration"))) {
            return;
        }
        releaseAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called only for its side effect; the returned controller is not used here.
        getMessagesController();
        refreshFolderState();
        getDataManager().registerObserver(resourceObserver);
        getDataManager().addContextChangedListener(contextChangedListener);
        updateCounters();
        refreshBanners();
        // Registered here, but unregistered in onDestroy rather than onDestroyView.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Returns true whenever arguments exist. If the folder key is missing, Bundle.getLong yields
     * 0, and 0 is the id that gets set.
     */
    private boolean applyFolderIdFromArguments() {
        Bundle arguments = getArguments();
        boolean applied = false;
        if (arguments != null) {
            final long folderId = arguments.getLong("extra_folder_id");
            getDataManager().setFolderId(folderId);
            applied = true;
        }
        return applied;
    }

    /**
     * Clears the paused flag, queues an event that resets push notifications for the folder shown,
     * refreshes the headers and tells the host activity, which must implement MailViewListener,
     * that the open message was reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        onAccessEvent(new ResetPushNotificationsEvent(this));
        refreshFolderStatus();
        ((MailViewListener) getActivity()).onMessageReset();
    }

    /**
     * Uses refreshHeaders, whereas loadFolderData uses forceRefreshHeaders.
     */
    private void refreshFolderStatus() {
        getHeadersAccessor().refreshHeaders();
    }

    /**
     * Puts the counter drawable on the navigation icon before the base class rebuilds the menu;
     * the host must be a SlideStackActivity.
     */
    @Override
    public void invalidateMenu() {
        ((SlideStackActivity) getActivity()).setNavigationIcon(getCounterDrawable());
        super.invalidateMenu();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int result, Intent data) {
        super.onRequestResult(requestCode, result, data);
        // Request results are forwarded only when an endless controller exists.
        if (getEndlessController() != null)
            getEndlessController().handleRequestResult(requestCode, result, data);
    }


    /**
     * The filter index and folder are saved only while an adapter exists. The controller class
     * name is always saved, for restoreControllerIfChanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filtersAdapter != null) {
            outState.putInt("extra_current_filter", filtersAdapter.getSelectedIndex());
            outState.putSerializable("extra_filter_folder", filtersAdapter.getFolder());
        }
        outState.putString("extra_controller_configuration", getMessagesController().getClass().getSimpleName());
    }

    @Override
    public BaseMessagesController<?, ?> createMessagesController() {
        MailBoxFolder currentFolder = getCurrentFolder2();
        Filter currentFilter = getFilterAdapter(currentFolder).getCurrentFilter();
        BaseMessagesController controller;
        if (MailBoxFolder.isVirtual(currentFolder)) {
            final EmptyStateDecoration emptyStateTextResId = EmptyStateDecoration.forDefaultMails();
            controller = createVirtualController(MailboxSearch.createSearchForVirtualFolder(currentFolder.getId()), emptyStateTextResId);
        } else if (currentFilter != Filter.ALL) {
            controller = createVirtualController(currentFilter.getSearchFactory().createSearch(currentFolder), EmptyStateDecoration.forMessage(currentFilter.getEmptyTextResId()));
        } else if (isThreadModeEnabled(currentFolder.getId())) {
            controller = new ThreadsController(this, getRefreshLayout(), this, new HeadersRefreshCallback<>(), new ThreadEditMode(this), currentFolder);
        } else {
            controller = new OrdinaryFolderController(getActivity(), this,
                    getRefreshLayout(), this, new HeadersRefreshCallback<>(), new AnalyticsMailsEditController(this), currentFolder, getActivity());
        }
        // Every controller, whichever kind, gets the same wiring: the click action factory, this
        // fragment as selection observer and endless listener, and the banner click handler.
        controller.getMailsAdapter().setActionFactory(getClickFactory());
        controller.getMailsAdapter().setSelectionObserver(this);
        getEndlessController(controller).setListener(this);
        getEndlessController(controller).setBannerClickHandler(new BaseAdvertisingFragment.BannerClickHandler());
        return controller;
    }

    /**
     * Needs both the global threads setting and the folder's own support for threads.
     */
    private boolean isThreadModeEnabled(long folderId) {
        return SettingsActivity.isThreadsOn(getActivity()) && MailBoxFolder.isThreadEnabled(folderId);
    }

    @Override
    public void detachController(@NotNull BaseMessagesController controller) {
        super.detachController(controller);
        notifyMessageLoaded();
    }

    @Override
    public void onDestroyView() {
        // Unregistered with the view that onViewCreated registered them for, so a recreated view
        // registers them once again.
        getDataManager().unregisterObserver(resourceObserver);
        getDataManager().removeContextChangedListener(contextChangedListener);
        super.onDestroyView();
    }

    /**
     * Unregistered here, so that the preference listener added in onViewCreated does not outlive
     * the fragment.
     */
    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    /**
     * Leaves edit mode, drops the selected items and then refreshes the selection so that the list
     * stops showing them as checked.
     */
    protected void resetEditMode() {
        setEditMode(false);
        getAdapter().clearSelection();
        getAdapter().refreshSelection();
    }

    @Override
    public Advertising.Location getAdsLocation() {
        return Advertising.Location.FOLDER;
    }

    /**
     * Each virtual controller gets its own headers callback and analytics edit controller.
     */
    private VirtualFolderController createVirtualController(MailboxSearch search, EmptyStateDecoration emptyTextResId) {
        HeadersRefreshCallback headersCallback = new HeadersRefreshCallback<>();
        return new VirtualFolderController(this, getRefreshLayout(), headersCallback, this, emptyTextResId, search, new AnalyticsMailsEditController(this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isEditMode()) {
            return;
        }
        inflater.inflate(R.menu.mails, menu);
    }

    @NotNull
    private MailBoxFolder getCurrentFolder2() {
        MailBoxFolder folder = getCurrentFolder();
        if (folder == null) {
            folder = new MailBoxFolder();
            folder.setId(getDataManager().getCurrentFolderId());
            folder.setUnreadCount(0);
        }
        return folder;
    }


    @Override
    public void loadFolderData() {
        // the list's pull-to-refresh: asks the server, and its end stops the refresh spinner
        getHeadersAccessor().forceRefreshHeaders();
    }

    @Override
    public String buildTitle(int size, int editorSize) {
        return getMessagesController().buildEditModeTitle(editorSize);
    }

    @Override
    public void onFolderReady(MailBoxFolder folder) {
        if (MailBoxFolder.supportFilter(folder)) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            //never clear this title to null, it can be seen from outside by screen readers
            bar.setTitle("");
            attachFilterSpinner(bar, getFilterAdapter(folder));
        } else {
            filtersAdapter = null;
            setTitle(folder.getName(getActivity()));
        }
    }

    /**
     * A new spinner view is inflated only when the bar has no custom view or its custom view holds
     * no spinner; otherwise the existing spinner is rebound.
     */
    private void attachFilterSpinner(ActionBar bar, MailListFiltersAdapter filtersAdapter) {
        View customView = bar.getCustomView();
        if ((customView == null) || customView.findViewById(R.id.spinner) == null) {
            createFilterSpinner(bar, filtersAdapter);
        } else {
            bindFilterSpinner(customView, filtersAdapter);
        }
    }

    /**
     * The adapter is replaced only when the spinner is not already using this one, so rebinding
     * the same adapter leaves the spinner as it is.
     */
    private void bindFilterSpinner(View customView, MailListFiltersAdapter filtersAdapter) {
        Spinner spinner = (Spinner) customView.findViewById(R.id.spinner);
        if (spinner.getAdapter() == null || spinner.getAdapter() != filtersAdapter) {
            spinner.setAdapter(filtersAdapter);
        }
    }

    @SuppressLint("NewApi")
    private void createFilterSpinner(ActionBar bar, MailListFiltersAdapter filtersAdapter) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_spinner_custom_view, null);
        Spinner spinner = (Spinner) customView.findViewById(R.id.spinner);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setDropDownWidth(filtersAdapter.measureMaxWidth());
        }
        spinner.setAdapter(filtersAdapter);
        spinner.setSelection(filtersAdapter.getSelectedIndex());
        spinner.setOnItemSelectedListener(new FilterSelectedListener());
        bar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    @Analytics
    public void onMoveItem(Comparable<?> item) {
        super.onMoveItem(item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        // LinkedHashMap keeps the parameters in insertion order, here Action and then Thread.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Move"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @Override
    @Analytics
    public void onMoveItemToTrash(Comparable<?> item) {
        super.onMoveItemToTrash(item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @Override
    @Analytics
    public void onDeleteItem(Comparable<?> item) {
        super.onDeleteItem(item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @Override
    @Analytics
    public void onNoSpamItem(Comparable<?> item) {
        super.onNoSpamItem(item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkNoSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @Override
    @Analytics
    public void onSpamItem(Comparable<?> item) {
        super.onSpamItem(item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @Override
    @Analytics
    public void onSelectionCleared() {
        super.onSelectionCleared();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Show"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }


    @Override
    @Analytics
    public void markItem(MarkOperation status, Comparable<?> item) {
        super.markItem(status, item);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        params.put("Action", String.valueOf(status.getNameForLogger()));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Quick_Action", params);
    }

    @NotNull
    private MailListFiltersAdapter getFilterAdapter(MailBoxFolder folder) {
        if (filtersAdapter == null) {
            filtersAdapter = new MailListFiltersAdapter(getActivity(), folder);
        }
        filtersAdapter.setFolder(folder);
        return filtersAdapter;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        onAccessEvent(new RefreshAccessEvent(this));
    }

    @Override
    public String getFolderStatisticName() {
        MailBoxFolder currentFolder = getCurrentFolder2();
        return MailBoxFolder.getStatisticName(currentFolder.getId());
    }

    /**
     * Binds a permission to an activity so that callers can check for it and request it later.
     */
    public static class PermissionChecker {

        private final Permission permission;
        private final Activity activity;

        public PermissionChecker(Activity activity, Permission permission) {
            this.activity = activity;
            this.permission = permission;
        }

        public boolean shouldRequestPermission() {
            return permission.shouldBeRequested(activity);
        }

        /**
         * actionId is not used; the request always uses RequestCode.GET_PERMISSIONS_FOR_ACTIVITY.
         */
        public void requestPermission(int actionId) {
            permission.request(activity, RequestCode.GET_PERMISSIONS_FOR_ACTIVITY);
        }
    }


    public void notifyMessageLoaded() {
        getMailViewListener().onMessageLoaded();
    }


    @Override
    @Analytics
    public void reloadData() {
        super.reloadData();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Pull_to_Refresh"));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
    }

    @Override
    public void onProgress(int operationsCount, int progressPercent) {
        super.onProgress(operationsCount, progressPercent);
        if (getActivity() != null) {
            ((ProgressListener) getActivity()).onProgress(operationsCount, progressPercent);
        }
    }

    /**
     * On an account switch, the running refresh is stopped and edit mode is left before anything
     * is released. The activity's queued access events are dropped. filtersAdapter is set to null
     * so that a new adapter is built for the new context's folder. Then counters, notifications
     * and banners are updated for the new context.
     */
    private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext newContext) {
            BaseMessagesController controller = getMessagesController();
            controller.stopRefresh();
            resetEditMode();
            ((BaseMailActivity) getActivity()).clearAccessEvents();
            releaseAll();
            filtersAdapter = null;
            reloadController();
            updateCounters();
            clearNotification(newContext);
            refreshBanners();
        }
    };


    /**
     * Queued on pause. It pauses the endless controller only while a profile is logged in, and
     * then completes the event. An AccessibilityException from either OrThrow getter stops it
     * before onEventComplete.
     */
    static final class RefreshAccessEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = 2311850457046629062L;

        protected RefreshAccessEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            if (getDataManagerOrThrow().getMailboxContext().getProfile() != null) {
                getFragmentOrThrow().getEndlessController().pause();
            }
            onEventComplete();
        }
    }

    /**
     * Restricts the clearing of push notifications to the folder id of the current mailbox
     * context.
     */
    static class ResetPushNotificationsEvent extends MailsAbstractFragment.BaseResetPushNotificationsEvent<MailsFragment> {

        private static final long serialVersionUID = -8885928548075568948L;

        protected ResetPushNotificationsEvent(MailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder, CommonDataManager dm, MailsFragment fragment) {
            MailboxContext mailboxContext = dm.getMailboxContext();
            builder.setFolderId(mailboxContext.getFolderId());
        }
    }

    /**
     * Any change to a watched content type causes the counters to be recounted.
     */
    class ResourceChangeObserver extends ResourceObserver {
        public ResourceChangeObserver(String... uris) {
            super(uris);
        }

        @Override
        public void onChanged() {
            updateCounters();
        }
    }


    /**
     * Once the headers have refreshed, the saved selection state is restored on top of the new
     * rows.
     */
    class HeadersRefreshCallback<T extends MailItem<?>> extends BaseAdvertisingFragment.HeadersRefreshCallback<T> {
        private HeadersRefreshCallback() {
            super();
        }

        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            restoreSelectionState();
        }
    }

    /**
     * Spinner selections and action bar navigation selections both end up in selectFilter.
     */
    class FilterSelectedListener implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {
        private FilterSelectedListener() {
        }

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            selectFilter(itemPosition);
            return true;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectFilter(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * The list is rebuilt only when the picked filter differs from the current one, so picking
         * the selected entry again does nothing. The new index is stored before the reload, so
         * getCurrentFilter already returns the new filter at that point.
         */
        public void selectFilter(int itemPosition) {
            Filter filter = filtersAdapter.getFilter(itemPosition);
            if (!filtersAdapter.getCurrentFilter().equals(filter)) {
                filtersAdapter.setSelectedIndex(itemPosition);
                releaseAll();
                reloadController();
            }
        }
    }

    /**
     * Triggers the tutorial check after each draw of the list.
     */
    class EditModeTutorialListener implements MailList.DrawListener {
        private EditModeTutorialListener() {
        }

        @Override
        public void onDrawn() {
            showEditModeTutorial();
        }
    }

    /**
     * Requires avatars to be on, the fragment to be resumed and more than 2 items. It measures the
     * checkboxes of the 2nd and 3rd visible rows, at offsets 1 and 2. The first time, the avatars
     * are reported as shown and the pending flag is stored as false; on every later pass they are
     * reported as hidden. Nothing is reported when either point cannot be found.
     */
    private void showEditModeTutorial() {
        if(!isAvatarsEnabled() || isPaused || getAdapter().getItemCount() <= 2) return;
        EditModeTutorialView.AvatarsSize size = BaseSettingsActivity.isLargeAvatars(getActivity()) ?
                EditModeTutorialView.AvatarsSize.LARGE : EditModeTutorialView.AvatarsSize.SMALL;
        Point first = getAvatarPoint(1);
        Point second = getAvatarPoint(2);
        if(first != null && second != null) {
            EditModeTutorialView.AvatarsParams avatarsParams = new EditModeTutorialView.AvatarsParams(first, second, size);
            if(isEditMenuTutorialPending()) {
                avatarsTutorialListener.onAvatarsShown(avatarsParams);
                saveEditMenuTutorialPending(false);
            } else {
                avatarsTutorialListener.onAvatarsHidden(avatarsParams);
            }
        }
    }

    /**
     * index counts from the first visible row and needs more than index laid-out children. For
     * example, with 2 children, index 2 gives null. It also returns null when that row is not a
     * QuickActionView.
     */
    private Point getAvatarPoint(int index) {
        LinearLayoutManager layoutManager = getLayoutManager();
        if(layoutManager != null && layoutManager.getChildCount() > index) {
            View child = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition() + index);
            if(child instanceof QuickActionView) {
                return getCheckboxPoint((QuickActionView) child);
            }
        }
        return null;
    }

    // checkbox position relative to the list
    private Point getCheckboxPoint(QuickActionView child) {
        View checkbox = child.findViewById(R.id.checkbox);
        int[] listPosition = new int[2];
        int[] checkboxPosition = new int[2];
        getRecyclerView().getLocationInWindow(listPosition);
        checkbox.getLocationInWindow(checkboxPosition);
        // Both positions are window coordinates, so subtracting gives list-relative ones: a
        // checkbox at (120, 340) in a list at (0, 200) gives (120, 140).
        return new Point(checkboxPosition[0] - listPosition[0],
                checkboxPosition[1] - listPosition[1]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.toolbar_action_search:
                openSearch();
                break;
            case R.id.toolbar_action_new: {
                openNewMail();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Analytics
    private void openSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("extra_search_query", (Serializable) new MailboxSearch.Builder().setSearchText("").build());
        MailBoxFolder currentFolder = getCurrentFolder();
        intent.putExtra("use_open_animation", currentFolder != null);
        intent.putExtra("extra_folder", (Serializable) currentFolder);
        intent.putExtra("extra_prev_orientation", ((BaseMailActivity) getActivity()).getOrientation());
        intent.putExtra("extra_search_view_left_offset", getSearchViewLeftOffset());
        intent.putExtra("extra_folder_filter_index", filtersAdapter != null ? filtersAdapter.getSelectedIndex() : 0);
        startActivity(intent);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Search"));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
    }

    @Analytics
    private void openNewMail() {
        startActivity(WriteActivity.createActionIntent(getString(R.string.action_new_mail))
                .addCategory(Intent.CATEGORY_DEFAULT));
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("New"));
        if (!(context instanceof DetachedContext)) AnalyticsLogger.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
    }

    /**
     * Left edge of the visible part of the toolbar's search action, in the window's root
     * coordinates; it needs the toolbar and the search action to be present.
     */
    public int getSearchViewLeftOffset() {
        View v = getActivity().findViewById(R.id.toolbar).findViewById(R.id.toolbar_action_search);
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r.left;
    }
}
