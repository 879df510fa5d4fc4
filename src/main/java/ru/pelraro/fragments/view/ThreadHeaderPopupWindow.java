/*
 * Overflow popup listing thread-level actions. Each ThreadAction constant ties a string resource
 * to one ThreadActionListener callback. When an item is clicked, the click listener takes the
 * clicked constant from the adapter, dispatches it to the listener given at construction, then
 * closes the popup. Both the label and the tag come from the same string resource, and the id is
 * the constant's ordinal.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import tormail.mail.ru.R;

import unnamed.ActionsDialogFragment;
import unnamed.OverflowPopupWindow;

public class ThreadHeaderPopupWindow extends OverflowPopupWindow<ThreadHeaderPopupWindow.ThreadAction> {

    private final ThreadActionListener actionListener;

    final private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
            // The cast relies on the items handed to the constructor being ThreadAction values.
            final ThreadAction action = (ThreadAction) adapterView.getItemAtPosition(position);
            action.doAction(actionListener);
            // Dismissing after dispatch closes the popup once the chosen action has run.
            dismiss();
        }
    }

    public ThreadHeaderPopupWindow(final Context context, final List<ThreadAction> items, final ThreadActionListener listener) {
        super(context, items, null);
        setOnItemClickListener(new ItemClickListener());
        // actionListener is read only when an item is clicked, not while the constructor runs.
        actionListener = listener;
    }

    public static interface ThreadActionListener {
        void onMoveToFolder();
        void onMarkSpam();
        void onArchive();
        void onDelete();
    }

    /**
     * Each constant overrides doAction to call exactly one listener method, so adding an action
     * means adding both a constant and a listener callback.
     */
    public static enum ThreadAction implements ActionsDialogFragment.AttachAction {
        MOVER_THREAD(R.string.action_move_to_folder) {
            @Override
            public void doAction(final ThreadActionListener listener) {
                listener.onMoveToFolder();
            }
        },
        MARK_SPAM_THREAD(R.string.mapp_mark_as_spam) {
            @Override
            public void doAction(ThreadActionListener listener) {
                listener.onMarkSpam();
            }
        },
        ARCHIVE_THREAD(R.string.archive) {
            @Override
            public void doAction(final ThreadActionListener listener) {
                listener.onArchive();
            }
        },
        DELETE_THREAD(R.string.delete) {
            @Override
            public void doAction(final ThreadActionListener listener) {
                listener.onDelete();
            }
        };

        private final @StringRes int mStringId;

        private ThreadAction(@StringRes  final int stringId) {
            mStringId = stringId;
        }

        /**
         * Being abstract forces every constant to supply its own dispatch.
         */
        public abstract void doAction(ThreadActionListener listener);

        @Override
        public String toString(final Context context) {
            return context.getResources().getString(mStringId);
        }

        @Override
        public String getTag(final Context context) {
            // The tag is the same localized text as the label.
            return context.getResources().getString(mStringId);
        }

        @Override
        public int getId() {
            // The id is the ordinal (MOVER_THREAD 0 through DELETE_THREAD 3), so reordering the
            // constants changes the ids.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            // Returning 0 supplies no icon resource for any action.
            return 0;
        }
    }
}
