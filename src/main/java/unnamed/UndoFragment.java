/*
 * Shows an undo snackbar for undoable actions and reattaches pending undo events named in an
 * intent.
 */
package unnamed;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.Detachable;

import tormail.mail.ru.R;

public class UndoFragment extends AbstractAccessFragment implements UndoCallback {

    private Snackbar snackbar;

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing fires onDismissed, which discards the pending action, so leaving the screen
        // commits it.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public void handleUndoIntent(Intent intent) {
        if (intent != null) {
            String undoId = intent.getStringExtra("extra_undo");
            if (!TextUtils.isEmpty(undoId)) {
                // The extra must be a decimal integer, because Integer.parseInt throws on anything
                // else; a missing registry entry is ignored.
                Detachable detachable = (Detachable) EventRegistry.getInstance(getContext()).get(Integer.parseInt(undoId));
                if (detachable != null) {
                    detachable.onAttach(this);
                }
            }
        }
    }

    @Override
    public void onUndoResult(final Undoable undoable, String message) {
        View.OnClickListener undoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoable.undo();
            }
        };
        // The duration is read from settings and cast to int for Snackbar.make.
        snackbar = Snackbar.make(getSnackbarParent(), message,
                (int) BaseSettingsActivity.getSnackbarDuration(getContext()));
        snackbar.setAction(getString(R.string.undo_button), undoClickListener);
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Runs for every dismissal, whether by timeout, swipe, action click or onPause, so
                // discard also follows undo when the button was used.
                undoable.discard();
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });
        snackbar.show();
    }

    public View getSnackbarParent() {
        // Anchors the snackbar to the activity's content view, so the fragment must be attached.
        return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void onUndoDismissed() {
    }
}
