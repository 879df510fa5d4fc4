/*
 * Merges several child RecyclerView adapters into one adapter for a single list. The
 * ObservableItemList notifier maps each global position to an AdapterPosition, which is a child
 * index plus a position inside that child. The notifier also takes observer registration, so
 * change events reach the RecyclerView through it. View types are encoded as child index times
 * 10000 plus the child's own type. Ids are the child id plus the index shifted into the upper 32
 * bits, so values from different children stay apart. Children keep the order in which they were
 * added, and that order is their index.
 */
package unnamed;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractCompositeAdapter", logLevel = Level.D)
public abstract class CompositeAdapter<S> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every child's holders must implement OnPositionListener, because creation and binding cast
     * them to it.
     */
    private final List<RecyclerView.Adapter<? extends OnPositionListener>> adapters = new ArrayList<>();

    @NotNull
    private final ObservableItemList notifier;
    @Nullable
    private final S tag;

    protected CompositeAdapter(@NotNull ObservableItemList notifier, @Nullable S tag, RecyclerView.Adapter<? extends OnPositionListener>... adapters) {
        this.notifier = notifier;
        this.tag = tag;
        addAdapters(adapters);
    }

    @SafeVarargs
    public CompositeAdapter(ObservableItemList notifier, RecyclerView.Adapter<? extends OnPositionListener>... adapters) {
        this(notifier, null, adapters);
    }

    public final void addAdapters(RecyclerView.Adapter<? extends OnPositionListener>... adapters) {
        this.adapters.addAll(Arrays.asList(adapters));
    }

    protected ObservableItemList getNotifier() {
        return notifier;
    }

    @Nullable
    public S getTag() {
        return tag;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getNotifier().registerObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getNotifier().unregisterObserver(observer);
    }

    public void notifyChanged() {
        getNotifier().notifyDataChanged();
    }

    /**
     * Sums the children's own counts rather than asking the notifier.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter<? extends OnPositionListener> adapter : getAdapters()) {
            count += adapter.getItemCount();
        }
        return count;
    }

    /**
     * Returns the first index whose 10000-wide range holds the masked type. For 20003, indexes 0
     * and 1 fail and 2 matches, since 20003 minus 20000 is below 10000. Falls back to 0 when no
     * range matches.
     */
    private int getAdapterIndex(int masked) {
        for (int i = 0; i < getAdapters().size(); i++) {
            if (masked - (i * 10000) < 10000) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        AdapterPosition entry = getNotifier().getEntry(position);
        RecyclerView.Adapter<? extends OnPositionListener> adapter = getAdapters().get(entry.getAdapterIndex());
        // Child types must stay within 0 to 9999 for getAdapterIndex to recover the child, so
        // child 2 with type 3 becomes 20003.
        int maskedInt = entry.getAdapterIndex() * 10000;
        return maskedInt + adapter.getItemViewType(entry.getRelativePosition());
    }

    @Override
    public long getItemId(int position) {
        AdapterPosition entry = getNotifier().getEntry(position);
        int adapterIndex = entry.getAdapterIndex();
        int adapterPosition = entry.getRelativePosition();

        long id = getAdapters().get(adapterIndex).getItemId(adapterPosition);
        return id + adapterIdShift(adapterIndex);
    }

    /**
     * Child 1 with id 5 gives 5 plus 1 shifted left by 32, which is 4294967301.
     */
    private long adapterIdShift(int adapterIndex) {
        return ((long) adapterIndex) << Integer.SIZE;
    }

    /**
     * Keeps only the low 31 bits, which drops the child-index shift, so 4294967301 becomes 5.
     */
    public static long maskIdBits(long id) {
        return 0x7fffffffL & id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int maskedViewType) {
        int adapterIndex = getAdapterIndex(maskedViewType);
        int mask = adapterIndex * 10000;
        RecyclerView.ViewHolder holder = getAdapters().get(adapterIndex).onCreateViewHolder(parent, maskedViewType - mask);
        ((OnPositionListener) holder).onPositionChanged(mask);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterPosition entry = getNotifier().getEntry(position);
        int adapterIndex = entry.getAdapterIndex();
        int adapterPosition = entry.getRelativePosition();
        RecyclerView.Adapter<?> adapter = getAdapters().get(adapterIndex);
        bindChildViewHolder(adapter, holder, adapterPosition);
    }

    @SuppressWarnings("unchecked")
    protected <T extends RecyclerView.ViewHolder> void bindChildViewHolder(RecyclerView.Adapter<?> adapter, T holder, int adapterPosition) {
        ((OnPositionListener) holder).onPositionSelected(adapterPosition);
        ((RecyclerView.Adapter) adapter).onBindViewHolder(holder, adapterPosition);
    }

    protected List<RecyclerView.Adapter<? extends OnPositionListener>> getAdapters() {
        return adapters;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends OnPositionListener> adapter : adapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends OnPositionListener> adapter : adapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
