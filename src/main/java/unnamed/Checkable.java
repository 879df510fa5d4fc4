/*
 * A single query method; each implementer decides from its own state what isChecked returns.
 */
package unnamed;

/**
 * A position spec that says whether its group is laid out again on every refresh.
 */
public interface Checkable {
    boolean isChecked();
}
