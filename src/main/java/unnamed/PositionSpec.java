/*
 * Base for specs that hold start, spacing and trailing values and turn an adapter's item count
 * into a list of positions. Subclasses supply the Checkable flags and extend equality with them.
 * equals and hashCode compare only start and spacing, so trailing never decides equality.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class PositionSpec implements Checkable {

    private int start;
    private int spacing;
    private int trailing;

    public PositionSpec(int start, int spacing) {
        this(start, spacing, 0);
    }

    public PositionSpec(int start, int spacing, int trailing) {
        this.start = start;
        this.spacing = spacing;
        this.trailing = trailing;
    }

    /**
     * Trailing is stored and returned but takes no part in computePositions or equality.
     */
    public int getTrailing() {
        return trailing;
    }

    // One position per adapter item, with "spacing" slots between consecutive items
    public List<Integer> computePositions(RecyclerView.Adapter<? extends OnPositionListener> adapter) {
        // With start 2 and spacing 1 the result is 2, 4, 6 for three items; an adapter with no
        // items gives an empty list.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            positions.add(start + i * (spacing + 1));
        }
        return positions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof PositionSpec)) return false;

        PositionSpec other = (PositionSpec) o;
        // Trailing is left out, matching hashCode, so equal specs always hash alike.
        return other.start == start && other.spacing == spacing;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + start;
        result = 31 * result + spacing;
        return result;
    }
}
