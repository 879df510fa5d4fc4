/*
 * Lists registration errors, shown or hidden all together. The display methods come from the
 * parent view; show and hide pair them with a visibility change.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.widget.RegErrorsView;

/**
 * The registration form's list of errors: filled while the form is checked, then shown or hidden
 * as a whole.
 */
public class ErrorContainer extends RegErrorsView {

    public ErrorContainer(Context context) {
        super(context);
    }

    public ErrorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        // Errors added so far are shown before the view becomes visible.
        showErrors();
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Clearing on hide means the next check of the form starts from an empty list.
        clearErrors();
        setVisibility(GONE);
    }
}
