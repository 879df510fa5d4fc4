/*
 * Gives the base errors view two short names: clear empties the list, and show displays the errors
 * and also makes the view visible.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.widget.RegErrorsView;

/**
 * The confirmation screens' list of errors.
 */
public class RegistrationErrorsView extends RegErrorsView {

    public RegistrationErrorsView(Context context) {
        super(context);
    }

    public RegistrationErrorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        clearErrors();
    }

    public void show() {
        showErrors();
        setVisibility(VISIBLE);
    }
}
