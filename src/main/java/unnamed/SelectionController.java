package unnamed;

import android.view.View;

import java.util.List;

/**
 * Controls the selection state of the browser.
 * @param <T> - the type used to identify a file (here a path string)
 */
public interface SelectionController<T> {


    void applySelection();

    /**
     * Adding or removing an id here does not refresh the UI until applySelection is called.
     */
    void setItemSelected(T id, boolean isSelected);

    boolean isItemSelected(T id);

    List<T> getSelectedItems();

    void setSelectAllVisible(boolean visible);

    void setSelectAllListener(View.OnClickListener listener);

}
