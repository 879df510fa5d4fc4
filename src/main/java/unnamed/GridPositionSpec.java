/*
 * A PositionSpec whose checked and divided flags are both false; unlike the divided variant it
 * passes a trailing value to the base. Equality adds a type check and the flags to the base
 * comparison of start and spacing.
 */
package unnamed;

public class GridPositionSpec extends PositionSpec {

    public GridPositionSpec(int start, int spacing, int trailing) {
        super(start, spacing, trailing);
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    public boolean isDivided() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof GridPositionSpec)) return false;

        // The base equals ignores trailing, so two grid specs that differ only in trailing are
        // equal.
        if (!super.equals(o)) return false;

        GridPositionSpec other = (GridPositionSpec) o;
        return other.isChecked() == isChecked()
                && other.isDivided() == isDivided();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Same boolean hash values as Boolean.hashCode, so equal specs hash alike and trailing has
        // no effect.
        result = 31 * result + (isChecked() ? 1231 : 1237);
        result = 31 * result + (isDivided() ? 1231 : 1237);
       
        return result;
    }
}
