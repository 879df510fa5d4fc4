package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

import unnamed.DataMessagesAdapter;
import unnamed.EmptyStateDecoration;
import unnamed.EndlessRegularAdapter;
import unnamed.HeadersController;

/**
 * base messages controller with common api
 */
public abstract class BaseMessagesController<T extends MailItem<?>, V extends BaseMessagesController.OnRefreshControllerCallback<T>> implements EmptyStateDecoration.HeaderAnimationListener {

    private final Context mContext;

    private final V mCallback;

    private final HeadersController mAccessor;

    private final SwipeRefreshLayout mSwipeRefreshLayout;

    private final EditModeController mEditModeController;

    private final EmptyStateDecoration mMailsDecor;

    private final RecyclerView mRecyclerView;

    /**
     * Requires a SwipeRefreshLayout that already has at least one child; otherwise construction
     * throws IllegalStateException.
     */
    BaseMessagesController(SwipeRefreshLayout layout, V callback, EmptyStateDecoration decor, EditModeController controller, HeadersController headersAccessor, Context context) {
        mEditModeController = controller;
        mContext = context;
        mSwipeRefreshLayout = layout;
        mCallback = callback;
        mMailsDecor = decor;
        // The decoration reports animation frames back through onAnimationUpdate, so the listener
        // is set before any frame can arrive.
        mMailsDecor.setListener(this);
        // initRecyclerView reads mMailsDecor, so the decoration must be assigned before this call;
        // a subclass override also runs here, before any subclass field is initialised.
        mRecyclerView = initRecyclerView();
        mAccessor = headersAccessor;
    }

    protected RecyclerView initRecyclerView() {
        RecyclerView recyclerView = findRecyclerView();
        recyclerView.addItemDecoration(mMailsDecor);
        return recyclerView;
    }

    /**
     * Only the child count is checked, so a layout whose children hold no R.id.recycler_view
     * yields null here and fails later when the decoration is added.
     */
    private RecyclerView findRecyclerView() {
        if (mSwipeRefreshLayout.getChildCount() > 0) {
            return (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recycler_view);
        } else {
            throw new IllegalStateException("SwipeRefreshView must contains RecyclerView as first child");
        }
    }

    public HeadersController getHeadersAccessor() {
        return mAccessor;
    }

    /**
     * get empty and regular decoration
     *
     * @return {@link EmptyStateDecoration}
     */
    public EmptyStateDecoration getMailsDecor() {
        return mMailsDecor;
    }

    /**
     * destroy controller
     */
    public void destroy() {
        // The adapter stops observing data changes before the decoration is detached and released.
        getMailsAdapter().unregisterObserver();
        mRecyclerView.removeItemDecoration(mMailsDecor);
        // Released only after removal from the RecyclerView, so the list never draws with a
        // released decoration.
        mMailsDecor.release();
    }

    /**
     * notify controller about applying
     */
    public void onControllerApplied() {
        getMailsAdapter().registerObserver();
    }

    /**
     * get swipe-refresh layout
     *
     * @return {@link SwipeRefreshLayout}
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * get recyclerView that contains list
     *
     * @return {@link RecyclerView}
     */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * get current context
     *
     * @return {@link Context}
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * get callback for refresh state
     *
     * @return {@link BaseMessagesController.OnRefreshControllerCallback}
     */
    public V getCallback() {
        return mCallback;
    }

    /**
     * get data manager
     *
     * @return {@link CommonDataManager}
     */
    public CommonDataManager getDataManager() {
        // Looked up from the context on every call rather than cached.
        return CommonDataManager.from(mContext);
    }

    /**
     * build title for edit mode
     */
    public String buildEditModeTitle(int count) {
        // With a count of 3 the title is "3".
        return String.valueOf(count);
    }

    /**
     * get related mails adapter
     *
     * @return {@link DataMessagesAdapter}
     */
    @NotNull
    public abstract DataMessagesAdapter<T, ?> getMailsAdapter();

    /**
     * get mailItem click name
     *
     * @return mailItem click name
     */
    public abstract String getMailItemClickName();

    /**
     * get item for mail view
     *
     * @param object
     *         item to convert
     * @return {@link ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo}
     */
    public abstract MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(T object);

    /**
     * get item's receiver
     *
     * @return {@link HeadersEvent.HeadersHost}
     */
    public abstract HeadersEvent.HeadersHost<T> getReceiver();

    /**
     * get current end-less adapter
     *
     * @return {@link EndlessRegularAdapter} instance
     */
    @NotNull
    public abstract EndlessRegularAdapter<? extends DataMessagesAdapter<T, ?>> getEndlessAdapter();

    public void startRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void stopRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAnimationUpdate() {
        mRecyclerView.invalidateItemDecorations();
        mRecyclerView.invalidate();
    }

    /**
     * get edit mode controller
     *
     * @return {@link EditModeController}
     */
    public EditModeController getEditModeController() {
        return mEditModeController;
    }

    /**
     * callback for headers controller
     *
     * @param <T>
     *         {@link MailItem}
     */
    public interface OnRefreshControllerCallback<T extends MailItem<?>> {

        /**
         * called when refresh headers started
         */
        void onRefreshHeadersStarted();

        /**
         * called when headers refresh complete
         */
        void onRefreshHeadersComplete();

        /**
         * called when update headers complete
         */
        void onUpdateHeadersComplete(List<T> items);
    }
}
