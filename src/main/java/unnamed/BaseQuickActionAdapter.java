/*
 * Wraps every list row in a QuickActionView that pairs the subclass's item view with a
 * QuickActionLayout of actions. Binding gives the row a fresh QuickActionAdapter from the subclass
 * and a shared element view pool. It also gives the row a QuickActionStateHolder looked up by
 * getItemKey, so a recycled view takes the state of the item it now shows. Row listeners record
 * the single open key in mOpenKey: opening a second row closes the first, and a click on any
 * action closes the open row through mQuickActionsListener. closeQuickActions, clearState and
 * reset change mStates, and rows pick the change up when they are bound again.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.fragments.view.quickactions.QuickActionLayout;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * List adapter whose rows reveal quick actions when swiped to the left. Each row is a
 * QuickActionView holding the item view and a QuickActionLayout; the open state of a row is kept
 * by item key, so only one row stays open and recycling does not move the state to another item.
 *
 * @param <VH> the holder type; the list adapters extend the raw type
 */
@LogConfig(logLevel = Level.V, logTag = "BaseQuickActionAdapter")
public abstract class BaseQuickActionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context mContext;
    /**
     * Keyed by getItemKey, so keys need working equals and hashCode; entries leave only through
     * closeQuickActions and clearState, never when an item leaves the list.
     */
    private final Map<Object, QuickActionStateHolder> mStates = new HashMap<Object, QuickActionStateHolder>();
    private QuickActionAdapter.ViewPool mViewPool;
    /**
     * Key of the row whose actions are open, or null; at most one key is recorded at a time.
     */
    private Object mOpenKey;
    private DataSetListener mDataSetListener;

    /**
     * Handed to every actions adapter created on bind, so a click on any action closes the open
     * row; in QuickActionList this runs after the action's own listener.
     */
    private final QuickActionClickListener mQuickActionsListener = new QuickActionClickListener() {
        @Override
        public void onQuickActionClicked(View view) {
            closeQuickActions();
        }
    };

    public BaseQuickActionAdapter(Context context) {
        mContext = context;
    }

    public abstract RecyclerView.ViewHolder onCreateQuickActionViewHolder(QuickActionView parent, int viewType);

    public abstract View inflateItemView(ViewGroup parent, int viewType);

    public abstract QuickActionAdapter createQuickActionAdapter(int position, QuickActionClickListener listener);

    public abstract Object getItemKey(int position);

    @Override
    @SuppressWarnings("unchecked")
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row container: the item view is added first and the action layout second, and
        // QuickActionViewHolder reads child 0 as the content, so this order must hold.
        QuickActionView view = new QuickActionView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(inflateItemView(view, viewType), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(new QuickActionLayout(parent.getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Unchecked: the subclass must return a holder of type VH, or a ClassCastException shows
        // up later where the holder is used as VH.
        return (VH) onCreateQuickActionViewHolder(view, viewType);
    }

    /**
     * Gives the row its actions and the scroll state kept for its item.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!(holder.itemView instanceof QuickActionView)) {
            return;
        }
        final QuickActionView view = (QuickActionView) holder.itemView;
        final Object key = getItemKey(position);
        QuickActionAdapter actions = createQuickActionAdapter(position, mQuickActionsListener);
        actions.setViewPool(getViewPool(view));
        view.setAdapter(actions);
        QuickActionStateHolder state = mStates.get(key);
        // First bind of this key builds the state from the current view; closeQuickActions relies
        // on this, removing the entry so the next bind starts over.
        if (state == null) {
            state = new QuickActionStateHolder(view);
            mStates.put(key, state);
        }
        view.setStateHolder(state);
        // The listener captures the key of this bind; a recycled view gets a new listener with its
        // new key on its next bind.
        view.setActionListener(new QuickActionView.ActionStateListener() {
            @Override
            public void onOpened() {
                // When another row is open it is closed first and then this key is recorded; in
                // the reverse order closeQuickActions would drop the state of the row just opened.
                if (mOpenKey != null && !mOpenKey.equals(key)) {
                    closeQuickActions();
                }
                mOpenKey = key;
            }

            @Override
            public void onClosed() {
                // Only the recorded row clears mOpenKey, so a close reported by any other row
                // leaves the record in place.
                if (key.equals(mOpenKey)) {
                    mOpenKey = null;
                }
            }
        });
    }

    /**
     * One pool serves all rows while their element layout id matches; a row with another layout
     * replaces it, so binding rows of layouts A, B, A in turn creates a new pool each time.
     */
    private QuickActionAdapter.ViewPool getViewPool(QuickActionView view) {
        if (mViewPool == null || mViewPool.getLayoutId() != view.getElementLayoutId()) {
            mViewPool = new QuickActionAdapter.ViewPool(mContext, view.getElementLayoutId());
        }
        return mViewPool;
    }

    /**
     * Closes the open row, if any, by dropping its state and binding it again.
     */
    public void closeQuickActions() {
        if (mOpenKey != null) {
            mStates.remove(mOpenKey);
            mOpenKey = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Forgets the scroll state of every row.
     */
    public void clearState() {
        mStates.clear();
        mOpenKey = null;
    }

    /**
     * clearState followed by a rebind, so rows on screen lose their open actions too; clearState
     * alone shows nothing until the next bind.
     */
    public void reset() {
        clearState();
        notifyDataSetChanged();
    }

    /**
     * Tells the listener whether the list is now empty; lastRequest is always null here.
     */
    public void update() {
        notifyDataSetChanged();
        if (mDataSetListener != null) {
            mDataSetListener.onDataSetChanged(getItemCount() == 0, null);
        }
    }

    /**
     * Selection hooks; an adapter with selectable items overrides these.
     */
    public void deselectAll() {
    }

    public int getSelectedCount() {
        return 0;
    }

    public boolean isSelectionMode() {
        return false;
    }

    public void clearSelection() {
        deselectAll();
    }

    public void refreshSelection() {
        notifyDataSetChanged();
    }

    /**
     * An empty list is never all selected, although 0 == 0 would hold; with the base
     * getSelectedCount of 0 the result is always false.
     */
    public boolean isAllItemsSelected() {
        return getItemCount() > 0 && getSelectedCount() == getItemCount();
    }

    /**
     * Select-all puts the adapter in selection mode, where items loaded later are selected too.
     */
    public boolean isAllSelected() {
        return isSelectionMode();
    }

    public void setDataSetListener(DataSetListener listener) {
        mDataSetListener = listener;
    }

    public QuickActionClickListener getQuickActionsListener() {
        return mQuickActionsListener;
    }

    public Context getContext() {
        return mContext;
    }

    public DataManager getAppDataManager() {
        return CommonDataManager.from(mContext);
    }

    public interface DataSetListener {
        void onDataSetChanged(boolean isDataSetEmpty, Object lastRequest);
    }

    /**
     * Told when one of a row's actions is clicked.
     */
    public interface QuickActionClickListener {
        void onQuickActionClicked(View view);
    }

    /**
     * One action: its icon and what a click on it does.
     */
    public static class QuickAction {
        @DrawableRes
        private final int mIconRes;
        private final View.OnClickListener mListener;

        public QuickAction(@DrawableRes int iconRes, View.OnClickListener listener) {
            mIconRes = iconRes;
            mListener = listener;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public View.OnClickListener getListener() {
            return mListener;
        }
    }

    /**
     * The actions of a row in list order. The action's listener is kept as the view's tag, where
     * QuickActionLayout reads it on click.
     */
    public static class QuickActionList extends QuickActionAdapter {
        private final List<QuickAction> mActions;
        private final QuickActionClickListener mClickListener;

        public QuickActionList(List<QuickAction> actions, QuickActionClickListener clickListener) {
            mActions = actions;
            mClickListener = clickListener;
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public void bindView(View view, int position) {
            final QuickAction action = mActions.get(position);
            // An ImageView shows the icon as its image, and any other view shows it as its
            // background.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(action.getIconRes());
            } else {
                view.setBackgroundResource(action.getIconRes());
            }
            // The click handler is stored in the view tag rather than set with setOnClickListener;
            // the action's listener runs first, then the adapter-wide one, and each is skipped
            // when null.
            view.setTag(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action.getListener() != null) {
                        action.getListener().onClick(v);
                    }
                    if (mClickListener != null) {
                        mClickListener.onQuickActionClicked(v);
                    }
                }
            });
        }
    }

    /**
     * Holder of a row: the QuickActionView is the item view, its first child the item's content.
     */
    public abstract static class QuickActionViewHolder extends RecyclerView.ViewHolder {
        public final View contentView;
        public View backgroundView;

        public QuickActionViewHolder(ViewGroup parent) {
            super(parent);
            // A holder built on a container with no children uses the container itself as its
            // content.
            contentView = parent.getChildCount() > 0 ? parent.getChildAt(0) : parent;
            backgroundView = contentView;
        }

        /**
         * Boxed getItemId(), which is RecyclerView.NO_ID unless the adapter has stable ids; this
         * is separate from the adapter's getItemKey(position), which keys mStates.
         */
        public Object getItemKey() {
            return getItemId();
        }
    }
}
