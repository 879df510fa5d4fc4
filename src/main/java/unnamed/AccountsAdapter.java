/*
 * Lists the account profiles from CommonDataManager with avatar, login, display name and unread
 * counter. The list is fetched at construction and again whenever the resource observer sees
 * account or mail message changes, which also keeps the counters current. The owner must pair
 * registerObserver with unregisterObserver. The first row has its own layout, and a second view
 * type keeps recycled rows from crossing between the two layouts. A holder kept in each view's
 * plain tag carries the looked-up child views to bindView.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "AccountsAdapter", logLevel = Level.W)
public class AccountsAdapter extends AccountNameAdapter {

    /**
     * Watches mail message types as well as accounts, so new or read mail reloads the list and its
     * counters. onInvalidated goes through onChanged, so both events reload before the base
     * observer is notified.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message") {
        @Override
        public void onChanged() {
            reloadAccounts();
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            onChanged();
            super.onInvalidated();
        }
    };
    private final CommonDataManager dataManager;
    private final LayoutInflater inflater;
    private final MailImageLoader imageLoader;
    private List<MailboxProfile> profiles;
    private final String maxCounterText;
    private Context context;

    public AccountsAdapter(Context context) {
        super(context);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataManager = CommonDataManager.from(context);
        maxCounterText = context.getString(R.string.action_bar_counter_max_value_exceeds_label);
        this.context = context;
        reloadAccounts();
    }

    public void registerObserver() {
        dataManager.registerObserver(accountsObserver);
    }

    public void unregisterObserver() {
        dataManager.unregisterObserver(accountsObserver);
    }

    public void reloadAccounts() {
        profiles = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    public MailboxProfile getProfile(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only inflation depends on the type; a recycled view already has the right layout,
            // because getItemViewType sets row 0 apart.
            boolean isFirstItem = getItemViewType(position) == 0;
            convertView = inflater.inflate(isFirstItem ? R.layout.account_list_item_first : R.layout.account_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatarView = (AccountImageView) convertView.findViewById(R.id.account_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.counterView = (TextView) convertView.findViewById(R.id.account_counter);
            holder.mailsLabelView = (TextView) convertView.findViewById(R.id.account_mails_label);
            convertView.setTag(holder);
        }
        bindView(convertView, profiles.get(position));
        // The position is stored under a keyed tag, separate from the holder in the plain tag that
        // bindView reads.
        convertView.setTag(R.id.account_list, position);
        return convertView;
    }


    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private void bindView(View v, MailboxProfile profile) {
        ViewHolder holder = (ViewHolder) v.getTag();
        String email = profile.getLogin();
        String accountName = getAccountDisplayName(email);
        imageLoader.displayAvatarWithHolder(holder.avatarView, email, accountName, context, null);
        // Only the account that the current mailbox context belongs to gets a highlighted avatar.
        holder.avatarView.setHighlighted(email != null && email.equals(dataManager.getMailboxContext().getProfile().getLogin()));
        setCounter(holder.counterView, dataManager.getAccountUnreadCount(profile.getLogin()));
        holder.nameView.setText(email);
        // Some layouts lack the mails label, so it is skipped when absent and hidden when the
        // display name is empty.
        if (holder.mailsLabelView != null) {
            holder.mailsLabelView.setVisibility(TextUtils.isEmpty(accountName) ? View.GONE : View.VISIBLE);
            holder.mailsLabelView.setText(accountName);
        }
    }

    private void setCounter(TextView counterView, int counterValue) {
        // INVISIBLE keeps the counter's space in the layout. Counts of 1000 or more show the
        // max-value label: 999 shows as "999", 1000 as the label.
        if (counterValue == 0) {
            counterView.setVisibility(View.INVISIBLE);
            return;
        }
        String counterStringValue = (counterValue >= 1000 ? maxCounterText : String.valueOf(counterValue));
        counterView.setText(counterStringValue);
        counterView.setVisibility(View.VISIBLE);
    }

    static class ViewHolder {
        AccountImageView avatarView;
        TextView nameView;
        TextView counterView;
        TextView mailsLabelView;
    }
}
