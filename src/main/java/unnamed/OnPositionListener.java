/*
 * Callback reporting when a position changes and when one is selected.
 */
package unnamed;

public interface OnPositionListener{
    void onPositionChanged(int position);
    void onPositionSelected(int position);
}
