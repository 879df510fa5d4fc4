/*
 * Callback reporting a toggle's new enabled state.
 */
package unnamed;

public interface OnToggleListener{
    void onToggled(boolean enabled);
}
