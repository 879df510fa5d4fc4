/*
 * Spinner adapter over the account profiles CommonDataManager returns at construction, showing
 * each login in both the closed spinner and its drop-down. A row is enabled when no position is
 * restricted or it is the restricted one, and its login is not unauthorized according to the
 * account manager. The drop-down also checks the row at selectedPosition.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

public class AccountSpinnerAdapter extends ArrayAdapter<MailboxProfile> implements SpinnerAdapter {

    /**
     * -1 means no restriction; any other value leaves only that row enabled. Neither setter
     * refreshes the views, so new values appear when rows are next bound.
     */
    private int restrictedPosition = -1;
    private int selectedPosition = -1;

    public AccountSpinnerAdapter(Context context) {
        super(context, R.layout.account_spinner_dropdown, android.R.id.text1,
                CommonDataManager.from(context).getAccounts());
        setDropDownViewResource(R.layout.account_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        bindItemView(position, v);
        return v;
    }

    private void bindItemView(int position, View v) {
        TextView text = (TextView) v.findViewById(android.R.id.text1);
        MailboxProfile profile = getItem(position);
        text.setText(profile.getLogin());
        text.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        bindItemView(position, v);
        boolean checked = selectedPosition == position;
        // The drop-down layout's text1 view must be a CheckedTextView, or this cast fails.
        CheckedTextView text = (CheckedTextView) v.findViewById(android.R.id.text1);
        text.setChecked(checked);
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        MailboxProfile profile = getItem(position);
        boolean enabled = restrictedPosition == -1 || restrictedPosition == position;
        AccountManagerWrapper m = Authenticator.getAccountManagerWrapper(getContext());
        enabled = enabled && !MailboxProfile.isUnauthorized(profile.getLogin(), m);
        return enabled;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setRestrictedPosition(int restrictedPosition) {
        this.restrictedPosition = restrictedPosition;
    }

    /**
     * Linear search for an exact login match; returns -1 when no profile has that login.
     */
    public int getPositionByLogin(String login) {
        for (int i = 0; i < getCount(); i++) {
            MailboxProfile profile = getItem(i);
            if (profile.getLogin().equals(login)) {
                return i;
            }
        }
        return -1;
    }
}
