/*
 * A PositionSpec whose checked flag is always true and divided flag always false, built without a
 * trailing value, so the base stores 0. Equality adds a type check and the two flags to the base
 * comparison of start and spacing.
 */
package unnamed;

public class DividedPositionSpec extends PositionSpec {

    public DividedPositionSpec(int start, int spacing) {
        super(start, spacing);
    }


    @Override
    public boolean isChecked() {
        return true;
    }

    public boolean isDivided() {
        return false;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof DividedPositionSpec)) return false;

        if (!super.equals(o)) return false;

        DividedPositionSpec other = ((DividedPositionSpec) o);
        // Both flags are constants here, so this part can differ only against a subclass that
        // overrides them.
        return other.isChecked() == isChecked()
                && other.isDivided() == isDivided();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (isChecked() ? 1231 : 1237);
        result = 31 * result + (isDivided() ? 1231 : 1237);
        return result;
    }

}
