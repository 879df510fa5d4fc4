/*
 * Maps positions in a mail list that mixes base items with the items of injected adapters, and
 * answers ad-related questions about that layout. Adapters are added per group, rebuild lays them
 * out between the base items, and clear drops them. Entries with adapter index 1 are the ones the
 * lookup, prediction and prefetch helpers treat as ad slots.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailsListPositionsConverter", logLevel = Level.D)
class PositionsConverter extends StrategyPositionConverter {

    private AdvertisingSettings advertisingSettings;

    public PositionsConverter(StrategyPositionConverter.AdapterDelegate<? extends OnPositionListener, ? extends Comparable> delegate) {
        super(delegate);
    }

    void setAdvertisingSettings(AdvertisingSettings value) {
        advertisingSettings = value;
    }

    private int findLastAdPosition(int position) {
        // Scans every position and keeps the last match, so with duplicates the highest index
        // wins; the result is -1 when nothing matches.
        int adPosition = -1;
        for (int i = 0; i < getPositionCount(); i++) {
            AdapterPosition entry = getEntry(i);
            if (entry.getAdapterIndex() == 1 && entry.getRelativePosition() == position) {
                adPosition = i;
            }
        }
        return adPosition;
    }

    public int getPrefetchIndex(int firstPosition) {
        // With no settings or no positions, the index is 0.
        if (!hasAdvertisingSettings() || getPositionCount() == 0) {
            return 0;
        }
        int position = firstPosition + getAdvertisingSettings().getPrefetchDistance();
        // Example with distance 5 and 20 positions: a first position of 3 gives 8, and 17 gives
        // 22, which is clamped to 19. A distance of 0 always gives 19.
        return getAdvertisingSettings().getPrefetchDistance() == 0 || position >= getPositionCount() ? getPositionCount() - 1 : position;
    }

    public List<Integer> getAdPositions(int startPosition, int endPosition) {
        List<Integer> predictedPositions = new ArrayList<Integer>();
        // Both ends are inclusive. The result holds relative positions, not list positions.
        for (int i = startPosition; i <= endPosition; i++) {
            if (getEntry(i).getAdapterIndex() == 1) {
                predictedPositions.add(getEntry(i).getRelativePosition());
            }
        }
        return predictedPositions;
    }

    private AdvertisingSettings getAdvertisingSettings() {
        return advertisingSettings;
    }

    private boolean hasAdvertisingSettings() {
        return getAdvertisingSettings() != null;
    }

    public void addAdapter(int group, StrategyPositionConverter.AdapterDelegate<? extends OnPositionListener, ? extends Comparable> adapter, PositionSpec spec) {
        addStrategy(group, adapter, spec);
    }

    /**
     * Drops every injected adapter; only the base list stays.
     */
    public void clear() {
        removeAllGroups();
    }

    /**
     * Lays the injected adapters' items out between the base items again.
     */
    public void rebuild() {
        populate();
    }

    public int getCount() {
        return getPositionCount();
    }

    public int findAdPosition(int nextPosition) {
        return findLastAdPosition(nextPosition);
    }

}
