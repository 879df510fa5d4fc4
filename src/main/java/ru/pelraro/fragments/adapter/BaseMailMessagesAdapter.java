/*
 * Shows a list of mail items in a RecyclerView, with swipe quick actions and multi-selection. The
 * adapter keeps the item list, a StateList of selection flags keyed by item id, and one current
 * ViewMode. The ViewMode is chosen from the avatar and snippet preferences and decides the layout,
 * the holder class and how a row is bound. Holders are created and bound through currentMode; rows
 * whose folder fails the access check get an "access denied" binding instead. Clicks go from each
 * holder to the shared click handlers, which either toggle selection or forward the holder to an
 * observer, and every selection change reports the before and after counts to the
 * ProgressListener.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.BaseQuickActionAdapter;
import unnamed.DateFormatter;
import unnamed.DetachedContext;
import unnamed.MailImageLoader;
import unnamed.MarkActionListenerFactory;
import unnamed.OnPositionListener;
import unnamed.ProgressListener;
import unnamed.QuickActionAdapter;
import unnamed.ResultCallback3;
import unnamed.TouchAreaExpander;
import unnamed.ViewHolder;

/**
 * Abstract adapter where V is the mail item type and T is the bundle of row views that subclasses
 * build in createItemView. Subclasses also supply createHeaderMatcher. currentMode stays null
 * until updateMode runs, which first happens in registerAdapterDataObserver, so view types and
 * holders can only be produced after an observer is registered.
 */
@LogConfig(logLevel = Level.V, logTag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter<V extends MailItem<?>, T extends ViewHolder> extends BaseQuickActionAdapter {

    /**
     * Mutable selection flag stored per item id in StateList, Serializable so a StateList can be
     * saved and restored through getState and restoreState.
     */
    static class SelectionEntry implements Serializable {
        private static final long serialVersionUID = -5445174656769432568L;

        boolean selected;
    }

    /**
     * Row holder that carries the view bundle, the item last bound to it and the two shared
     * callbacks. It registers itself as the click and long-click listener of its content view and
     * passes itself to the callback, so the handlers can reach the item and the adapter position.
     */
    public static class ItemViewHolder<T extends ViewHolder, V extends MailItem<?>> extends QuickActionViewHolder
            implements View.OnClickListener, View.OnLongClickListener, OnPositionListener {

        public final T views;
        final ResultCallback3 clickAction;
        final ResultCallback3 longClickAction;
        /**
         * Assigned by setItemRef during binding; isFlagChanged compares the next item against it
         * to decide whether the flag change belongs to the same message.
         */
        V item;
        /**
         * Set to true by the click handlers just before a toggle, so the next bindCheckbox
         * animates the checked state; bindCheckbox then resets it to false.
         */
        boolean selected;
        /**
         * Flag state last shown in this row, updated by bindFlag after it decides whether to
         * animate.
         */
        boolean flagged;
        String displayText;
        /**
         * Received through onPositionSelected from OnPositionListener and returned by
         * getSelectedPosition.
         */
        private int position;
        private int viewType;

        ItemViewHolder(ViewGroup parent, T views, ResultCallback3 clickAction, ResultCallback3 longClickAction) {
            super(parent);
            this.views = views;
            this.clickAction = clickAction;
            this.longClickAction = longClickAction;
        }

        @Override
        public String toString() {
            return displayText;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            clickAction.onResult(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onLongClick(View view) {
            longClickAction.onResult(this);
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for the same gesture.
            return true;
        }

        public V getItem() {
            return item;
        }

        public int getSelectedPosition() {
            return position;
        }

        @Override
        public void onPositionSelected(int position) {
            this.position = position;
        }

        @Override
        public void onPositionChanged(int positionType) {
            viewType = positionType;
        }
    }

    /**
     * Holder for avatar layouts; avatarView is filled in by AvatarBaseMode.attachListeners, not by
     * the constructor.
     */
    public static class AvatarHolder<T extends ViewHolder, V extends MailItem<?>> extends ItemViewHolder<T, V> {

        public RecyclingImageView avatarView;

        AvatarHolder(ViewGroup parent, T views, ResultCallback3 clickAction, ResultCallback3 longClickAction) {
            super(parent, views, clickAction, longClickAction);
        }
    }

    /**
     * Holder for the snippet-only layout; snippetText is looked up in SnippetMode.attachListeners.
     */
    public static class SnippetHolder<T extends ViewHolder, V extends MailItem<?>> extends ItemViewHolder<T, V> {
        TextView snippetText;

        SnippetHolder(ViewGroup parent, T views, ResultCallback3 clickAction, ResultCallback3 longClickAction) {
            super(parent, views, clickAction, longClickAction);
        }
    }

    /**
     * Holder for the layout with both avatar and snippet; snippetTextAvatar is looked up in
     * SnippetAvatarMode.attachListeners.
     */
    public static class SnippetAvatarHolder<T extends ViewHolder, V extends MailItem<?>> extends AvatarHolder<T, V> {
        TextView snippetTextAvatar;

        SnippetAvatarHolder(ViewGroup parent, T views, ResultCallback3 clickAction, ResultCallback3 longClickAction) {
            super(parent, views, clickAction, longClickAction);
        }
    }

    /**
     * Records whether the last list passed to checkEmpty was empty; setItems reads isEmpty
     * afterwards to skip analytics for an empty list.
     */
    static class EmptyListChecker {
        private boolean empty;

        public String checkEmpty(List<?> items) {
            empty = items.isEmpty();
            return "";
        }

        public boolean isEmpty() {
            return empty;
        }
    }

    /**
     * Selection state as a sorted map from item id to SelectionEntry, plus mSelected, a cached
     * count of entries whose flag is true. select, remove and clear keep that count equal to the
     * number of true entries. Deselected ids keep a false entry in the map, and this matters to
     * hasNoState: an id the user explicitly deselected is not auto-selected again by bindCheckbox
     * in selection mode.
     */
    public static class StateList implements Serializable {
        private static final long serialVersionUID = 4266066081849642002L;

        /**
         * TreeMap orders ids by their natural ordering, so every key must be comparable with the
         * others; with natural ordering a null id makes the map throw NullPointerException.
         */
        private final TreeMap<Comparable<?>, SelectionEntry> mStateMap = new TreeMap<>();

        /**
         * Read directly by the outer adapter as the selected count.
         */
        private int mSelected;

        /**
         * Returns the ids whose flag equals the argument, in key order. Example: {a:true, b:false,
         * c:true} gives [a, c] for true and [b] for false.
         */
        public List<Comparable<?>> collect(final boolean selected) {
            return extractEntries(new Extractor<Comparable<?>>() {
                @Override
                public Comparable<?> extract(Map.Entry<Comparable<?>, SelectionEntry> entry) {
                    return selectedKey(entry);
                }

                // Non-matching entries yield null, which extractEntries drops.
                public Comparable<?> selectedKey(Map.Entry<Comparable<?>, SelectionEntry> entry) {
                    return entry.getValue().selected == selected ? entry.getKey() : null;
                }
            });
        }

        /**
         * Applies the extractor to every entry in key order and keeps only non-null results.
         */
        private <T> List<T> extractEntries(Extractor<T> extractor) {
            List<T> res = new ArrayList<T>();
            for (Map.Entry<Comparable<?>, SelectionEntry> entry : mStateMap.entrySet()) {
                T t = extractor.extract(entry);
                if (t != null) {
                    res.add(t);
                }
            }
            return res;
        }

        /**
         * Changes the count only on a real transition. Example: a new id starts with a default
         * false entry, so select(x, true) raises mSelected by 1 and a second select(x, true)
         * leaves it alone. select(y, false) on an unknown id stores a false entry without touching
         * the count.
         */
        public void select(Comparable<?> mailItem, boolean selected) {
            SelectionEntry entry = mStateMap.get(mailItem);
            if (entry == null) {
                entry = new SelectionEntry();
            }
            if (entry.selected != selected) {
                mSelected += selected ? 1 : -1;
            }
            entry.selected = selected;
            // The put is what stores a newly created entry; for an existing one it puts back the
            // same object.
            mStateMap.put(mailItem, entry);
        }

        public SelectionEntry get(Comparable<?> mailItem) {
            return mStateMap.get(mailItem);
        }
        
        public void clear() {
            mStateMap.clear();
            mSelected = 0;
        }

        /**
         * Drops the entry and lowers the count only if the removed entry was selected; an unknown
         * id returns null and changes nothing.
         */
        public SelectionEntry remove(Object mailItem) {
            SelectionEntry entry = mStateMap.remove(mailItem);
            if (entry != null) {
                mSelected += entry.selected ? -1 : 0;
            }
            return entry;
        }

        /**
         * Ids with no entry count as not selected.
         */
        public boolean isSelected(Comparable<?> id) {
            SelectionEntry selection = mStateMap.get(id);
            return selection == null ? false : selection.selected;
        }

        interface Extractor<T> {
            T extract(Map.Entry<Comparable<?>, SelectionEntry> entry);
        }
    }

    /**
     * Memoizes avatar URLs and formatted dates for the adapter, so rebinding rows does not rebuild
     * them. Entries are added here and not removed.
     */
    static class StringCache {
        private Map<Date, String> dateCache = new HashMap<>();
        private Map<String, String> avatarUrlCache = new HashMap<>();

        String getAvatarUrl(Context context, String name, String email, int defaultDpSize) {
            // The key joins name, email and size as one string. Example: "Ann", "a@x", 48 give
            // "Anna@x48".
            String key = name + email + defaultDpSize;
            // Uses containsKey rather than a null check, so a null URL from createAvatarUrl is
            // cached as well and is not recomputed.
            if (!avatarUrlCache.containsKey(key)) {
                avatarUrlCache.put(key, AvatarUrlCreator.createAvatarUrl(context, email, name, defaultDpSize));
            }
            return avatarUrlCache.get(key);
        }

        String getFormattedDate(Context context, Date date) {
            // Keyed by Date equality, that is by millisecond value, so items with the same
            // timestamp share one formatted string.
            if (!dateCache.containsKey(date)) {
                // -1000 marks an undefined date
                String value = date.getTime() == -1000L ? "" :
                        DateFormatter.getInstance().formatDate(date.getTime(), context);
                dateCache.put(date, value);
            }
            return dateCache.get(date);
        }
    }

    /**
     * One display mode of the list. As an inner class it reads adapter state directly
     * (selectionState, stringCache, headerMatcher, selection mode). Subclasses give the layout,
     * the view type and the holder class, and may extend binding. The constructor calls
     * getContext, so a mode can only be built once the adapter's context is set.
     */
    public abstract class ViewMode<H extends ItemViewHolder<T, V>> {

        private String superKeyLabel;
        private String messageKeyLabel;

        ViewMode() {
            slideInAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.vertical_slide_in_anim);
            slideOutAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.vertical_slide_out_anim);
            superKeyLabel = getContext().getResources().getString(R.string.test_meta_data_json_key_super);
            messageKeyLabel= getContext().getResources().getString(R.string.test_meta_data_json_key_message);
        }

        /**
         * One pair of flag animations per mode, shared by every row that mode binds.
         */
        private Animation slideInAnimation;
        private Animation slideOutAnimation;

        @LayoutRes
        abstract public int getLayoutResId();

        abstract int getViewType();

        abstract H createHolder(ViewGroup parent);

        /**
         * Makes the holder handle clicks on its content view. The second argument is the ViewGroup
         * passed to createItemHolder; subclass overrides look up their extra child views in it.
         */
        void attachListeners(H holder, View mail_list_item) {
            holder.contentView.setOnLongClickListener(holder);
            holder.contentView.setOnClickListener(holder);
        }

        /**
         * The order of steps matters. The position tag is set first, because the checkbox listener
         * reads it. bindHeaderMatch runs after bindCheckbox so that its highlight can override the
         * selected state bindCheckbox sets. bindFlag runs before setItemRef because isFlagChanged
         * must compare against the previously bound item.
         */
        public void bindItem(View convertView, H holder, V item, int position) {
            setViewPosition(convertView, holder.getAdapterPosition());

            bindAddress(holder, item);
            bindDate(holder, item);
            bindCheckbox(convertView, holder, item);
            bindSubject(holder, item);
            bindHeaderMatch(holder, item);
            setVisible(holder.views.attachIcon, item.hasAttach());
            setVisible(holder.views.forwardIcon, item.isForwarded());
            setVisible(holder.views.replyIcon, item.isReplied());

            bindTransactionIcon(holder, item);
            bindFlag(holder, item);
            setItemRef(holder, item);
            bindPriority(holder, item);
            bindUnread(holder, item);
        }

        /**
         * A non-null transaction category shows the icon, using a freshly created vector drawable
         * tinted with that category's color; a null category hides the icon.
         */
        private void bindTransactionIcon(H holder, V item) {
            if (item.getTransactionCategory() != null) {
                holder.views.transactionIcon.setVisibility(View.VISIBLE);
                switch (item.getTransactionCategory()) {
                    case TRAVEL:
                        Drawable travelDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_travels,
                                null);
                        DrawableCompat.setTint(travelDrawable,
                                getContext().getResources().getColor(R.color.transaction_travel));
                        holder.views.transactionIcon.setImageDrawable(travelDrawable);
                        break;
                    case ORDER:
                        Drawable purchaseDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_purchases,
                                null);
                        DrawableCompat.setTint(purchaseDrawable,
                                getContext().getResources().getColor(R.color.transaction_purchases));
                        holder.views.transactionIcon.setImageDrawable(purchaseDrawable);
                        break;
                    case FINANCE:
                        Drawable financeDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_finance,
                                null);
                        DrawableCompat.setTint(financeDrawable,
                                getContext().getResources().getColor(R.color.transaction_finance));
                        holder.views.transactionIcon.setImageDrawable(financeDrawable);
                        break;
                    case EVENT:
                        Drawable eventDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_tickets,
                                null);
                        DrawableCompat.setTint(eventDrawable,
                                getContext().getResources().getColor(R.color.transaction_events));
                        holder.views.transactionIcon.setImageDrawable(eventDrawable);
                        break;
                    case REGISTRATION:
                        Drawable registrationDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_accounts,
                                null);
                        DrawableCompat.setTint(registrationDrawable,
                                getContext().getResources().getColor(R.color.transaction_registration));
                        holder.views.transactionIcon.setImageDrawable(registrationDrawable);
                        break;
                    case FEES:
                        Drawable feesDrawable = VectorDrawableCompat.create(getContext().getResources(), R.drawable.mrk_fees,
                                null);
                        DrawableCompat.setTint(feesDrawable,
                                getContext().getResources().getColor(R.color.transaction_fees));
                        holder.views.transactionIcon.setImageDrawable(feesDrawable);
                        break;
                }
            } else {
                holder.views.transactionIcon.setVisibility(View.GONE);
            }
        }


        /**
         * Highlights the row matching the header only while nothing is selected. It never clears
         * the highlight itself; bindCheckbox has already set the selected state.
         * onSelectionCountChanged rebinds everything when the count crosses zero, so the highlight
         * appears and disappears.
         */
        public void bindHeaderMatch(H holder, V item) {
            if (headerMatcher.isMatches(item) && getSelectedCount() == 0) {
                holder.contentView.setSelected(true);
            }
        }

        /**
         * Calls setText only when the displayed text differs from the computed address.
         */
        public void bindAddress(H holder, V item) {
            holder.views.senderView.setHorizontallyScrolling(true);
            String address = getSenderAddress(item);
            if (!(holder.views.senderView.getText().toString().equals(address))) {
                holder.views.senderView.setText(address);
            }

        }

        /**
         * TextUtils.isEmpty covers both null and "", and either case shows the empty-subject
         * placeholder.
         */
        public void bindSubject(ItemViewHolder<T, V> holder, V item) {
            holder.views.subjectView.setHorizontallyScrolling(true);
            holder.views.subjectView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(item.getSubject())) {
                holder.views.subjectView.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                String subject = item.getSubject();
                holder.views.subjectView.setText(subject);
            }
            holder.views.subjectView.setUnreadStyle(item.isUnread());
        }

        /**
         * The date string comes from stringCache and is set only when it differs from the shown
         * text.
         */
        void bindDate(H holder, V item) {
            String newDate = formatDate(getContext(), item);
            if (!(holder.views.dateView.getText().toString().equals(newDate))) {
                holder.views.dateView.setText(newDate);
            }
        }

        String formatDate(Context context, V item) {
            return stringCache.getFormattedDate(context, item.getDate());
        }

        void bindUnread(H holder, V item) {
            holder.views.senderView.setUnreadStyle(item.isUnread());
            holder.views.unreadIcon.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);
        }

        /**
         * Animates only when the same message's flag changed while shown in this row (see
         * isFlagChanged); otherwise visibility is set without animation.
         */
        void bindFlag(H holder, V item) {
            boolean animate = isFlagChanged(item, holder);
            setVisibleAnimated(holder.views.flagIcon, item.isFlagged(), animate);
            holder.flagged = item.isFlagged();
        }

        void setItemRef(H holder, V item) {
            holder.item = item;
        }

        /**
         * In selection mode (after select all or restoreState), an item whose id has no entry yet
         * is selected as it is bound. Items added after select all therefore join the selection,
         * while ids with a false entry stay unselected. Such an automatic selection also reports
         * the count change and suppresses the animation. The checkbox stores the item in its
         * default tag and the row view under R.id.mail_list, which checkboxClickListener uses to
         * find the row.
         */
        void bindCheckbox(View convertView, H holder, V item) {
            boolean needAnimate = holder.selected;
            if (isSelectionMode() && hasNoState(item.getId())) {
                final int selectedBefore = selectionState.mSelected;
                selectItem(item, true, false);
                selectionChangeListener.onProgress(selectedBefore, selectionState.mSelected);
                needAnimate = false;
            }
            holder.views.checkboxView.setTag(item);
            holder.views.checkboxView.setOnClickListener(checkboxClickListener);
            holder.views.checkboxView.setTag(R.id.mail_list, convertView);
            // Enlarges the checkbox's touch target by avatarClickSlop pixels.
            TouchAreaExpander.expandTouchArea(holder.views.checkboxView, avatarClickSlop);
            bindCheckedState(convertView, holder, item, needAnimate);
            holder.selected = false;
            holder.contentView.setSelected(selectionState.isSelected(item.getId()));
        }

        /**
         * The base version ignores needAnimate; AvatarBaseMode overrides it to animate the avatar
         * checkbox.
         */
        void bindCheckedState(View convertView, H holder, V item, boolean needAnimate) {
            holder.views.checkbox.setChecked(selectionState.isSelected(item.getId()));
        }


        /**
         * Shows the priority icon and sets its image only when the item's priority says the icon
         * is visible.
         */
        void bindPriority(H holder, V item) {
            boolean visible = item.getPriority().isIconVisible();
            setVisible(holder.views.importantIcon, visible);
            if (visible) {
                holder.views.importantIcon.setImageResource(item.getPriority().getIconImageResId());
            }
        }

        /**
         * True only for the same item with a different flag. Example: the row shows A unflagged
         * (flagged false) and A is now flagged, so equals is true and true ^ false is true, and
         * the flag animates. If the row was recycled from item B, equals is false and nothing
         * animates.
         */
        private boolean isFlagChanged(V item, ItemViewHolder holder) {
            return item.equals(holder.getItem()) && item.isFlagged() ^ holder.flagged;
        }


        void setVisible(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * setAnimation with null clears any animation left on the view from an earlier bind, so
         * only a real change animates.
         */
        void setVisibleAnimated(View view, boolean visible, boolean isAnimate) {
            startAnimation(view, visible, isAnimate);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void startAnimation(View view, boolean visible, boolean isAnimate) {
            Animation animation = pickAnimation(visible);
            view.setAnimation(isAnimate ? animation : null);
        }

        private Animation pickAnimation(boolean visible) {
            return visible ? slideInAnimation : slideOutAnimation;
        }

        /**
         * Stores the adapter position as a tag on the row view; checkboxClickListener reads it
         * back to refresh that row.
         */
        void setViewPosition(View convertView, int adapterPosition) {
            convertView.setTag(R.id.mail_list, adapterPosition);
        }

        /**
         * Binding for items in folders that fail isAccessible: it replaces the sender with an
         * access-denied text and hides the status icons and subject. It still binds the date, item
         * reference, checkbox and header match, so the row can be selected like any other.
         */
        public void bindAccessDenied(View convertView, H holder, V item, int position) {
            setViewPosition(holder.itemView, holder.getAdapterPosition());
            holder.views.senderView.setText(getContext().getString(R.string.access_denied));
            holder.views.senderView.setUnreadStyle(false);
            holder.views.unreadIcon.setVisibility(View.GONE);
            holder.views.attachIcon.setVisibility(View.GONE);
            holder.views.forwardIcon.setVisibility(View.GONE);
            holder.views.replyIcon.setVisibility(View.GONE);
            holder.views.importantIcon.setVisibility(View.GONE);
            holder.views.flagIcon.setVisibility(View.GONE);
            if (holder.views.subjectView != null) {
                holder.views.subjectView.setVisibility(View.GONE);
            }
            bindDate(holder, item);
            setItemRef(holder, item);
            bindCheckbox(holder.itemView, holder, item);
            bindHeaderMatch(holder, item);
        }

        public abstract void releaseHolder(H holder);
    }

    /**
     * While any item is selected, a tap marks the holder for an animated checkbox and toggles its
     * selection instead of opening the message. With nothing selected, it closes open quick
     * actions and passes the holder to the observer, if one is set.
     */
    private final ResultCallback3<ItemViewHolder<ViewHolder, V>> itemClickHandler = new ResultCallback3<ItemViewHolder<ViewHolder, V>>() {
        @Override
        public void onResult(ItemViewHolder<ViewHolder, V> object) {
            if (selectionState.mSelected > 0) {
                object.selected = selectionState.mSelected > 0;
                toggleItem(object);
                if (!object.selected) {
                    object.selected = selectionState.mSelected > 0;
                }
            } else {

                closeQuickActions();
                if (observer != null) {
                    observer.onResult(object);
                }
            }

        }
    };
    /**
     * A long press always toggles the item, so with nothing selected it starts selection. selected
     * is set after toggleItem; this works because notifyItemChanged rebinds later, not
     * synchronously.
     */
    private final ResultCallback3<ItemViewHolder> itemLongClickHandler = new ResultCallback3<ItemViewHolder>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onResult(ItemViewHolder object) {
            closeQuickActions();
            toggleItem(object);
            object.selected = true;
        }
    };
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A change
     * to the avatar or snippet setting rebuilds the mode and refreshes the whole list, so rows
     * come back with the new view type and layout.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefs_key_appearance_avatar".equals(key)
                    || "prefs_key_appearance_snippets".equals(key)) {
                updateMode();
                notifyDataSetChanged();
            }
        }
    };

    @Keep
    private boolean isAvatarMode() {
        // Bit 0 of getModeType; true for modes 1 and 3.
        return getModeType() == 1 || getModeType() == 3;
    }

    @Keep
    private boolean isSnippetMode() {
        // Bit 1 of getModeType; true for modes 2 and 3.
        return getModeType() == 2 || getModeType() == 3;
    }

    /**
     * Toggles the item stored in the checkbox's tag and reports the before and after counts. It
     * then refreshes only that row, using the position tag of the row view stored under
     * R.id.mail_list. That position is the one recorded at the last bind.
     */
    private final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            V item = (V) v.getTag();
            final int selectedBefore = selectionState.mSelected;
            selectItem(item, !selectionState.isSelected(item.getId()), false);
            final int selectedAfter = selectionState.mSelected;
            selectionChangeListener.onProgress(selectedBefore, selectedAfter);
            View itemView = (View) v.getTag(R.id.mail_list);
            notifyItemChanged((Integer) itemView.getTag(R.id.mail_list));
        }

    };

    private int lastSelectedCount;
    /**
     * Receives every selection count change as (before, after).
     */
    private final ProgressListener selectionChangeListener;
    private final LayoutInflater inflater;
    private final ActionBuilder actionBuilder;
    private final Context context;
    /**
     * Pixel size from R.dimen.avatar_click_extention, used to widen the checkbox touch area.
     */
    private final float avatarClickSlop;

    /**
     * Replaced wholesale by applyState.
     */
    private StateList selectionState;
    private MailImageLoader imageLoader;
    private List<V> items = new ArrayList<>();
    private StringCache stringCache = new StringCache();
    private ViewMode<? extends ItemViewHolder> currentMode;

    /**
     * Read once in the constructor; it chooses between archive and delete as the first quick
     * action.
     */
    private boolean archiveInCurrentFolder;
    /**
     * Set by select all and restoreState. It is cleared by deselecting all, or when selectItem
     * takes the count from above zero to zero. While it is set, bindCheckbox auto-selects items
     * without state.
     */
    private boolean selectionMode;
    /**
     * Receives plain taps when nothing is selected.
     */
    private ResultCallback3<ItemViewHolder> observer;
    /**
     * Starts as a matcher that matches nothing, so no row is highlighted until setHeaderInfo
     * supplies a header.
     */
    private ItemMatcher<V> headerMatcher = new NoMatchItemMatcher<V>();

    /**
     * Has to be set through setActionFactory before createActions runs for a non-null item.
     */
    private MarkActionListenerFactory actionFactory;

    /**
     * Stable ids are enabled, so getItemId must stay the same for an item across updates. The
     * application context has to be a MailApplication for the image-loader cast to succeed.
     */
    public BaseMailMessagesAdapter(Context context, ProgressListener changeListener) {
        super(context);
        this.context = context;
        selectionChangeListener = changeListener;
        this.inflater = LayoutInflater.from(this.context);
        setHasStableIds(true);
        selectionState = new StateList();
        CommonDataManager dataManager = CommonDataManager.from(context);
        actionBuilder = new ActionBuilderImpl<>(context, dataManager);
        imageLoader = ((MailApplication) this.context.getApplicationContext()).getImageLoader();
        avatarClickSlop = this.context.getResources().getDimensionPixelSize(R.dimen.avatar_click_extention);
        archiveInCurrentFolder = dataManager.showArchiveActionInCurrentFolder();
    }

    /**
     * RecyclerView registers an observer when the adapter is attached. Tying the preference
     * listener to that registration, and refreshing the mode here, means the mode reflects the
     * current settings each time.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
        updateMode();
    }

    /**
     * Rebuilds currentMode from the preferences and logs the avatar and snippet flags, except when
     * the context is a DetachedContext.
     */
    @Analytics
    void updateMode() {
        currentMode = createMode();
        Context context = getContext();
        Map<String, String> keyValueMap = new LinkedHashMap<>();
        keyValueMap.put("Avatars", String.valueOf(isAvatarMode()));
        keyValueMap.put("Snippets", String.valueOf(isSnippetMode()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_State", keyValueMap);
        }
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        // Removes the preference listener registered alongside the observer.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * getModeType only ever returns 0 to 3, so the default branch is not reached from these
     * settings. Example: avatars on and snippets off give 1, which selects AvatarMode.
     */
    ViewMode<?> createMode() {
        switch (getModeType()) {
            case 3:
                return createSnippetAvatarMode();
            case 1:
                return createAvatarMode();

            case 2:
                return createSnippetMode();

            case 0:
                return createPlainMode();
            default:
                throw new IllegalArgumentException("wrong view type - " + getModeType());
        }
    }

    /**
     * Bit 0 is set when avatars are shown, bit 1 when snippets are shown.
     */
    int getModeType() {
        // Example: avatars and snippets both enabled give 1 | 2 = 3, which selects the
        // snippet-avatar mode.
        int type = 0;
        if (BaseSettingsActivity.isAvatarsEnabled(context)) {
            type |= 1;
        }
        if (BaseSettingsActivity.isSnippetsEnabled(context)) {
            type |= 2;
        }
        return type;
    }

    /**
     * Overridable factory, so subclasses can supply their own variant of each mode.
     */
    protected ViewMode<?> createAvatarMode() {
        return new AvatarMode();
    }

    protected ViewMode<?> createPlainMode() {
        return new PlainMode();
    }

    protected ViewMode<?> createSnippetAvatarMode() {
        return new SnippetAvatarMode();
    }

    protected ViewMode<?> createSnippetMode() {
        return new SnippetMode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateQuickActionViewHolder(QuickActionView parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The viewType argument is ignored; every holder comes from currentMode, which also supplies
     * getItemViewType.
     */
    public ItemViewHolder<T, V> createHolder(QuickActionView parent, int viewType) {
        return createItemHolder(parent, currentMode);
    }

    @Override
    public View inflateItemView(ViewGroup parent, int viewType) {
        return inflateItemView();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemViewHolder<T, V>) holder, position);
    }

    @SuppressWarnings("unchecked")
    public void bindHolder(ItemViewHolder<T, V> holder, int position) {
        super.onBindViewHolder(holder, position);
        // currentMode is cast to a raw ViewMode so its holder type can match this holder.
        bindItem(holder.itemView, holder, getItem(position), position, (ViewMode) currentMode);
    }

    @Override
    public QuickActionAdapter createQuickActionAdapter(int position, QuickActionClickListener actionClickListener) {
        // Quick actions are built from the item at this position; see createActions for their
        // order.
        return new QuickActionList(createActions(getItem(position)), getQuickActionsListener());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ItemViewHolder<T, V>) holder);
    }

    @SuppressWarnings("unchecked")
    public void recycleHolder(ItemViewHolder<T, V> holder) {
        // Lets the base class recycle first, then lets the current mode release per-row resources,
        // such as the avatar drawable.
        super.onViewRecycled(holder);
        recycleItem(holder, (ViewMode) currentMode);
    }

    /**
     * The access check runs on every bind, so a folder whose access state changes is shown
     * differently after the next refresh.
     */
    protected <H extends ItemViewHolder<T, V>> void bindItem(View convertView, H holder, V item, int position, ViewMode<H> mode) {
        if (isAccessible(item)) {
            mode.bindItem(convertView, holder, item, position);
        } else {
            mode.bindAccessDenied(convertView, holder, item, position);
        }
    }

    protected <H extends ItemViewHolder<T, V>> void recycleItem(H holder, ViewMode<H> mode) {
        mode.releaseHolder(holder);
    }

    /**
     * Runs only the pending-access check for the item's folder, skipping the authorized and PIN
     * checks. An AccessibilityException from performChecks means the row is shown as access
     * denied.
     */
    public boolean isAccessible(V item) {
        try {
            actionBuilder.withPendingAccessCheck(item.getFolderId())
                    .withoutAuthorizedAccessCheck()
                    .withoutPinAccessCheck().performChecks();
        } catch (AccessibilityException e) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private ItemViewHolder<T, V> createItemHolder(ViewGroup parent, ViewMode mode) {
        ItemViewHolder<T, V> holder = mode.createHolder(parent);
        mode.attachListeners(holder, parent);
        return holder;
    }

    public V getItem(int position) {
        return items.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        // Uses the stable item id, boxed, as the quick-action key.
        return getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position has the same type, because only one mode is active at a time.
        return currentMode.getViewType();
    }

    private View inflateItemView() {
        return inflater.inflate(currentMode.getLayoutResId(), null);
    }

    /**
     * Subclasses build the row's view bundle for the given parent.
     */
    protected abstract T createItemView(ViewGroup parent);

    /**
     * Mode without avatar or snippet: view type 0, the plain item layout, and nothing to release.
     */
    public class PlainMode extends ViewMode<ItemViewHolder<T, V>> {

        @Override
        int getViewType() {
            return 0;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.mail_list_item;
        }

        @Override
        ItemViewHolder<T, V> createHolder(ViewGroup parent) {
            return new ItemViewHolder<T, V>(parent, createItemView(parent), itemClickHandler, itemLongClickHandler);
        }

        @Override
        public void releaseHolder(ItemViewHolder<T, V> holder) {

        }
    }

    /**
     * Avatar mode plus a snippet line: view type 3. It inherits avatar loading, the animated
     * checkbox and the avatar release from AvatarBaseMode.
     */
    public class SnippetAvatarMode extends AvatarBaseMode<SnippetAvatarHolder<T, V>> {
        @Override
        public void bindItem(View convertView, SnippetAvatarHolder<T, V> holder, V item, int position) {
            super.bindItem(convertView, holder, item, position);
            // Sets the snippet only when the displayed text is not equal to it.
            if (!holder.snippetTextAvatar.getText().equals(item.getSnippet())) {
                holder.snippetTextAvatar.setText(item.getSnippet());
            }
        }

        @Override
        public void bindAccessDenied(View convertView, SnippetAvatarHolder<T, V> holder, V item, int position) {
            super.bindAccessDenied(convertView, holder, item, position);
            // Denied items show a protected-folder message in place of the snippet.
            holder.snippetTextAvatar.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        @Override
        SnippetAvatarHolder<T, V> createHolder(ViewGroup parent) {
            return createSnippetAvatarHolder(parent);
        }

        SnippetAvatarHolder<T, V> createSnippetAvatarHolder(ViewGroup parent) {
            return new SnippetAvatarHolder<T, V>(parent, createItemView(parent), itemClickHandler, itemLongClickHandler);
        }

        @Override
        void attachListeners(SnippetAvatarHolder<T, V> holder, View mail_list_item) {
            super.attachListeners(holder, mail_list_item);
            // The snippet view is looked up in the view passed to attachListeners.
            holder.snippetTextAvatar = ((TextView) mail_list_item.findViewById(R.id.snippet));
        }

        @Override
        public int getLayoutResId() {
            return R.layout.mail_list_item_snippets_avatars;
        }

        @Override
        int getViewType() {
            return 3;
        }
    }

    /**
     * Snippet line without an avatar: view type 2, with a plain checkbox.
     */
    public class SnippetMode extends ViewMode<SnippetHolder<T, V>> {

        @Override
        public void bindItem(View convertView, SnippetHolder<T, V> holder, V item, int position) {
            super.bindItem(convertView, holder, item, position);
            if (!holder.snippetText.getText().equals(item.getSnippet())) {
                holder.snippetText.setText(item.getSnippet());
            }
        }

        @Override
        public void bindAccessDenied(View convertView, SnippetHolder<T, V> holder, V item, int position) {
            super.bindAccessDenied(convertView, holder, item, position);
            // Denied items show a protected-folder message in place of the snippet.
            holder.snippetText.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        @Override
        SnippetHolder<T, V> createHolder(ViewGroup parent) {
            return new SnippetHolder<T, V>(parent, createItemView(parent), itemClickHandler, itemLongClickHandler);
        }

        @Override
        void attachListeners(SnippetHolder<T, V> holder, View mail_list_item) {
            super.attachListeners(holder, mail_list_item);
            // The snippet view is looked up in the view passed to attachListeners.
            holder.snippetText = ((TextView) mail_list_item.findViewById(R.id.snippet));
        }

        @Override
        public int getLayoutResId() {
            return R.layout.mail_list_item_snippets;
        }

        @Override
        int getViewType() {
            return 2;
        }

        @Override
        public void releaseHolder(SnippetHolder<T, V> holder) {

        }
    }

    /**
     * Shared base for the avatar modes. A message whose sender side lists more than one email gets
     * a conversation image; otherwise its avatar is loaded. The avatar view doubles as the
     * selection checkbox.
     */
    abstract public class AvatarBaseMode<H extends AvatarHolder<T, V>> extends ViewMode<H> {
        @Override
        public void bindItem(View convertView, H holder, V item, int position) {
            super.bindItem(convertView, holder, item, position);
            if (getSenderEmails(item).size() > 1) {
                holder.avatarView.setImageResource(R.drawable.avatar_conversation);
            } else {
                loadAvatar(holder, item);
            }
        }

        @Override
        public void bindAccessDenied(View convertView, H holder, V item, int position) {
            super.bindAccessDenied(convertView, holder, item, position);
            holder.avatarView.setImageResource(R.drawable.ic_list_access_denied_small);
        }

        @Override
        void attachListeners(H holder, View mail_list_item) {
            super.attachListeners(holder, mail_list_item);
            // The avatar is found under R.id.checkbox, so the same view shows both the avatar and
            // the checked state.
            holder.avatarView = (RecyclingImageView) mail_list_item.findViewById(R.id.checkbox);
            holder.avatarView.disableRecycle();
        }

        @Override
        public void releaseHolder(H holder) {
            // Clears the image when the row is recycled, so a reused row does not show the
            // previous avatar.
            holder.avatarView.setImageDrawable(null);
        }

        /**
         * Avatar layouts must use a CheckedRoundedImageView as checkboxView for this cast to
         * succeed; needAnimate comes from holder.selected, set by the click handlers.
         */
        @Override
        void bindCheckedState(View convertView, H holder, V item, boolean needAnimate) {
            ((CheckedRoundedImageView) holder.views.checkboxView).applyCheckedState(selectionState.isSelected(item.getId()), needAnimate);
        }

        /**
         * Uses the sender-side name and email (the recipient in Sent and Drafts). The URL is
         * cached per name, email and the loader's default size.
         */
        public void loadAvatar(H holder, V item) {
            String email = getSenderEmail(item);
            String name = getSenderName(item);
            String avatarUrl = stringCache.getAvatarUrl(getContext(), name, email,
                    getImageLoaderWrapper().getDefaultSize());

            getImageLoaderWrapper().displayAvatarWithHolder(holder.avatarView, email, name, context, avatarUrl);
        }
    }


    /**
     * Avatar mode without a snippet: view type 1.
     */
    public class AvatarMode extends AvatarBaseMode<AvatarHolder<T, V>> {

        @Override
        AvatarHolder<T, V> createHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        AvatarHolder<T, V> createAvatarHolder(ViewGroup parent) {
            return new AvatarHolder<T, V>(parent, createItemView(parent), itemClickHandler, itemLongClickHandler);
        }

        @Override
        public int getLayoutResId() {
            return R.layout.mail_list_item_avatars;
        }

        @Override
        int getViewType() {
            return 1;
        }
    }

    /**
     * Matcher that never matches, used while no header is set; the private constructor is still
     * reachable from the enclosing adapter.
     */
    static class NoMatchItemMatcher<T> implements ItemMatcher<T> {

        private NoMatchItemMatcher() {
        }

        @Override
        public boolean isMatches(T item) {
            return false;
        }
    }

    
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * With stable ids enabled, this value has to stay the same for an item across setItems calls.
     */
    @Override
    public long getItemId(int position) {
        // The generated id is an Integer, so it must fit in an int and must be non-null.
        return getItem(position).getGeneratedId().intValue();
    }

    /**
     * Linear scan by equals over the current list; returns null when no item has the id.
     */
    public V getItemById(Comparable<?> id) {
        for (V item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * True only for ids with no entry at all; a deselected id still has a false entry and returns
     * false.
     */
    private boolean hasNoState(Comparable<?> id) {
        return selectionState.get(id) == null;
    }

    /**
     * Replaces the list with an empty one and refreshes; the selection state is left as it is.
     */
    public void clearItems() {
        items = null;
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Switches selection mode on before applying, and it stays on even when applyState returns
     * false for an empty list.
     */
    public boolean restoreState(StateList state) {
        setSelectionMode(true);
        return applyState(state);
    }

    public List<Comparable<?>> getSelectedIds() {
        return selectionState.collect(true);
    }

    /**
     * Returns the live StateList itself, so later selection changes show up in the returned
     * object.
     */
    public Serializable getState() {
        return selectionState;
    }

    /**
     * Applies only when items are loaded. The new state's cached count is reported as (0, count);
     * ids that are not in the current list are not pruned here.
     */
    public boolean applyState(StateList state) {
        if (items != null && !items.isEmpty()) {
            selectionState = state;
            lastSelectedCount = 0;
            selectionChangeListener.onProgress(0, selectionState.mSelected);
            return true;
        }
        return false;
    }

    /**
     * Stores the caller's list directly and drops selected ids that are no longer present before
     * refreshing. Analytics are logged only for a non-empty list and when the context is not a
     * DetachedContext.
     */
    @UseCaseAnalytics
    public void setItems(List<V> items) {
        this.items = items;
        pruneSelection();
        notifyDataSetChanged();
        Context context = getContext();
        EmptyListChecker listChecker = new EmptyListChecker();
        String emptyList = listChecker.checkEmpty(items);
        boolean isEmpty = listChecker.isEmpty();
        if (!(context instanceof DetachedContext) && !isEmpty) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, emptyList);
        }
    }

    /**
     * Only selected ids are removed; false entries for missing ids stay in the map. Example:
     * selected {1, 2, 5} and new ids {1, 2, 3} remove 5, the count goes from 3 to 2, and the
     * listener gets (3, 2). If nothing was removed, the listener is not called.
     */
    private void pruneSelection() {
        HashSet<Comparable<?>> ids = new HashSet<>();
        for (V v : items) {
            ids.add(v.getId());
        }
        final int selectedBefore = selectionState.mSelected;
        for (Comparable<?> id : selectionState.collect(true)) {
            if (!ids.contains(id)) {
                selectionState.remove(id);
            }
        }
        if (selectedBefore != selectionState.mSelected) {
            selectionChangeListener.onProgress(selectedBefore, selectionState.mSelected);
        }
    }

    public void toggleSelectAll() {
        // The choice depends on selection mode, not on the count. Items picked one by one with
        // long presses leave selection mode off, so this selects everything.
        if (isSelectionMode()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void selectAll() {
        changeSelectionAll(true);
    }

    public void deselectAll() {
        changeSelectionAll(false);
    }

    /**
     * Refreshes every row, then reports the before and after counts once for the whole change.
     */
    private void changeSelectionAll(boolean selected) {
        final int selectedBefore = selectionState.mSelected;
        setSelectionAll(selected);
        notifyDataSetChanged();
        selectionChangeListener.onProgress(selectedBefore, selectionState.mSelected);
    }

    /**
     * Selecting marks every listed item and turns selection mode on. Deselecting turns it off and
     * clears the map entirely, false entries included, so every id again has no state.
     */
    public void setSelectionAll(boolean selected) {
        setSelectionMode(selected);
        if (selected) {
            for (V item : items) {
                // isNeedNotify is false so that each item does not trigger its own refresh and
                // report; changeSelectionAll does both once.
                selectItem(item, selected, false);
            }
        } else {
            selectionState.clear();
        }
    }

    /**
     * Items not in the list, by equals, are ignored. Selection mode ends when this call takes the
     * count from above zero to zero. The refresh and report happen only with isNeedNotify, but
     * onSelectionCountChanged is called either way.
     */
    public void selectItem(final V item, boolean select, boolean isNeedNotify) {
        if (items.contains(item)) {
            final int selectedBefore = selectionState.mSelected;
            selectionState.select(item.getId(), select);
            final int selectedAfter = selectionState.mSelected;
            if (selectedBefore != 0 && selectedAfter == 0 && isSelectionMode()) {
                setSelectionMode(false);
            }
            if (isNeedNotify) {
                notifyDataSetChanged();
                selectionChangeListener.onProgress(selectedBefore, selectedAfter);
            }
            onSelectionCountChanged(selectedBefore, selectedAfter);
        }

    }

    public void onSelectionCountChanged(int selectedBefore, int selectedAfter) {
        // bindHeaderMatch highlights only at zero selected, so a full refresh is needed when a
        // matching item exists and the count leaves or reaches zero. Example: going from 0 to 1
        // refreshes to remove the highlight, while going from 2 to 3 does not.
        if (findMatchIndex() > -1 && (selectedBefore == 0 || selectedAfter == 0)) {
            notifyDataSetChanged();
        }
    }

    private int findMatchIndex() {
        // Returns the index of the first item the header matcher accepts, or -1 if none does.
        for (int i = 0; i < items.size(); i++) {
            V item = items.get(i);
            if (headerMatcher.isMatches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedCount() {
        return selectionState.mSelected;
    }

    public List<V> getSelectedItems() {
        // Walks the current list, so the result is in list order and leaves out ids with no item
        // in the list.
        List<V> selectedItems = new ArrayList<>();
        for (V item : items) {
            if (selectionState.isSelected(item.getId())) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }


    /**
     * Builds the quick actions in this order: archive or delete, spam or unspam (skipped in Sent
     * and Drafts), move, flag toggle, read toggle. Example: an unread, flagged spam message with
     * archiving off gives delete, unspam, move, FLAG_UNSET, UNREAD_UNSET. A null item gives an
     * empty list.
     */
    List<QuickAction> createActions(V item) {
        List<QuickAction> actionItems = new ArrayList<>();
        if (item != null) {
            final Comparable<?> id = item.getId();
            // Java assert statements run only when assertions are enabled.
            assert (id != null);

            if (archiveInCurrentFolder) {
                actionItems.add(new QuickAction(R.drawable.ic_action_archive_contrast, actionFactory.createArchiveListener(id)));
            } else {
                actionItems.add(new QuickAction(R.drawable.ic_action_delete_contrast, actionFactory.createDeleteListener(id)));
            }
            if (!isSystemFolder(item)) {
                if (item.getFolderId() == MailBoxFolder.FOLDER_ID_SPAM) {
                    actionItems.add(new QuickAction(R.drawable.ic_action_unspam_contrast, actionFactory.createUnspamListener(id)));
                } else {
                    actionItems.add(new QuickAction(R.drawable.ic_action_spam_contrast, actionFactory.createSpamListener(id)));
                }
            }
            actionItems.add(new QuickAction(R.drawable.ic_action_move_contrast, actionFactory.createMoveListener(id)));
            if (item.isFlagged()) {
                actionItems.add(new QuickAction(R.drawable.ic_action_flag_contrast, actionFactory.createFlagListener(MarkOperation.FLAG_UNSET, id)));
            } else {
                actionItems.add(new QuickAction(R.drawable.ic_action_flag_contrast, actionFactory.createFlagListener(MarkOperation.FLAG_SET, id)));
            }
            if (item.isUnread()) {
                actionItems.add(new QuickAction(R.drawable.ic_action_read_contrast, actionFactory.createUnreadListener(MarkOperation.UNREAD_UNSET, id)));
            } else {
                actionItems.add(new QuickAction(R.drawable.ic_action_read_contrast, actionFactory.createUnreadListener(MarkOperation.UNREAD_SET, id)));
            }
        }
        return actionItems;
    }

    private boolean isSystemFolder(V item) {
        // Sent and Drafts count as system folders; there the sender helpers use the recipients,
        // and no spam action is offered.
        return item.getFolderId() == MailBoxFolder.FOLDER_ID_SENT
                || item.getFolderId() == MailBoxFolder.FOLDER_ID_DRAFTS;
    }


    @SuppressWarnings("unchecked")
    public void setSelectionObserver(ResultCallback3 observer) {
        this.observer = observer;
    }

    public void setActionFactory(MarkActionListenerFactory factory) {
        this.actionFactory = factory;
    }

    public Context getContext() {
        return context;
    }

    public List<V> getItems() {
        return items;
    }

    public void toggleItem(ItemViewHolder<ViewHolder, V> object) {
        // Flips the holder item's selection, reports the before and after counts, and refreshes
        // only that row, using the holder's current adapter position.
        final int selectedBefore = getSelectedCount();
        selectItem(object.item, !selectionState.isSelected(object.item.getId()), false);
        final int selectedAfter = getSelectedCount();
        selectionChangeListener.onProgress(selectedBefore, selectedAfter);
        notifyItemChanged(object.getAdapterPosition());
    }

    /**
     * Decides which item corresponds to the header info; bindHeaderMatch and findMatchIndex use
     * it.
     */
    public interface ItemMatcher<T> {
        boolean isMatches(T item);
    }

    public String getSenderName(V item) {
        // Sent and Drafts show the recipient instead of the sender; the other sender helpers below
        // follow the same rule.
        return isSystemFolder(item) ? item.getParsedTo().getName() : item.getParsedFrom().getName();
    }

    public String getSenderEmail(V item) {
        return isSystemFolder(item) ? item.getParsedTo().getEmail() : item.getParsedFrom().getEmail();
    }

    public List<String> getSenderEmails(V item) {
        // More than one address here makes AvatarBaseMode show the conversation image instead of a
        // loaded avatar.
        return isSystemFolder(item) ? item.getParsedTo().getEmails() : item.getParsedFrom().getEmails();
    }

    public String getSenderAddress(V item) {
        return isSystemFolder(item)
                ? item.getParsedTo().getAddrsConcise(getContext())
                : item.getParsedFrom().getAddrsConcise(getContext());
    }

    public MailImageLoader getImageLoaderWrapper() {
        return imageLoader;
    }

    /**
     * Null resets to the matcher that matches nothing. Either way the whole list is refreshed, so
     * the highlight is recomputed for every row.
     */
    public final void setHeaderInfo(@Nullable MailViewFragment.HeaderInfo<?> headerInfo) {
        if(headerInfo == null){
            headerMatcher = new NoMatchItemMatcher<>();
        } else {
            headerMatcher = createHeaderMatcher(headerInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * Subclasses build the matcher for a non-null header; setHeaderInfo handles the null case
     * itself.
     */
    protected abstract ItemMatcher<V> createHeaderMatcher(@NotNull MailViewFragment.HeaderInfo<?> headerInfo);
}
