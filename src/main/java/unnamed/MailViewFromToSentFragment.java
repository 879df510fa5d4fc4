/*
 * A mail header variant that uses the from-to-sent layout and binds the To, Cc and From blocks in
 * that order.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.fragments.mailbox.MailViewFragment;

import tormail.mail.ru.R;

public class MailViewFromToSentFragment extends MailViewFragment {

    @Override
    public int getHeaderLayoutId() {
        return R.layout.mailview_header_from_to_sent;
    }

    @Override
    public void bindAddresses(HeaderInfo<?> headerInfo, boolean anyBccAddress) {
        // When anyBccAddress is true, the To block gets an extra label showing the to_is_empty
        // text; otherwise it gets null.
        View labelView = anyBccAddress ? createToLabelView(R.string.to_is_empty) : null;
        bindAddressBlock(getToAddrBlock(), headerInfo.getTo(), R.string.mailbox_to, getToggleView(), labelView);
        bindAddressBlock(getCcAddrBlock(), headerInfo.getCc(), R.string.mailbox_cc);
        bindAddressBlock(getFromBlock(), headerInfo.getFrom(), R.string.mailbox_from);
        // The Cc divider follows whether Cc is empty, while the To divider below follows whether
        // From is empty.
        getCcTopDivider().setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
        getToTopDivider().setVisibility(TextUtils.isEmpty(headerInfo.getFrom()) ? View.GONE : View.VISIBLE);
    }

    private View createToLabelView(int textResId) {
        // No parent is passed, so the label is inflated without layout params from a parent.
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        TextView tv = (TextView) result.findViewById(R.id.label);
        tv.setText(textResId);
        return result;
    }

    @Override
    public boolean toggleHiddenBlock(boolean expanded) {
        boolean result;
        // Only when the superclass reports a toggle does the To block become collapsible when
        // collapsing and non-collapsible when expanding, then redraw. The superclass result is
        // returned unchanged.
        if (result = super.toggleHiddenBlock(expanded)) {
            getToAddrBlock().setCollapsible(!expanded);
            getToAddrBlock().invalidate();
        }
        return result;
    }

}
