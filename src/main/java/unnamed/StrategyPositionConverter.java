/*
 * Keeps one flat, index-addressable list of entries that interleaves the items of a root adapter
 * (group 0) with the items of extra strategy adapters, each entry holding its group, its index
 * inside that group's adapter and a comparable id. Each adapter gets a GroupWatcher registered as
 * its data observer; on a change the watcher merges or rebuilds its group's entries in the shared
 * positions list, then notifies the RecyclerView observers registered here. Strategy entries go to
 * the flat slots their PositionSpec computes, counted against root entries, and the root watcher
 * re-places checked groups after each root merge. addStrategy only attaches a watcher, so its
 * entries appear after populate or a refresh; onStarted detaches everything.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "StrategyPositionConverter", logLevel = Level.D)
public class StrategyPositionConverter implements ObservableItemList {

    /**
     * Watches the root adapter as group 0 and orders by the descending comparator; each of its
     * merges ends with refreshAll, so checked strategy groups are re-placed around the new root
     * entries.
     */
    private final GroupWatcher rootWatcher;
    /**
     * A TreeSet decides duplicates with compareTo, not equals, so a watcher counts as already
     * present whenever compareWith returns 0 against one in the set.
     */
    private final SortedSet<GroupWatcher> watchers = new TreeSet<>();
    /**
     * The flat list handed out by getEntry and getPositionCount; the watchers, the merger
     * delegates and populateGroup all edit this one list in place.
     */
    private final List<AdapterPosition<? extends Comparable>> positions = new ArrayList<>();
    private final List<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();
    /**
     * Ids are compared through the raw Comparable, so any two ids that meet here must be mutually
     * comparable, or compareTo throws ClassCastException.
     */
    private final Comparator<AdapterPosition<? extends Comparable>> ascendingComparator = new Comparator<AdapterPosition<? extends Comparable>>() {
        @Override
        public int compare(AdapterPosition<? extends Comparable> lhs, AdapterPosition<? extends Comparable> rhs) {
            return ((Comparable) lhs.getId()).compareTo(rhs.getId());
        }
    };
    /**
     * Same comparison with the operands swapped, so larger ids sort first.
     */
    private final Comparator<AdapterPosition<? extends Comparable>> descendingComparator = new Comparator<AdapterPosition<? extends Comparable>>() {
        @Override
        public int compare(AdapterPosition<? extends Comparable> lhs, AdapterPosition<? extends Comparable> rhs) {
            return ((Comparable) rhs.getId()).compareTo(lhs.getId());
        }
    };

    @Override
    public void unregisterObserver(Object observer) {
        // The cast makes Java pick the more specific AdapterDataObserver overload rather than
        // recursing; any other argument type throws ClassCastException.
        unregisterObserver((RecyclerView.AdapterDataObserver) observer);
    }

    @Override
    public void registerObserver(Object observer) {
        registerObserver((RecyclerView.AdapterDataObserver) observer);
    }

    public StrategyPositionConverter(AdapterDelegate<? extends OnPositionListener, ? extends Comparable> rootAdapter) {
        // The root group is fixed at 0, which populateGroup relies on when it counts root entries
        // while walking the list.
        rootWatcher = new DescendingGroupWatcher(rootAdapter, 0);
        rootWatcher.register();
        // Seeds the list with one entry per root item in adapter order, so strategy groups have
        // root entries to be placed around.
        addGroupItems(rootWatcher);
    }

    public void addStrategy(int group, AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, PositionSpec spec) {
        // DividedPositionSpec gets a watcher that rebuilds from the spec; any other spec gets a
        // merging watcher.
        GroupWatcher watcher = createWatcher(spec, adapter, group);
        // add returns false when an equal watcher, or one with the same group and same checked
        // state, is already in the set; the new watcher is then neither kept nor registered.
        if (watchers.add(watcher)) {
            watcher.register();
        }
    }

    int getPositionCount() {
        // Counts entries of every group, root and strategy together.
        return positions.size();
    }

    void refreshAll() {
        refreshSet(watchers);
    }

    public void populate() {
        // Inserts entries for every watcher without removing any first, whether or not its spec is
        // checked, so it expects the groups to hold no entries yet.
        populateSet(watchers);
    }

    /**
     * Drops every strategy group, its entries and its watcher; only the root entries stay.
     */
    void removeAllGroups() {
        for (GroupWatcher watcher : watchers) {
            removeGroup(watcher);
            watcher.unregister();
        }
        watchers.clear();
    }

    private void populateSet(SortedSet<GroupWatcher> watchers) {
        for (GroupWatcher watcher : watchers) {
            populateGroup(watcher);
        }
    }

    private void populateGroup(GroupWatcher watcher) {
        AdapterDelegate adapter = watcher.getAdapter();
        PositionSpec spec = watcher.getStrategy();
        int group = watcher.getGroup();
        // Sorted ascending so the target slots are met in the same order as the forward walk over
        // the list; the list returned by computePositions is sorted in place.
        List<Integer> strategyPositions = spec.computePositions(adapter);
        Collections.sort(strategyPositions);
        int rootSize = rootWatcher.getAdapter().getItemCount();
        // When the root adapter has fewer items than the spec's trailing count, the group gets no
        // entries at all.
        if (rootSize < spec.getTrailing()) {
            return;
        }
        // lastPosition counts strategy entries placed and is also the adapter index given to the
        // next one; offset counts root entries walked past.
        int lastPosition = 0;
        int offset = 0;
        // Example: three root entries and targets [0, 2]. i=0 inserts S0 at 0; i=1 sees 2-1 != 0
        // and counts root R0; i=2 sees 2-1 == 1 and inserts S1, giving S0 R0 S1 R1 R2.
        for (int i = 0; i < positions.size() && lastPosition < strategyPositions.size(); i++) {
            int position = strategyPositions.get(lastPosition);
            // A first target past the last root item is appended at the end instead of inserted.
            if (lastPosition == 0 && position >= rootSize) {
                positions.add(new AdapterPosition(lastPosition, group, adapter.getCustomId(lastPosition)));
                lastPosition++;
            } else {
                // A target minus the strategy entries already placed equals the root entries
                // passed exactly when slot i is the target; a target of 0 is inserted at the
                // current slot whatever the counts.
                if (position == 0 || position - lastPosition == offset) {
                    positions.add(i, new AdapterPosition(lastPosition, group, adapter.getCustomId(lastPosition)));
                    lastPosition++;
                }
            }
            // After an insert, slot i holds the new entry, so offset only grows when the walk is
            // on a root entry.
            if (positions.get(i).getAdapterIndex() == 0) {
                offset++;
            }
        }
    }

    @Override
    public void notifyDataChanged() {
        notifyChanged();
    }

    private void notifyChanged() {
        for (RecyclerView.AdapterDataObserver observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * The range is forwarded unchanged in the caller's coordinates.
     */
    private void notifyRangeChanged(int positionStart, int itemCount) {
        for (RecyclerView.AdapterDataObserver observer : observers) {
            observer.onItemRangeChanged(positionStart, itemCount);
        }
    }

    private void refreshSet(SortedSet<GroupWatcher> watchers) {
        for (GroupWatcher watcher : watchers) {
            refreshGroup(watcher);
        }
    }

    private void refreshGroup(GroupWatcher watcher) {
        // An unchecked group keeps its current entries untouched.
        if (watcher.getStrategy().isChecked()) {
            removeGroup(watcher);
            populateGroup(watcher);
        }
    }

    private void removeGroup(GroupWatcher watcher) {
        // Matches are collected first and removed afterwards, since removing from an ArrayList
        // while a for-each loop walks it throws ConcurrentModificationException.
        List<AdapterPosition<? extends Comparable>> toRemove = new ArrayList<>();
        for (AdapterPosition<? extends Comparable> position : positions) {
            if (position.getAdapterIndex() == watcher.getGroup()) {
                toRemove.add(position);
            }
        }
        positions.removeAll(toRemove);
    }

    /**
     * Removes the first entry of this group with the given adapter index, then shifts the later
     * entries of that group down by one so their indexes match the adapter after the removal; if
     * nothing matches, nothing changes.
     */
    private void removeItemAt(GroupWatcher watcher, int position) {
        int i = 0;
        while (i < positions.size()) {
            AdapterPosition<? extends Comparable> entry = positions.get(i++);
            if (entry.getAdapterIndex() == watcher.getGroup() && entry.getRelativePosition() == position) {
                positions.remove(entry);
                // Removing the entry shifted the list left, so i steps back to point at the entry
                // that followed it.
                i--;
                break;
            }
        }
        while (i < positions.size()) {
            AdapterPosition<? extends Comparable> entry = positions.get(i++);
            if (entry.getAdapterIndex() == watcher.getGroup()) {
                entry.setRelativePosition(entry.getRelativePosition() - 1);
            }
        }
    }

    private void addGroupItems(GroupWatcher watcher) {
        AdapterDelegate adapter = watcher.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Entries are appended at the end of the list, in adapter order.
            AdapterPosition<? extends Comparable> entry = new AdapterPosition(i, watcher.getGroup(), adapter.getCustomId(i));
            positions.add(entry);
        }
    }

    private GroupWatcher createWatcher(PositionSpec spec, AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, int group) {
        GroupWatcher watcher;
        if (spec instanceof DividedPositionSpec) {
            watcher = new DirectGroupWatcher(adapter, group);
        } else {
            watcher = new AscendingGroupWatcher(adapter, group);
        }
        watcher.setStrategy(spec);
        return watcher;
    }

    @Override
    public AdapterPosition getEntry(int position) {
        return positions.get(position);
    }

    public void registerObserver(RecyclerView.AdapterDataObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(RecyclerView.AdapterDataObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onStarted() {
        // After this, no watcher follows its adapter and no observer is notified until they are
        // registered again.
        observers.clear();
        rootWatcher.unregister();
        for (GroupWatcher watcher : watchers) {
            watcher.unregister();
        }
    }

    /**
     * Wraps another adapter and forwards item count, ids, view types, view holder creation,
     * binding and observer registration to it; subclasses only add a comparable id per position,
     * used to order and match entries.
     */
    public abstract static class AdapterDelegate<T extends RecyclerView.ViewHolder, U extends Comparable<U>> extends RecyclerView.Adapter<T>{

        private final RecyclerView.Adapter<T> mAdapter;

        public RecyclerView.Adapter<T> getAdapter() {
            return mAdapter;
        }

        public AdapterDelegate(RecyclerView.Adapter<T> adapter){
            mAdapter = adapter;
        }

        public abstract U getCustomId(int position);

        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            mAdapter.onBindViewHolder(holder, position);
        }

    }

    /**
     * Uses the wrapped adapter's stable item id, boxed to a Long, as the comparable id.
     */
    public static class StableIdConverter extends AdapterDelegate{

        public StableIdConverter(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public Comparable getCustomId(int position) {
            return getAdapter().getItemId(position);
        }
    }

    /**
     * Adapts ContentMerger callbacks to the shared list for one watcher: entries of other groups
     * are reported as skipped, and the range offered for merging is always the whole list.
     */
    class PositionMergerDelegate extends ContentMerger.ContentMergerDelegate {

        private GroupWatcher owner;

        @Override
        public List getCorrespondingRange(Identifier oldElement, Identifier newElement, List dataSource) {
            return getCorrespondingRange((AdapterPosition) oldElement, (AdapterPosition) newElement, dataSource);
        }

        @Override
        public boolean hasElement(Identifier element) {
            // containsElement returns true, so every element is reported as present.
            return containsElement((AdapterPosition) element);
        }

        @Override
        public boolean isSkipped(Identifier element) {
            return isOtherGroup((AdapterPosition) element);
        }

        @Override
        public void onElementChanged(Identifier element, Identifier newElement, int indexOfOldElem) {
            setElementPosition((AdapterPosition) element, (AdapterPosition) newElement, indexOfOldElem);
        }

        @Override
        public int removeBottom(Identifier oldElement) {
            return removeBottomItems((AdapterPosition) oldElement);
        }

        @Override
        public int removeTop(Identifier oldElement) {
            return removeTopItems((AdapterPosition) oldElement);
        }

        @Override
        public long getWholeDatasetSize() {
            // Counts entries of all groups, not just the owner's.
            return positions.size();
        }

        PositionMergerDelegate(GroupWatcher group, Comparator<AdapterPosition<? extends Comparable>> comparator) {
            super(comparator);
            owner = group;
        }

        public boolean containsElement(AdapterPosition entry) {
            return true;
        }

        public boolean isOtherGroup(AdapterPosition entry) {
            return entry.getAdapterIndex() != owner.getGroup();
        }

        public List<AdapterPosition<? extends Comparable>> getCorrespondingRange(AdapterPosition<? extends Comparable> oldElement, AdapterPosition<? extends Comparable> newElement, List<AdapterPosition<? extends Comparable>> dataSource) {
            return positions;
        }

        /**
         * Walks forward, passing over other groups, and removes owner entries that order before
         * oldElement, stopping at the first one that does not; with a null oldElement every owner
         * entry goes. Example with ascending ids 1, 2, 5 and oldElement id 3: it removes 1 and 2
         * and returns 2.
         */
        public int removeTopItems(AdapterPosition<? extends Comparable> oldElement) {
            int size = 0;
            ListIterator<AdapterPosition<? extends Comparable>> it = positions.listIterator();
            while (it.hasNext()) {
                AdapterPosition<? extends Comparable> entry = it.next();
                if (isOtherGroup(entry)) {
                    continue;
                }
                if (oldElement != null && getComparator().compare(entry, oldElement) >= 0) {
                    break;
                }
                it.remove();
                size++;
            }
            return size;
        }

        /**
         * Mirror of removeTopItems from the end of the list: removes owner entries that order
         * after oldElement, stopping at the first one that does not, and returns how many it
         * removed.
         */
        public int removeBottomItems(AdapterPosition<? extends Comparable> oldElement) {
            int size = 0;
            ListIterator<AdapterPosition<? extends Comparable>> it = positions.listIterator(positions.size());
            while (it.hasPrevious()) {
                AdapterPosition<? extends Comparable> entry = it.previous();
                if (isOtherGroup(entry)) {
                    continue;
                }
                if (oldElement != null && getComparator().compare(entry, oldElement) <= 0) {
                    break;
                }
                it.remove();
                size++;
            }
            return size;
        }

        /**
         * Only the adapter position of element (the new entry: the merger passes new, old) is
         * copied onto the entry at indexOfOldElem. Its group and id stay as they were.
         */
        public void setElementPosition(AdapterPosition element, AdapterPosition newElement, int indexOfOldElem) {
            AdapterPosition position = positions.get(indexOfOldElem);
            position.setRelativePosition(element.getRelativePosition());
        }
    }

    /**
     * Observes one adapter for one group, with an optional placement spec; its order inside the
     * watcher set comes from compareWith.
     */
    abstract static class GroupWatcher extends RecyclerView.AdapterDataObserver implements Comparable {

        private final AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter;
        private PositionSpec strategy;
        private final int group;

        GroupWatcher(AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, int group) {
            this.adapter = adapter;
            this.group = group;
        }

        public void register() {
            adapter.registerAdapterDataObserver(this);
        }

        public void unregister() {
            adapter.unregisterAdapterDataObserver(this);
        }

        public void setStrategy(PositionSpec strategy) {
            this.strategy = strategy;
        }

        public boolean hasStrategy() {
            return strategy != null;
        }

        public AdapterDelegate<? extends OnPositionListener, ? extends Comparable> getAdapter() {
            return adapter;
        }

        public PositionSpec getStrategy() {
            return strategy;
        }

        public int getGroup() {
            return group;
        }

        public List<AdapterPosition<? extends Comparable>> createItems() {
            // Builds fresh entries, one per adapter item in adapter order, with the item's index
            // and id; the shared list is not touched.
            List<AdapterPosition<? extends Comparable>> items = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                items.add(new AdapterPosition(i, group, adapter.getCustomId(i)));
            }
            return items;
        }

        @Override
        public int compareTo(@NotNull Object other) {
            return compareWith((GroupWatcher) other);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof GroupWatcher)) {
                return false;
            }

            GroupWatcher another = ((GroupWatcher) o);
            return adapter.equals(another.adapter) && strategy.equals(another.strategy) && group == another.group;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + adapter.hashCode();
            result = 31 * result + strategy.hashCode();
            result = 31 * result + group;
            return result;
        }

        /**
         * Order: watchers without a spec come first, then those with an unchecked spec, then
         * checked ones; ties between unequal watchers go by group, higher first.
         */
        public int compareWith(@NotNull GroupWatcher o) {
            if (this.equals(o)) {
                return 0;
            }
            if (hasStrategy() != o.hasStrategy()) {
                return hasStrategy() ? 1 : -1;
            }
            if (hasStrategy() && strategy.isChecked() != o.strategy.isChecked()) {
                return strategy.isChecked() ? 1 : -1;
            }
            // Example: groups 3 and 1 give 1 - 3 = -2, so group 3 sorts first; equal groups give 0
            // and count as the same set member.
            return o.group - group;
        }
    }

    /**
     * Any change to the adapter rebuilds the group from its spec. Then observers get a full
     * change notice.
     */
    class DirectGroupWatcher extends GroupWatcher {

        DirectGroupWatcher(AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, int group) {
            super(adapter, group);
        }

        @Override
        public void onChanged() {
            // refreshGroup does nothing when the spec is unchecked, yet observers are still told
            // the data changed.
            refreshGroup(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshGroup(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshGroup(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshGroup(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refreshGroup(this);
            notifyChanged();
        }
    }

    /**
     * Handles a strategy group whose spec is not a DividedPositionSpec, merging in ascending id
     * order; removals are handled entry by entry instead of through a merge.
     */
    class AscendingGroupWatcher extends GroupWatcher {

        private final ContentMerger<AdapterPosition<? extends Comparable>> merger = new ContentMerger<>(true, true, new PositionMergerDelegate(this, ascendingComparator));

        AscendingGroupWatcher(AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, int group) {
            super(adapter, group);
        }

        private void mergeItems() {
            // The merge edits the shared list through the delegate; the group's entries are then
            // dropped and re-placed from the spec, so their final slots come from populateGroup.
            List<AdapterPosition<? extends Comparable>> items = createItems();
            merger.merge(items);
            removeGroup(this);
            populateGroup(this);
        }

        @Override
        public void onChanged() {
            super.onChanged();
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mergeItems();
            // Forwards the range as received from this group's adapter.
            notifyRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Inserts and moves take the full merge path with a full change notice.
            onChanged();
        }

        /**
         * The entries of the removed range are dropped one at a time. Observers then get a full change
         * notice rather than a range notice.
         */
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Each call removes the entry at positionStart and shifts later ones down, so the same
            // index reaches the next item. Example: start 2, count 2 over indexes 2, 3, 4 removes
            // the first two and leaves the third at index 2.
            for (int n = 0; n < itemCount; n++) {
                removeItemAt(this, positionStart);
            }
            notifyChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }

    /**
     * Watches the root adapter; every kind of change runs one full merge followed by a full change
     * notice.
     */
    class DescendingGroupWatcher extends GroupWatcher{

        private final ContentMerger<AdapterPosition<? extends Comparable>> merger = new ContentMerger<>(true, true, new PositionMergerDelegate(this, descendingComparator));

        DescendingGroupWatcher(AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, int group) {
            super(adapter, group);
        }

        private void mergeItems() {
            List<AdapterPosition<? extends Comparable>> items = createItems();
            // An empty root adapter clears the whole list, strategy entries included; the
            // refreshAll that follows then has no root entries to walk, so the list stays empty.
            if (items.isEmpty()) {
                positions.clear();
            }
            // An empty list is refilled straight from the adapter before the merge, so the merger
            // has root entries to compare against.
            if (positions.isEmpty()) {
                addGroupItems(this);
            }
            merger.merge(items);
            // Re-places every checked strategy group around the merged root entries.
            refreshAll();
        }

        @Override
        public void onChanged() {
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }



}
