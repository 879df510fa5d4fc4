/*
 * Popup menu for one email address, listing every action constant: copy, send and search. A tap
 * resolves the clicked item back to its action and forwards the address, or just its email, to the
 * listener. The popup is then dismissed.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import tormail.mail.ru.R;

import unnamed.ActionsDialogFragment;
import unnamed.OverflowPopupWindow;
import unnamed.ParsedAddress;

public class BubblePopupWindow extends OverflowPopupWindow<BubblePopupWindow.BubbleAction> {

    @NotNull
    private final ParsedAddress target;
    @NotNull
    private final BubbleListener listener;

    public BubblePopupWindow(Context context, @NotNull ParsedAddress target, @NotNull BubbleListener listener) {
        super(context, Arrays.asList(BubbleAction.values()), null);
        // The handler is set before the fields are assigned, but it reads them only on click,
        // after construction finishes.
        setOnItemClickListener(new ItemClickHandler());
        this.target = target;
        this.listener = listener;
    }

    final class ItemClickHandler implements AdapterView.OnItemClickListener {
        private ItemClickHandler() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The cast holds because the item list handed to super contains only BubbleAction
            // values.
            BubbleAction action = (BubbleAction)parent.getItemAtPosition(pos);

            switch (action) {
                case COPY_EMAIL:
                    listener.onCopy(target.getEmail());
                    break;
                case SEND_MAIL:
                    listener.onSendMail(target);
                    break;
                case SEARCH_MAILS:
                    listener.onSearch(target.getEmail());
                    break;
                default:
                    // Reached only by a constant added to the enum without a case here.
                    throw new IllegalArgumentException("unexpected case");
            }
            // Dismissal follows the listener call, so a listener that throws leaves the popup
            // open.
            dismiss();
        }
    }

    public enum BubbleAction implements ActionsDialogFragment.AttachAction {
        COPY_EMAIL(R.string.action_email_copy, R.string.tag_action_email_copy),
        SEND_MAIL(R.string.action_email_send, R.string.tag_action_email_send),
        SEARCH_MAILS(R.string.action_email_find, R.string.tag_action_email_find);

        private final int resId;
        private final int tagResId;

        BubbleAction(int resId, int tagResId) {
            this.resId = resId;
            this.tagResId = tagResId;
        }

        @Override
        public String toString(Context context) {
            return context.getResources().getString(resId);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagResId);
        }

        @Override
        public int getId() {
            // The id is the declaration position, so reordering constants changes every id.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            return 0;
        }
    }

    public interface BubbleListener {

        void onSendMail(ParsedAddress address);

        void onCopy(String email);

        void onSearch(String email);
    }

}
