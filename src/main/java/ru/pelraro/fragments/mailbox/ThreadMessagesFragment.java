/*
 * Shows the messages of one mail thread beneath a header row, starting from a
 * MailThreadRepresentation placed in the fragment arguments by newInstance. The arguments bundle
 * holds the current representation. Background access events read the data manager and call back
 * into the fragment: one replaces the representation, one finishes the activity when the thread
 * has no messages, and one clears the thread's push notifications. Header buttons and popup
 * actions go through editModeController to mark, flag, move, spam, delete or archive the whole
 * thread by its id. A ResourceObserver, registered in onCreate and unregistered in onDestroy,
 * reloads the representation and the message count when folder or thread content changes. The
 * quick-action overrides call the base class first and then log an analytics event while the
 * fragment is attached.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.ThreadMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.BannerListener2;
import unnamed.ThreadEditMode;
import unnamed.ThreadEditModeFactory;
import unnamed.ThreadHeaderAdapter;
import unnamed.WaitDialogMailsEditController;

@LogConfig(logLevel = Level.V, logTag = "ThreadMessagesFragment")
public class ThreadMessagesFragment extends BaseAdvertisingFragment implements ThreadHeaderPopupWindow.ThreadActionListener {

    /**
     * Comes from ThreadMessagesController in createThreadController. getThreadId, getFolderId,
     * updateThreadRepresentation and the toggles all read its thread, so they need the controller
     * to exist first.
     */
    private ThreadHeaderAdapter headerAdapter;
    /**
     * Built in onCreate from ThreadEditModeFactory with this fragment. Every thread action casts
     * it to EditModeController before calling it.
     */
    private ThreadEditMode editModeController;
    /**
     * This listener and the two below are handed to headerAdapter in createThreadController; each
     * one only forwards to the matching fragment method.
     */
    private final View.OnClickListener unreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onUnreadToggle();
        }
    };
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onFlagToggle();
        }
    };
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showHeaderPopup(v);
        }
    };
    /**
     * Watches the folder and thread-representation content types for the fragment's whole life,
     * from onCreate to onDestroy.
     */
    private ResourceObserver resourceObserver = new ThreadResourceObserver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editModeController = new ThreadEditModeFactory(this);
        // Pairs with the unregister in onDestroy. The observer's callbacks return early until
        // headerAdapter has been set.
        getDataManager().registerObserver(resourceObserver);
        // The thread id is read from the arguments, so the fragment must be created through
        // newInstance for this to work.
        getDataManager().onThreadLoaded(getThreadRepresentation().getMailThread().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queues an event that puts this thread's id into the notification-clearing
        // config.
        onAccessEvent(new ClearPushNotificationsEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getFolderStatisticName() {
        return MailBoxFolder.getStatisticName(getThreadRepresentation().getFolderId());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and runs before the base teardown.
        getDataManager().unregisterObserver(resourceObserver);
        super.onDestroy();
    }

    /**
     * Stores the representation under "mail_thread_representation". getThreadRepresentation and
     * setThreadRepresentation read and rewrite that same key.
     */
    public static ThreadMessagesFragment newInstance(MailThreadRepresentation mailThreadRepresentation) {
        Bundle args = new Bundle();
        args.putParcelable("mail_thread_representation", mailThreadRepresentation);
        ThreadMessagesFragment f = new ThreadMessagesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Collection<Detachable<?>> getDetachables(Intent intent) {
        // Removes the view transition extra from the intent before the base class collects
        // detachables from it.
        intent.removeExtra("extra_mail_view_transition");
        return super.getDetachables(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result is discarded. The call comes before updateThreadRepresentation, which
        // dereferences headerAdapter, and headerAdapter is set only in createThreadController.
        getMessagesController();
        setupRefresh();
        // Restores the saved action bar title, or uses an empty title on a first start.
        setTitle(getAbTitle(savedInstanceState));
        setHasOptionsMenu(true);
        refreshBanners();
        updateThreadRepresentation();
        getRecyclerView().setTag(R.id.threads_recycler_tag_key, true);
    }

    private String getAbTitle(Bundle savedInstanceState) {
        // Returns "" when there is no saved state. Otherwise it returns the title stored by
        // onSaveInstanceState, or null if that key is absent.
        return savedInstanceState == null ? "" : savedInstanceState.getString("ab_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires the host to be an AppCompatActivity with a support action bar and a non-null
        // title.
        outState.putString("ab_title", (((AppCompatActivity) getActivity()).getSupportActionBar()).getTitle().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public BaseMessagesController<?, ?> createMessagesController() {
        // Builds the thread controller, then wires the adapter's click factory and selection
        // observer, the endless controller's listener and its banner click handler back to this
        // fragment.
        BaseMessagesController<?, ?> controller = createThreadController();
        controller.getMailsAdapter().setActionFactory(getClickFactory());
        controller.getMailsAdapter().setSelectionObserver(this);
        getEndlessController(controller).setListener(this);
        getEndlessController(controller).setBannerClickHandler(new BannerClickHandler());
        return controller;
    }

    private BaseMessagesController<?, ?> createThreadController() {
        ThreadMessagesController controller = new ThreadMessagesController(this,
                getRefreshLayout(),
                new RefreshHeadersListener(),
                this,
                new WaitDialogMailsEditController(this),
                getThreadRepresentation());
        // Keeps the header adapter for later thread lookups and attaches the overflow, unread and
        // flag click listeners to it.
        headerAdapter = controller.getHeaderAdapter();
        headerAdapter.setOverflowClickListener(moreClickListener);
        headerAdapter.setUnreadClickListener(unreadClickListener);
        headerAdapter.setFlagClickListener(flagClickListener);
        return controller;
    }

    @Override
    protected void attachController(@NotNull BaseMessagesController<?, ?> controller) {
        super.attachController(controller);
        // After every attach, the representation is reloaded so the header matches the cached
        // thread.
        updateThreadRepresentation();
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Holds the representation from newInstance at first; setThreadRepresentation later
        // replaces it.
        return getArguments().getParcelable("mail_thread_representation");
    }

    public void registerMailsObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().registerAdapterDataObserver(observer);
    }

    public void unregisterMailsObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getLayoutId() {
        return R.layout.thread_messages_fragment;
    }

    @Override
    public String buildTitle(int selectedCount, int totalCount) {
        // The title shows only the total count and ignores the selection. For example, 2 selected
        // of 7 gives "7".
        return String.valueOf(totalCount);
    }

    @Override
    public void loadFolderData() {
        // the thread's pull-to-refresh: asks the server, and its end stops the refresh spinner
        getHeadersAccessor().forceRefreshHeaders();
    }

    public void refreshHeaders() {
        // Unlike loadFolderData, this uses the non-forced refreshHeaders.
        getHeadersAccessor().refreshHeaders();
    }

    @Override
    public Advertising.Location getAdsLocation() {
        return Advertising.Location.THREAD;
    }

    public List<MailMessage> getMessages() {
        // Returns a new empty list when there is no view. Otherwise it returns the adapter's
        // items, cast unchecked to MailMessage.
        return getView() == null ? new ArrayList<>() : (List<MailMessage>) getMessagesController().getMailsAdapter().getItems();
    }

    private void startUndoActivity(Intent intent) {
        // Acts only when an undo string is present. It opens SlideStackActivity carrying that
        // string, with clear-top and no animation, then removes the extra from the source intent
        // so a later call cannot open it again.
        if (intent.hasExtra("extra_undo")) {
            Intent newIntent = new Intent(getActivity(), SlideStackActivity.class);
            newIntent.putExtra("extra_undo", intent.getStringExtra("extra_undo"));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(newIntent);
            intent.removeExtra("extra_undo");
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent params) {
        // A successful spam, move, remove or archive on the thread finishes the activity, then
        // offers undo through startUndoActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (isThreadActionRequest(requestCode)) {
                getActivity().finish();
                startUndoActivity(params);
            }
        }
        // Any mail request, whatever its result, triggers a recount of the thread, which may close
        // the screen if no messages are left.
        if (isMailRequest(requestCode)) {
            onAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, params));
        }
        super.onRequestResult(requestCode, resultCode, params);
    }

    @Override
    public void onFolderReady(MailBoxFolder folder) {
        setTitle("");
    }

    @Override
    protected void setEditMode(boolean isEditMode) {
        super.setEditMode(isEditMode);
        getMessagesController();
        // The header is disabled while edit mode is on.
        headerAdapter.setEnabled(!isEditMode);
    }

    /**
     * Returns true only when the action is SPAM, MOVE, REMOVE or ARCHIVE and the entity is THREAD.
     * For example, MOVE on a MAIL entity gives false.
     */
    public static boolean isThreadActionRequest(RequestCode requestCode) {
        boolean isThreadAction = false;
        EntityAction action = EntityAction.from(requestCode);
        if (action == EntityAction.SPAM || action == EntityAction.MOVE || action == EntityAction.REMOVE || action == EntityAction.ARCHIVE) {
            isThreadAction = true;
        }
        boolean isThreadRequest = EntityAction.getEntity(requestCode) == EntityAction.Entity.THREAD;
        return isThreadAction && isThreadRequest;
    }

    public static boolean isMailRequest(RequestCode requestCode) {
        // Returns true for any request whose entity is MAIL, and also for READ_MAIL.
        return EntityAction.getEntity(requestCode) == EntityAction.Entity.MAIL || requestCode == RequestCode.READ_MAIL;
    }

    private void refreshThreadsCount() {
        // With a null intent, the event finishes the activity on a zero count only if the fragment
        // is resumed, and it never starts undo.
        onAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, null));
    }

    /**
     * This and the next three ThreadActionListener callbacks act on the whole thread by its id.
     * Move passes the header thread's folder id as the source folder.
     */
    @Override
    public void onMoveToFolder() {
        ((EditModeController) editModeController).moveToFolder(getFolderId(), new Comparable[]{getThreadId()});
    }

    @Override
    public void onMarkSpam() {
        ((EditModeController) editModeController).markAsSpam(getThreadId());
    }

    @Override
    public void onDelete() {
        ((EditModeController) editModeController).moveToTrashOrRemove(getThreadId());
    }

    @Override
    public void onArchive() {
        ((EditModeController) editModeController).archive(getThreadId());
    }

    public void onUnreadToggle() {
        // Decides from the header's current thread: an unread thread gets UNREAD_UNSET, a read
        // thread gets UNREAD_SET.
        if (headerAdapter.getThread().isUnread()) {
            markRead();
        } else {
            markUnread();
        }
    }

    public void onFlagToggle() {
        // A flagged thread gets FLAG_UNSET, an unflagged thread gets FLAG_SET.
        if (headerAdapter.getThread().isFlagged()) {
            unflag();
        } else {
            flag();
        }
    }

    /**
     * Each mark helper passes a one-element id array holding the thread id.
     */
    private void markUnread() {
        ((EditModeController) editModeController).applyMark(MarkOperation.UNREAD_SET, new Comparable[]{getThreadId()});
    }

    private void markRead() {
        ((EditModeController) editModeController).applyMark(MarkOperation.UNREAD_UNSET, new Comparable[]{getThreadId()});
    }

    private void unflag() {
        ((EditModeController) editModeController).applyMark(MarkOperation.FLAG_UNSET, new Comparable[]{getThreadId()});
    }

    private void flag() {
        ((EditModeController) editModeController).applyMark(MarkOperation.FLAG_SET, new Comparable[]{getThreadId()});
    }

    private void setThreadRepresentation(MailThreadRepresentation thread) {
        // Writes the representation back to the arguments so later getThreadRepresentation calls
        // see it, then refreshes the header.
        getArguments().putParcelable("mail_thread_representation", thread);
        headerAdapter.setThread(thread);
    }

    public void showHeaderPopup(View anchor) {
        // The popup lists every ThreadAction value, reports choices to this fragment, and drops
        // below the anchor by the thread_header_popup_y_offset dimension.
        new ThreadHeaderPopupWindow(getActivity(), Arrays.asList(ThreadHeaderPopupWindow.ThreadAction.values()), this)
                .showAsDropDown(anchor, 0, getResources().getDimensionPixelSize(R.dimen.thread_header_popup_y_offset));
    }

    public String getThreadId() {
        // Read from the header adapter's thread, so it is valid only after the controller has been
        // created.
        return headerAdapter.getThread().getMailThread().getId();
    }

    private void updateThreadRepresentation() {
        MailThreadRepresentation thread = headerAdapter.getThread();
        // The event looks this id up in the cached thread list of the given folder.
        onAccessEvent(new LoadThreadRepresentationEvent(this, thread.getMailThread().getId(), thread.getFolderId()));
    }

    @Override
    @Analytics
    public void markItem(MarkOperation operation, Comparable<?> id) {
        super.markItem(operation, id);
        ContextWrapper context;
        // Uses the activity only when the fragment is added; otherwise it uses a DetachedContext,
        // which the check below excludes from logging.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Gives a map such as Thread=true, Action=<the operation's logger name>. LinkedHashMap
        // keeps this insertion order, so Thread comes first here, while the handlers below put
        // Action first.
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        params.put("Action", String.valueOf(operation.getNameForLogger()));
        // nothing is logged while the fragment is detached
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onMoveItem(Comparable<?> id) {
        // Same logging pattern as markItem, with the fixed action "Move", after the base class
        // handles the item.
        super.onMoveItem(id);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Move"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onMoveItemToTrash(Comparable<?> id) {
        // Logs the action "MoveToBin" after the base class handles the item.
        super.onMoveItemToTrash(id);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onDeleteItem(Comparable<?> id) {
        // Logs the action "Delete" after the base class handles the item.
        super.onDeleteItem(id);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onNoSpamItem(Comparable<?> id) {
        // Logs the action "MarkNoSpam" after the base class handles the item.
        super.onNoSpamItem(id);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkNoSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onSpamItem(Comparable<?> id) {
        // Logs the action "MarkSpam" after the base class handles the item.
        super.onSpamItem(id);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void onSelectionCleared() {
        // Clearing the selection logs the action "Show".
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
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getLogger(context).logEvent("MessageList_Quick_Action", params);
        }
    }

    /**
     * Reads the folder's cached thread list and installs the first representation whose thread id
     * matches. If nothing matches, the current representation is kept.
     */
    static class LoadThreadRepresentationEvent extends FragmentAccessEvent<ThreadMessagesFragment> {
        private static final long serialVersionUID = 3498030758494357826L;
        private final String mThreadId;
        private final long mFolderId;

        private LoadThreadRepresentationEvent(ThreadMessagesFragment fragment, String threadId, long folderId) {
            super(fragment);
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The cache is read by folder id, with this event registered as the completion
            // listener.
            List<MailThreadRepresentation> threads = getDataManagerOrThrow().getThreadsLoader().getFromCache(mFolderId)
                    .withAccessCallBack(holder).withCompleteListener(this).load();
            ThreadMessagesFragment fragment = getFragmentOrThrow();
            for (MailThreadRepresentation representation : threads) {
                if (representation.getMailThread().getId().equals(mThreadId)) {
                    fragment.setThreadRepresentation(representation);
                    break;
                }
            }
        }
    }

    private long getFolderId() {
        return headerAdapter.getThread().getFolderId();
    }

    /**
     * Fills the notification-clearing config with this fragment's thread id.
     */
    static class ClearPushNotificationsEvent extends BaseResetPushNotificationsEvent<ThreadMessagesFragment> {
        protected ClearPushNotificationsEvent(ThreadMessagesFragment fragment) {
            super(fragment);
        }

        @Override
        public void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder, CommonDataManager dataManager, ThreadMessagesFragment fragment) {
            builder.setThreadId(fragment.getThreadId());
        }
    }

    public static class GetThreadMessagesCountInOrdinaryFoldersEvent extends FragmentAccessEvent<ThreadMessagesFragment> {
        private static final long serialVersionUID = 8798238734050612092L;
        /**
         * Starts at Integer.MAX_VALUE, so the count is non-zero until access computes the real
         * value.
         */
        private int count = Integer.MAX_VALUE;
        /**
         * Transient, so it is not serialized with the event; it may be null.
         */
        private final transient Intent intent;

        public GetThreadMessagesCountInOrdinaryFoldersEvent(ThreadMessagesFragment fragment, Intent intent) {
            super(fragment);
            this.intent = intent;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            String threadId = getFragmentOrThrow().getThreadId();
            // The count comes from a refresh of the thread's messages, not from the cache.
            count = getDataManagerOrThrow().getThreadMessagesLoader().refresh(threadId).countOf();
            // Finishes the activity when the thread is empty and the fragment is either resumed or
            // the intent carries undo. For example, a count of 0 with a paused fragment and no
            // undo extra leaves the screen open.
            if ((getFragmentOrThrow().isResumed() || hasUndoExtra(intent)) && count == 0) {
                getFragmentOrThrow().getActivity().finish();
                if (intent != null) {
                    getFragmentOrThrow().startUndoActivity(intent);
                }
            }
            // Completion is reported whether or not the activity was finished.
            onEventComplete();
        }

        private boolean hasUndoExtra(final Intent intent) {
            return intent != null && this.intent.hasExtra("extra_undo");
        }
    }

    /**
     * On a change it reloads the representation and the message count; on invalidation it reloads
     * only the representation.
     */
    class ThreadResourceObserver extends ResourceObserver {
        public ThreadResourceObserver() {
            super("vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
                    "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_thread_representation",
                    "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_thread_representation");
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // Notifications that arrive before createThreadController has run are ignored, because
            // updateThreadRepresentation would dereference headerAdapter.
            if (headerAdapter == null) {
                return;
            }
            updateThreadRepresentation();
            refreshThreadsCount();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            if (headerAdapter == null) {
                return;
            }
            updateThreadRepresentation();
        }
    }

    class RefreshHeadersListener extends HeadersRefreshCallback<MailMessage> {
        private RefreshHeadersListener() {
            super();
        }

        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            // After a headers refresh completes, the previous selection is restored.
            restoreSelectionState();
        }
    }
}
