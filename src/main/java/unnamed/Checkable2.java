package unnamed;

/**
 * Read-only checked state; it has no setter, unlike Checkable.
 */
public interface Checkable2 {

    /**
     * Indicates whether item is checked.
     *
     * @return The current checked state of the item.
     */
    boolean isChecked();
}
