/*
 * Click callbacks from a plate row: close, two actions, toggle, plus-one.
 */
package unnamed;

import com.google.android.gms.plus.PlusOneButton;

public interface PlateActionListener extends OnToggleListener, PlusOneButton.OnPlusOneClickListener {
    void onCloseClick();

    void onAction1Click();

    void onAction2Click();
}
