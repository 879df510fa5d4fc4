/*
 * Base fragment for a mail message list. It builds a RecyclerView inside a SwipeRefreshLayout,
 * gets a messages controller from the subclass, and wires that controller's adapter,
 * endless-loading BannerListeners and edit-mode controller to the view. The selection count
 * decides "edit mode", which switches the menu, the title and the counter badge. Saved instance
 * state carries the selection across recreation and is dropped once the adapter accepts it. Folder
 * data and counters come from FragmentAccessEvent subclasses passed to onAccessEvent, which call
 * back into the fragment. Per-item click listeners send row actions to the edit-mode controller,
 * and a scroll listener prefetches the contents of visible mails once scrolling has been idle for
 * a second.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ShowNotificationTask;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.CompositeAdapter;
import unnamed.BannerListeners;
import unnamed.ResultCallback3;
import unnamed.MessageListAdapter;
import unnamed.Features;
import unnamed.BannerListener2;
import unnamed.HeadersController;
import unnamed.HeadersEventSource;
import unnamed.MarkActionListenerFactory;
import unnamed.MailItemAnimator;
import unnamed.CounterBadgeDrawable;
import unnamed.ProgressListener;
import unnamed.CommandResult;
import unnamed.BooleanCallback;
import unnamed.MailViewListener;
import unnamed.BoolProvider;
import unnamed.StringCallback;
import unnamed.ViewHost;
import unnamed.ScrollSlideAnimator;
import unnamed.TranslationSlideAnimator;
import unnamed.CommonUtils;

/**
 * Subclasses supply the controller, the layout, the title text and the folder loading. This class
 * owns the view wiring and the lifecycle order in which controllers are attached and released.
 */
@LogConfig(logLevel = Level.V, logTag = "MailsAbstractFragment")
public abstract class MailsAbstractFragment
        extends HeadersEventSource<HeadersEvent.HeadersHost<?>>
        implements BannerListeners.FolderSelectionListener, ResultCallback3<BaseMailMessagesAdapter.ItemViewHolder<MessageListAdapter.MessageViewHolder, ? extends MailItem<?>>>,
        BannerListener2, ProgressListener, BoolProvider {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PrefetchListener prefetchScrollListener;
    private ScrollSlideAnimator.AnimatorFactory scrollObserver;
    private ScrollSlideAnimator scrollStateManager;
    private View rootView;
    /**
     * Holds a header passed in while no controller exists. attachController hands it to the new
     * controller's adapter and clears it.
     */
    private MailViewFragment.HeaderInfo<?> pendingHeader;
    private BaseMessagesController<?, ?> messagesController;
    private CommonDataManager dataManager;
    /**
     * Built once and cached, so the instance added to the activity's state info in
     * createPrefetchListener is the same one removed in onPause.
     */
    private ScrollSlideAnimator.Completable edgeChecker;
    private RefreshListener refreshListener;
    private SwipeRefreshLayout refreshLayout;
    private MailIdCollector mailIdCollector;
    private CounterBadgeDrawable counterHelper;
    /**
     * Kept until restoreSelectionState succeeds. While it is non-null, isEditMode and
     * attachController also read it.
     */
    private Bundle savedState;
    /**
     * Set in onAttach and nulled in onDetach. getListTopOffset, onResult and the home button
     * dereference it, so they must run only while the fragment is attached.
     */
    private MailViewListener host;
    /**
     * The MailList asks this on scroll. It reports blocked whenever no selection is active.
     */
    private final MailList.ScrollBlocker selectionPredicate = new MailList.ScrollBlocker() {
        @Override
        public boolean isBlocked() {
            return !isEditMode();
        }
    };
    /**
     * Only the child at adapter position 0 gets a top inset, equal to the host's offset; all other
     * rows get zero. For example, an offset of 120 pushes the first row down 120px while the rest
     * follow normally.
     */
    private RecyclerView.ItemDecoration topOffsetDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            final boolean isZeroItem = parent.getChildViewHolder(view).getPosition() == 0;
            if (isZeroItem) {
                outRect.top = getListTopOffset();
                outRect.bottom = 0;
            } else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    };
    /**
     * Runs before every frame and pushes the current top offset into the controller's decor, so
     * the decor follows changes in the host's offset. Returning true lets the frame draw. It is
     * added in attachController and removed in detachController.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getMessagesController().getMailsDecor().setTopOffset(getListTopOffset());
            return true;
        }
    };
    /**
     * Supplies the per-row action listeners. Each listener holds the id of its mail and checks on
     * click that the id is still in the adapter.
     */
    private final MarkActionListenerFactory clickFactory = new MarkActionListenerFactory() {
        @Override
        public View.OnClickListener createUnreadListener(MarkOperation operation, Comparable invalid) {
            // Both mark factories build the same MarkClick. Only the MarkOperation passed in
            // decides what gets marked.
            return createMarkAsReadClick(operation, invalid);
        }

        @Override
        public View.OnClickListener createFlagListener(MarkOperation operation, Comparable invalid) {
            return createMarkAsUnreadClick(operation, invalid);
        }

        // Each listener is paired with the click whose action it names: MoveClick deletes (or
        // removes from the trash), DeleteClick marks spam, ArchiveClick unmarks spam, SpamClick
        // archives and FlagClick moves.
        @Override
        public View.OnClickListener createDeleteListener(Comparable invalid) {
            return createMoveClick(invalid);
        }

        @Override
        public View.OnClickListener createSpamListener(Comparable invalid) {
            return createDeleteClick(invalid);
        }

        @Override
        public View.OnClickListener createMoveListener(Comparable invalid) {
            return createFlagClick(invalid);
        }

        @Override
        public View.OnClickListener createArchiveListener(Comparable invalid) {
            return createSpamClick(invalid);
        }

        @Override
        public View.OnClickListener createUnspamListener(Comparable invalid) {
            return createArchiveClick(invalid);
        }

        public MailClickListener createMarkAsUnreadClick(MarkOperation operation,
                                                         Comparable<?> invalidation) {
            return new MarkClick(operation, invalidation);
        }

        public MailClickListener createMarkAsReadClick(MarkOperation operation,
                                                       Comparable<?> invalidation) {
            return new MarkClick(operation, invalidation);
        }

        public MailClickListener createMoveClick(Comparable<?> invalidation) {
            return new MoveClick(invalidation);
        }

        public MailClickListener createDeleteClick(Comparable<?> invalidation) {
            return new DeleteClick(invalidation);
        }

        public MailClickListener createArchiveClick(Comparable<?> invalidation) {
            return new ArchiveClick(invalidation);
        }

        public MailClickListener createFlagClick(Comparable<?> invalidation) {
            return new FlagClick(invalidation);
        }

        public MailClickListener createSpamClick(Comparable<?> invalidation) {
            return new SpamClick(invalidation);
        }
    };

    public MarkActionListenerFactory getClickFactory() {
        return clickFactory;
    }

    /**
     * Goes through getMessagesController, so it can create a new controller when none is held.
     */
    @NotNull
    public BaseMailMessagesAdapter<? extends MailItem<?>, ?> getAdapter() {
        return getMessagesController().getMailsAdapter();
    }

    /**
     * Caches the application's data manager and the id collector before any view exists, because
     * later events and the prefetch task read both.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = ((MailApplication) activity.getApplicationContext()).getDataManager();
        mailIdCollector = new MailIdCollector();
        host = CommonUtils.castTo(activity, MailViewListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Releases any controller still held, so the one created below is the only one registered
        // on the view tree and the endless controller.
        releaseController();
        rootView = inflater.inflate(getLayoutId(), container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        refreshLayout.setColorScheme(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Declares that adapter changes never change the RecyclerView's own size, which lets it
        // skip relayout of itself on item updates.
        recyclerView.setHasFixedSize(true);
        MailItemAnimator itemAnimator = new MailItemAnimator();
        // Change animations are off, so rebinding a row updates it in place instead of
        // cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.addItemDecoration(topOffsetDecoration);
        // Predictive animations are disabled for this layout manager, so items off screen are not
        // pre-laid-out during change animations.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((MailList) recyclerView).setScrollBlocker(selectionPredicate);
        // The controller is created only after recyclerView is assigned, because attachController
        // registers a listener on its ViewTreeObserver.
        messagesController = createMessagesController();
        attachController(messagesController);
        messagesController.onControllerApplied();
        setupProgressOffset(container);
        return rootView;
    }

    /**
     * Adds a one-shot pre-draw listener that removes itself on first call. It places the refresh
     * spinner at list offset plus shadow height plus boundary padding: for example 120 + 4 + 8
     * gives an end position of 132px. It waits for pre-draw because the host's offset may not be
     * known before layout.
     */
    private void setupProgressOffset(final ViewGroup container) {
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);
                int top = getListTopOffset() + getContext().getResources().getDimensionPixelSize(R.dimen.shadow_height)
                        + getContext().getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
                refreshLayout.setProgressViewOffset(false, 0, top);
                return true;
            }
        });
    }

    /**
     * Restores selection only when the fragment is recreated. Edit mode then follows the adapter's
     * actual selected count, not the saved flag.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            this.savedState = savedInstanceState;
            restoreSelectionState();
        }
        setEditMode(getMessagesController().getMailsAdapter().getSelectedCount() > 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the field is null, so any later getter call builds a fresh controller. That
        // requires recyclerView, which is still referenced here.
        releaseController();
    }

    @Override
    public View getSnackbarParent() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    /**
     * A full selection goes through restoreState. Otherwise a partial one goes through applyState,
     * but only when edit mode was saved as on. The saved bundle is dropped only if the adapter
     * reports success, so a restore that fails, for example because items are not loaded yet, can
     * be retried by a later call. A bundle saved with no selection is never dropped by this
     * method.
     */
    public void restoreSelectionState() {
        if (savedState != null) {
            boolean selectAll = savedState.getBoolean("edit_state_select_all");
            boolean selectionMode = savedState.getBoolean("edit_state");
            BaseMailMessagesAdapter.StateList state = (BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state");
            BaseMailMessagesAdapter<?, ?> adapter = getAdapter();
            boolean applied = selectAll ? adapter.restoreState(state) : selectionMode && adapter.applyState(state);
            if (applied) {
                savedState = null;
            }
        }
    }

    @Override
    public HeadersEvent.HeadersHost<?> getHeadersListener() {
        return getMessagesController().getReceiver();
    }

    /**
     * Lazily rebuilds the controller, so almost every getter can trigger creation. That path
     * touches recyclerView and must not run before onCreateView.
     */
    public BaseMessagesController<?, ?> getMessagesController() {
        if (messagesController == null) {
            reloadController();
        }
        return messagesController;
    }

    private EditModeController getEditModeController() {
        return getMessagesController().getEditModeController();
    }

    /**
     * The order is fixed: release the old controller, create the new one, attach it, then tell it
     * it is applied. Attaching before release would leave two pre-draw listeners and two selection
     * listeners registered.
     */
    public final void reloadController() {
        releaseController();
        messagesController = createMessagesController();
        attachController(messagesController);
        messagesController.onControllerApplied();
    }

    public abstract BaseMessagesController<?, ?> createMessagesController();

    /**
     * Detaches before destroying, so listeners are removed while the controller can still answer
     * getEndlessAdapter. Nulling the field last makes the next getter rebuild it.
     */
    private void releaseController() {
        if (messagesController != null) {
            detachController(messagesController);
            messagesController.destroy();
            messagesController = null;
        }
    }

    /**
     * Called after the field is assigned, so setPendingHeader takes its controller branch and
     * pushes the stored header into the adapter. The endless controller is looked up through the
     * field, not the parameter. Its saved paging state is restored only while a saved bundle is
     * still held.
     */
    protected void attachController(@NotNull BaseMessagesController<?, ?> controller) {
        setPendingHeader(pendingHeader);
        recyclerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        BannerListeners endlessController = getEndlessController();
        endlessController.addSelectionListener(this);
        endlessController.setHeadersAccessor(controller.getHeadersAccessor());
        if (savedState != null) {
            endlessController.restoreState(savedState);
        }
    }

    /**
     * Must run before messagesController is nulled, because getEndlessController reads the field.
     */
    public void detachController(@NotNull BaseMessagesController controller) {
        recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        getEndlessController().removeSelectionListener(this);
    }

    /**
     * Returns the next mail after the given header in list order. The comparator reverses id
     * order, so the binary search assumes the adapter items are sorted by descending id. Items and
     * the header are both cast to MailMessageId. For ids [9,7,5] and header 6 the search returns
     * -3, so the insertion point is 2 and the mail with id 5 is returned. For header 7 (found at
     * 1) the scan starts at 5 and skips headers the editors report as edited.
     */
    public MailViewFragment.HeaderInfo<?> findHeaderAfter(MailViewFragment.HeaderInfo<?> header, EditorFactory editors) {
        BaseMailMessagesAdapter<? extends MailItem<?>, ?> adapter = getMessagesController().getMailsAdapter();
        final List<?> objects = adapter.getItems();
        int index = Collections.binarySearch(objects, header, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compare((MailMessageId) lhs, (MailMessageId) rhs);
            }

            public int compare(MailMessageId left, MailMessageId right) {
                return right.getMailMessageId().compareTo(left.getMailMessageId());
            }
        });
        if (index < 0) {
            // not found: take the item at the insertion point
            index = (~index);
            // An insertion point past the end means the header sorts after every item, so there is
            // no next mail. The item found here is returned without the edited check.
            return index > objects.size() - 1 ? null : getHeaderInfoOf(getMessagesController(), (MailItem<?>) objects.get(index));
        } else if (index < objects.size() - 1) {
            for (int i = index + 1; i < objects.size(); i++) {
                MailViewFragment.HeaderInfo<?> about = getHeaderInfoOf(getMessagesController(), (MailItem<?>) objects.get(i));
                if (!editors.isHeaderEdited(about)) {
                    return about;
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast relies on the adapter's items being of the controller's item type.
     */
    private <T extends MailItem<?>> MailViewFragment.HeaderInfo<?> getHeaderInfoOf(BaseMessagesController<T, ?> controller, MailItem<?> item) {
        return controller.getHeaderInfoFromItem((T) item);
    }

    /**
     * Forwarded only when the activity implements the listener; otherwise it is ignored.
     */
    @Override
    public void onSelectionCleared() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BannerListeners.FolderSelectionListener) {
            ((BannerListeners.FolderSelectionListener) activity).onSelectionCleared();
        }
    }

    @Override
    public void onSelectionRestored() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BannerListeners.FolderSelectionListener) {
            ((BannerListeners.FolderSelectionListener) activity).onSelectionRestored();
        }
    }

    public HeadersController getHeadersAccessor() {
        return getMessagesController().getHeadersAccessor();
    }

    /**
     * isComplete is true only outside edit mode and when the list is neither at its top nor at its
     * bottom. The top counts as reached when the adapter is empty, nothing is laid out, or the
     * first child is position 0. The bottom needs the last laid-out child to be the adapter's last
     * item, and that item's view type to be nonzero.
     */
    ScrollSlideAnimator.Completable getEdgeChecker() {
        if (edgeChecker == null) {
            edgeChecker = new ScrollSlideAnimator.Completable() {
                @Override
                public boolean isComplete() {
                    return !isEditMode() && !(isAtTop(recyclerView) || isAtBottom(recyclerView));
                }

                public boolean isAtTop(RecyclerView view) {
                    View child = view.getChildAt(0);
                    return view.getAdapter().getItemCount() == 0 || child == null || view.getChildViewHolder(child).getPosition() == 0;
                }

                public boolean isAtBottom(RecyclerView view) {
                    View child = view.getChildAt(view.getChildCount() - 1);
                    boolean lastItem = child != null && view.getChildViewHolder(child).getPosition() == view.getAdapter().getItemCount() - 1;
                    boolean lastItemTypeNonZero = view.getAdapter().getItemViewType(view.getAdapter().getItemCount() - 1) != 0;
                    return lastItem && lastItemTypeNonZero;
                }
            };
        }
        return edgeChecker;
    }

    /**
     * Adds a one-shot pre-draw listener that refreshes the adapter just before the next frame. It
     * checks the field directly, because getAdapter would rebuild a controller that was released
     * in the meantime.
     */
    protected void refreshOnPreDraw() {
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (messagesController != null) {
                    getAdapter().notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * Reads the offset from the host activity, so it fails once onDetach has nulled host.
     */
    protected int getListTopOffset() {
        return host.getMessageState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity must implement ViewHost. The same state holder is used again in onPause.
        scrollStateManager = ((ViewHost) getActivity()).getStateHolder();
        // Creating the listener also registers the edge checker with the activity's state info.
        // onPause undoes both.
        prefetchScrollListener = createPrefetchListener();
        recyclerView.addOnScrollListener(prefetchScrollListener);
        refreshOnPreDraw();
        setMenuVisibility(true);
    }

    /**
     * The keys written here must match those read in restoreSelectionState and isEditMode. The
     * endless controller writes its own state into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("edit_state", isEditMode());
        outState.putBoolean("edit_state_select_all", getAdapter().isSelectionMode());
        outState.putSerializable("extra_selected_state", getMessagesController().getMailsAdapter().getState());
        getEndlessController().saveState(outState);
    }

    /**
     * Undoes onResume in reverse: the edge checker, the animator and the scroll listener. A
     * pending prefetch is cancelled, so no task runs while the fragment is paused.
     */
    @Override
    public void onPause() {
        ((ViewHost) getActivity()).getStateInfo().removeListener(getEdgeChecker());
        if (scrollStateManager != null) {
            scrollStateManager.removeAnimator(scrollObserver);
        }
        if (prefetchScrollListener != null) {
            prefetchScrollListener.cancelPrefetch();
            recyclerView.removeOnScrollListener(prefetchScrollListener);
        }
        scrollStateManager = null;
        super.onPause();
    }

    /**
     * Has a side effect: it adds the cached edge checker to the activity's state info. Each call
     * must be paired with the removal in onPause.
     */
    protected PrefetchListener createPrefetchListener() {
        ScrollSlideAnimator.VisibilityController stateInfo = ((ViewHost) getActivity()).getStateInfo();
        stateInfo.addListener(getEdgeChecker());
        return new PrefetchListener(this, stateInfo);
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    public boolean isArchiveAvailable() {
        return dataManager.showArchiveActionInCurrentFolder();
    }

    public void showFolderName(String folder) {
        ((StringCallback) getActivity()).onTextChanged(folder);
    }

    public void invalidateDecorations() {
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * With no controller the header is only stored until attach. With one, the stored header is
     * dropped and the adapter gets the header only while the activity reports a message loading;
     * otherwise it gets null, which replaces any header it held.
     */
    public void setPendingHeader(MailViewFragment.HeaderInfo<?> pendingHead) {
        if (messagesController == null) {
            pendingHeader = pendingHead;
        } else {
            pendingHeader = null;
            messagesController.getMailsAdapter().setHeaderInfo(!isLoadingMessage() ? null : pendingHead);
        }
    }

    /**
     * The activity must implement MailViewListener.
     */
    private boolean isLoadingMessage() {
        return ((MailViewListener) getActivity()).isLoadingMessage();
    }

    public void refreshAdapter() {
        getAdapter().notifyDataSetChanged();
    }

    /**
     * (0, nonzero) enters edit mode and logs it. (nonzero, 0) leaves edit mode. Anything else only
     * refreshes the folder state. For example, (0, 5) enters, (3, 0) leaves, and (2, 5) or (0, 0)
     * refreshes.
     */
    @Override
    public void onProgress(int progress, int max) {
        if (progress == 0 && max != 0) {
            logEditAction();
        } else if (progress != 0 && max == 0) {
            setEditMode(false);
        } else {
            refreshFolderState();
        }
    }

    /**
     * Edit mode is switched on before logging. The analytics event is sent only when the fragment
     * is added; otherwise a DetachedContext is chosen and the event is skipped.
     */
    @Analytics
    private void logEditAction() {
        setEditMode(true);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Edit"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
        }
    }

    public void refreshFolderState() {
        // The event reads the current folder and then sets either the edit-mode title or the
        // folder view through onFolderReady.
        onAccessEvent(new FolderRefreshEvent(this));
    }

    /**
     * Returns 1 when every selected mail is unread, 0 when none is, and -1 when they are mixed or
     * nothing is selected.
     */
    int getSelectedLettersUnread() {
        return getSelectedLettersState(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> input) {
                return input.isUnread();
            }
        });
    }

    // 1 if the predicate holds for every selected item, 0 if for none, -1 if mixed or nothing is selected
    private int getSelectedLettersState(Predicate<MailItem<?>> predicate) {
        int grouping = -1;
        for (MailItem<?> item : getAdapter().getSelectedItems()) {
            boolean iterationState = predicate.apply(item);
            if (grouping < 0) {
                grouping = iterationState ? 1 : 0;
            } else if (grouping == 0 && iterationState || grouping == 1 && !iterationState) {
                return -1;
            }
        }
        return grouping;
    }

    /**
     * Same tri-state, testing for not flagged: 1 means every selected mail is unflagged.
     */
    int getSelectedLettersUnflag() {
        return getSelectedLettersState(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> input) {
                return !input.isFlagged();
            }
        });
    }

    public Comparable<?>[] getSelectedIds() {
        // The array is sized to the selected count, so toArray fills it in place when the two
        // counts agree.
        return getAdapter().getSelectedIds().toArray(new Comparable<?>[getAdapter().getSelectedCount()]);
    }

    public boolean isEditMode() {
        // By operator precedence this is (controller held and something selected) or (saved bundle
        // says edit mode). The saved flag keeps edit mode on between recreation and the moment the
        // selection is restored.
        return messagesController != null && getAdapter().getSelectedCount() > 0 || (savedState != null && savedState.getBoolean("edit_state"));
    }

    public boolean isAllSelected() {
        return messagesController != null && getAdapter().isAllItemsSelected();
    }

    public abstract void loadFolderData();

    public abstract void onFolderReady(MailBoxFolder folder);

    public MailBoxFolder getCurrentFolder() {
        // The activity must implement AccessibilityErrorDelegate. It receives access errors raised
        // while the folder is looked up.
        return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), getCurrentFolderId());
    }

    protected String getCurrentFolderName() {
        MailBoxFolder folder = getCurrentFolder();
        return folder != null ? folder.getName(getActivity()) : null;
    }

    /**
     * Skipped when detached. The activity must be an AppCompatActivity with a support action bar.
     */
    protected void showUpButton() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
            ((AppCompatActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
        }
    }

    /**
     * The edit-mode menu replaces nothing else here: outside edit mode this fragment adds no
     * items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isEditMode()) {
            EditModeController controller = getEditModeController();
            controller.inflateMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isEditMode()) {
            EditModeController controller = getEditModeController();
            controller.prepareMenu(menu);
        }
    }

    /**
     * In edit mode the edit controller gets first chance at the item. Home then clears the
     * selection through isAvailable, ignoring its result; outside edit mode home calls the host's
     * onMessageError. Home always reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isEditMode() && getEditModeController().onMenuItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (isEditMode()) {
                        isAvailable();
                    } else {
                        host.onMessageError();
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    public abstract String buildTitle(int selected, int total);
    public abstract int getLayoutId();


    public void invalidateMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public Drawable getCounterDrawable() {
        return getCounterHelper();
    }

    /**
     * Ignored until the view exists. An OK result clears any selection. For codes that map to an
     * EntityAction it forwards the result to the activity, reloads headers and shows a toast for
     * ARCHIVE. With no activity it throws MetaDataException carrying the intent's metadata list.
     * The super call receives every result while the view exists.
     */
    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        if (rootView != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (isEditMode()) {
                    getAdapter().deselectAll();
                }
                EntityAction action = EntityAction.from(requestCode);
                if (action != null) {
                    BaseMailActivity activity = (BaseMailActivity) getActivity();
                    if (activity != null) {
                        activity.onResult(requestCode, resultCode, data);
                        resetHeaders();
                        if (action == EntityAction.ARCHIVE) {
                            Toast.makeText(getActivity(), R.string.message_archived, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        throw new MetaDataException(data.getStringArrayListExtra("state_meta_data_key"));
                    }
                }
            }
            super.onRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the counter right after onAccessEvent returns. If the event has not run by then, the
     * field's default of 0 is returned.
     */
    protected int getFolderCounter(long folderId) {
        GetOrangeFolderCounterEvent event = new GetOrangeFolderCounterEvent(this, folderId);
        onAccessEvent(event);
        return event.getCounter();
    }

    public void setupRefresh() {
        // Needs refreshLayout, so it can only be called after onCreateView.
        refreshLayout.setOnRefreshListener(getRefreshListener());
    }

    protected RefreshListener getRefreshListener() {
        if (refreshListener == null) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    public void reloadData() {
        loadFolderData();
    }

    /**
     * Virtual folders always count 0. In edit mode the badge keeps its old value, because the
     * title shows the selection, but the folder state is still refreshed.
     */
    public void updateCounters() {
        if (getActivity() != null) {
            int counter = !MailBoxFolder.isVirtual(getCurrentFolderId()) ? getFolderCounter(getCurrentFolderId()) : 0;
            if (!isEditMode()) {
                setCounter(counter);
            }
            refreshFolderState();
        }
    }

    /**
     * The toolbar tag mirrors the badge value under R.id.counter, so code holding only the toolbar
     * can read it.
     */
    protected void setCounter(long counter) {
        getCounterHelper().setCount(counter);
        FragmentActivity activity = getActivity();
        Toolbar toolbar = activity == null ? null : (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTag(R.id.counter, counter);
        }
    }

    private CounterBadgeDrawable createCounterHelper() {
        // Uses the application context, so the cached badge does not hold the activity.
        return new CounterBadgeDrawable(getActivity().getApplicationContext());
    }

    protected CounterBadgeDrawable getCounterHelper() {
        if (counterHelper == null) {
            counterHelper = createCounterHelper();
        }
        return counterHelper;
    }

    /**
     * Acts as a back handler: in edit mode it clears the selection and reports the event as
     * consumed.
     */
    @Override
    public boolean isAvailable() {
        if (isEditMode()) {
            getAdapter().deselectAll();
            return true;
        }
        return false;
    }


    public MailViewListener getMailViewListener() {
        return host;
    }

    public long getCurrentFolderId() {
        return dataManager.getCurrentFolderId();
    }


    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public BannerListeners getEndlessController() {
        return getEndlessController(getMessagesController());
    }

    protected BannerListeners getEndlessController(BaseMessagesController<?, ?> controller) {
        // The endless adapter's inner adapter must be a CompositeAdapter whose tag is the
        // BannerListeners; otherwise this throws ClassCastException.
        return (BannerListeners) ((CompositeAdapter) controller.getEndlessAdapter().getInnerAdapter()).getTag();
    }

    /**
     * Skipped until the RecyclerView has an adapter, because the endless controller is reached
     * through the controller's adapters.
     */
    public void notifyEndlessReset() {
        if (recyclerView.getAdapter() != null) {
            getEndlessController().reset();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Idle scrolling schedules a prefetch after 1000ms. Any other scroll state cancels the pending
     * one and resets the endless controller. Both are skipped while the RecyclerView has no
     * adapter.
     */
    class PrefetchListener extends TranslationSlideAnimator.SlideScrollListener {
        private DelayedSnippetsPrefetch prefetchTask;

        public PrefetchListener(MailsAbstractFragment fragment, ScrollSlideAnimator.VisibilityController stateInfo) {
            super(fragment.getActivity(), stateInfo);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (recyclerView.getAdapter() != null) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    restartPrefetch(recyclerView);
                } else {
                    cancelPrefetch();
                    notifyEndlessReset();
                }
            }
        }

        private void restartPrefetch(RecyclerView recyclerView) {
            // Cancels first, so at most one prefetch task is ever pending.
            cancelPrefetch();
            prefetchTask = new DelayedSnippetsPrefetch();
            recyclerView.postDelayed(prefetchTask, 1000L);
        }

        public void cancelPrefetch() {
            // Uses the fragment's RecyclerView, which is the one the task was posted to.
            if (getRecyclerView() != null && prefetchTask != null) {
                getRecyclerView().removeCallbacks(prefetchTask);
            }
        }
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Runs on the main thread through postDelayed. It checks isAdded because the fragment can be
     * removed during the one-second delay.
     */
    class DelayedSnippetsPrefetch implements Runnable {
        private DelayedSnippetsPrefetch() {
        }

        @Override
        public void run() {
            if (isAdded()) {
                // Only rows laid out at the moment it runs are prefetched.
                List<String> ids = mailIdCollector.collectMailIds(getRecyclerView());
                dataManager.prefetchMailContents(ids);
            }
        }
    }

    @Override
    public void onResult(BaseMailMessagesAdapter.ItemViewHolder<MessageListAdapter.MessageViewHolder, ? extends MailItem<?>> holder) {
        MailItem<?> item = holder.getItem();
        MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfoOf(messagesController, item);
        MailViewFragment.GetMessageEvent event = new MailViewFragment.GetMessageEvent(this, headerInfo, false);
        host.onGetMessageEvent(event);
    }

    public void clearNotification(MailboxContext context) {
        ShowNotificationTask.clearNotification(new ShowNotificationTask.ClearNotificationConfig.Builder(getActivity(), context.getProfile().getLogin())
                .setFolderId(context.getFolderId()).build());
    }

    public static class ItemDescriber {
        public String describeItem(BaseMailMessagesAdapter.ItemViewHolder<MessageListAdapter.MessageViewHolder, ? extends MailItem<?>> holder) {
            // Describes a row by its item key as a string. isSelectable always returns false.
            return String.valueOf(holder.getItemKey());
        }

        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Collects the message ids of the laid-out children that hold mail items. Holders of other
     * types are skipped, so the list can be shorter than the child count or empty.
     */
    public static class MailIdCollector {
        public List<String> collectMailIds(RecyclerView view) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < view.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
                if (holder instanceof BaseMailMessagesAdapter.ItemViewHolder) {
                    BaseMailMessagesAdapter.ItemViewHolder<?, ?> item = (BaseMailMessagesAdapter.ItemViewHolder<?, ?>) holder;
                    MailItem<?> mailItem = item.getItem();
                    ids.add(mailItem.getMailMessageId());
                }
            }
            return ids;
        }
    }

    /**
     * Delegates the title text to the subclass, then rebuilds the menu so it matches the new
     * selection.
     */
    protected void applyTitle(int size, int selectedSize) {
        setTitle(buildTitle(size, selectedSize));
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Puts an empty View in place of any custom action-bar view and keeps only the title and
     * up-button display options.
     */
    public void setTitle(String title) {
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        supportActionBar.setTitle(title);
        supportActionBar.setCustomView(new View(getActivity()));
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Resets push notifications for a fragment. access runs this event as an action through
     * ActionBuilderImpl and then completes it. run, as the AccessAction, clears notifications for
     * the current profile's login with subclass-supplied parameters. run does nothing once the
     * fragment or the data manager is gone.
     */
    public abstract static class BaseResetPushNotificationsEvent<T extends MailsAbstractFragment> extends FragmentAccessEvent<T> implements ActionBuilder.AccessAction {
        public BaseResetPushNotificationsEvent(T fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            FragmentActivity activity = getFragmentOrThrow().getActivity();
            CommonDataManager dataManager = getDataManagerOrThrow();
            new ActionBuilderImpl<>(activity, dataManager).doAction(this);
            onEventComplete();
        }

        @Override
        public void run() {
            T fragment = getFragment();
            CommonDataManager dataManager = getDataManager();
            if (fragment != null && dataManager != null) {
                FragmentActivity activity = fragment.getActivity();
                MailboxContext mailboxContext = dataManager.getMailboxContext();
                ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask.ClearNotificationConfig.Builder(activity, mailboxContext.getProfile().getLogin());
                appendClearPushParams(builder, dataManager, fragment);
                ShowNotificationTask.clearNotification(builder.build());
            }
        }

        public abstract void appendClearPushParams(ShowNotificationTask.ClearNotificationConfig.Builder builder, CommonDataManager dataManager, T fragment);
    }

    public void markItem(MarkOperation operation, Comparable<?> invalidation) {
        // Wraps the single id in an array, because the controller marks many ids at once.
        getEditModeController().applyMark(operation, new Comparable[]{invalidation});
    }

    public void onMoveItem(Comparable<?> invalidation) {
        getEditModeController().moveToFolderOfItems(invalidation);
    }

    public void onMoveItemToTrash(Comparable<?> invalidation) {
        getEditModeController().moveToTrash(invalidation);
    }

    public void onDeleteItem(Comparable<?> invalidation) {
        getEditModeController().removeFromTrash(invalidation);
    }

    public void onNoSpamItem(Comparable<?> invalidation) {
        getEditModeController().markAsNoSpam(new Comparable[]{invalidation});
    }

    public void onSpamItem(Comparable<?> invalidation) {
        getEditModeController().markAsSpam(invalidation);
    }

    /**
     * Refreshes the screen for the current folder. It checks authorization first, and a missing
     * folder just completes the event. In edit mode the title shows the folder's message count and
     * the selected count; otherwise the subclass's onFolderReady runs. Either way the folder name
     * is shown. onEventComplete is called on every non-throwing path.
     */
    static class FolderRefreshEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = -1734998905594454374L;

        protected FolderRefreshEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            dataManager.checkAuthAccessOrThrow();
            MailBoxFolder folder = dataManager.getFolder(holder, dataManager.getCurrentFolderId());
            if (folder == null) {
                onEventComplete();
            } else {
                MailsAbstractFragment fragment = getFragmentOrThrow();
                if (fragment.getActivity() != null) {
                    if (fragment.isEditMode()) {
                        fragment.applyTitle(folder.getMessagesCount(), fragment.getAdapter().getSelectedCount());
                    } else {
                        fragment.onFolderReady(folder);
                    }
                    fragment.showFolderName(fragment.getCurrentFolderName());
                }
                onEventComplete();
            }
        }
    }

    protected void resetHeaders() {
        getHeadersAccessor().updateHeaders();
    }

    @Keep
    public boolean isThreadsEnabled() {
        return SettingsActivity.isThreadsEnabled(getContext());
    }

    /**
     * Tells a BooleanCallback activity first. Entering edit mode resets endless loading and shows
     * the up button; leaving it rebuilds the menu. Both paths then refresh the folder state and
     * the counters.
     */
    protected void setEditMode(boolean editMode) {
        if (getActivity() instanceof BooleanCallback) {
            ((BooleanCallback) getActivity()).onResult(editMode);
        }

        if (editMode) {
            notifyEndlessReset();
            showUpButton();
        } else {
            invalidateMenu();
        }
        refreshFolderState();
        updateCounters();
    }

    /**
     * Computes the badge count for a folder: unread mail outside that folder, counted across all
     * accounts.
     */
    public static class GetOrangeFolderCounterEvent extends FragmentAccessEvent<MailsAbstractFragment> {
        private static final long serialVersionUID = 6482791130592544109L;
        private int counter;
        private final long mFolderId;

        protected GetOrangeFolderCounterEvent(MailsAbstractFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            counter = countOutsideUnread(holder, mFolderId, getDataManagerOrThrow());
            onEventComplete();
        }

        /**
         * Adds up unread mail in the real folders other than the given one, leaving out trash,
         * spam and all-mail. It then takes the unread total over all accounts, subtracts this
         * profile's total and adds that sum. For example, 50 - 20 + 7 = 37. If the folder list is
         * null the count is 0.
         */
        private int countOutsideUnread(AccessCallBackHolder holder, long folderId, CommonDataManager dataManager) throws AccessibilityException {
            List<MailBoxFolder> folders = dataManager.getRealFolders(holder);
            int orangeCount = 0;
            if (folders != null) {
                int currentAccountTotal = 0;
                for (MailBoxFolder folder : folders) {
                    if (folder.getId() != folderId && !MailBoxFolder.isTrash(folder) && !MailBoxFolder.isSpam(folder) && !MailBoxFolder.isAllMail(folder)) {
                        currentAccountTotal += folder.getUnreadMessagesCount();
                    }
                }
                int accountsUnreadCount = dataManager.getAccountsUnreadCount();
                int profileFolderTotal = dataManager.getAccountUnreadCount(dataManager.getMailboxContext().getProfile().getLogin());
                orangeCount = accountsUnreadCount - profileFolderTotal + currentAccountTotal;
            }
            return orangeCount;
        }

        @Override
        public void onAccessDenied() {
            MailsAbstractFragment fragment = getFragment();
            if (fragment != null) {
                fragment.getAdapter().clearItems();
            }
        }

        protected int getCounter() {
            return counter;
        }
    }

    public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        protected RefreshListener() {
        }

        @Override
        public void onRefresh() {
            notifyEndlessReset();
            if (!Features.isEnabled(getContext())) {
                refreshLayout.setRefreshing(false);
            }
            reloadData();
            clearNotification(dataManager.getMailboxContext());
        }
    }

    public class MarkClick extends MailClickListener {
        private final MarkOperation operation;

        public MarkClick(MarkOperation operation, Comparable<?> invalidation) {
            super(invalidation);
            this.operation = operation;
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            markItem(operation, invalidation);
        }
    }

    public final class MoveClick extends MailClickListener {

        public MoveClick(Comparable<?> invalidation) {
            super(invalidation);
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            if (getCurrentFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
                onDeleteItem(invalidation);
            } else {
                onMoveItemToTrash(invalidation);
            }
        }
    }

    public final class FlagClick extends MailClickListener {
        public FlagClick(Comparable<?> invalidation) {
            super(invalidation);
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            onMoveItem(invalidation);
        }
    }

    public class DeleteClick extends MailClickListener {

        public DeleteClick(Comparable<?> invalidation) {
            super(invalidation);
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            onSpamItem(invalidation);
        }
    }

    public class ArchiveClick extends MailClickListener {
        private ArchiveClick(Comparable<?> invalidation) {
            super(invalidation);
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            onNoSpamItem(invalidation);
        }
    }

    public class SpamClick extends MailClickListener {
        public SpamClick(Comparable<?> invalidation) {
            super(invalidation);
        }

        @Override
        public void onMailAction(Comparable<?> invalidation) {
            getEditModeController().archive(invalidation);
        }
    }

    /**
     * Banner callbacks do nothing in this class; subclasses may override them.
     */
    @Override
    public void onBannersLoaded(CommandResult<?, ?> result, BannersContent content) {

    }

    @Override
    public void onBannersHidden() {

    }

    @Override
    public void onBannersRefresh() {

    }

    @Override
    public void onBannerFailed() {

    }

    /**
     * Base for row action listeners. A null id is rejected when the listener is built. A click
     * acts only if the adapter still holds an item with that id, so taps on rows whose mail has
     * gone are ignored.
     */
    public abstract class MailClickListener implements View.OnClickListener {
        private Comparable<?> mailId;

        public MailClickListener(Comparable<?> mailId) {
            if (mailId == null) {
                throw new IllegalArgumentException("mailId is empty");
            }
            this.mailId = mailId;
        }

        @Override
        @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
        public void onClick(View v) {
            if (hasMailItem()) {
                onMailAction(mailId);
            }
        }

        public abstract void onMailAction(Comparable<?> mailId);

        private boolean hasMailItem() {
            return getMessagesController().getMailsAdapter().getItemById(mailId) != null;
        }
    }

    /**
     * Thrown when a result arrives with no activity. toString and getMessage append the metadata
     * list, so the list must be non-null.
     */
    static class MetaDataException extends IllegalStateException {
        private static final long serialVersionUID = -1787818555918605528L;
        private final List<String> mMetaData;

        private MetaDataException(@NotNull List<String> metaData) {
            mMetaData = metaData;
        }

        @Override
        public String toString() {
            return super.toString() + " MetaData : " + Arrays.toString(mMetaData.toArray());
        }

        @Override
        public String getMessage() {
            return toString();
        }
    }
}
