package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

import tormail.mail.ru.R;

/**
 * Binds each MailboxProfile to a row showing its login, the account's full name when known, an
 * avatar and a change button that only gets a click listener when the visibility controller allows
 * it.
 */
public class AccountListAdapter extends BaseAdapter {

    private final Context context;

    private final AccountManager accountManager;

    private final LayoutInflater inflater;

    private final MailImageLoader imageLoader;

    private List<MailboxProfile> profiles;

    private ProfileClickListener clickListener;

    private ChooseAccountActivity.VisibilityController visibilityController;

    public interface ProfileClickListener {

        void onProfileClick(MailboxProfile profile);

    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    static class ViewHolder {
        private TextView emailView;

        private TextView nameView;

        private ImageView avatarView;

        private View changeButton;

        private ViewHolder() {
        }
    }

    public AccountListAdapter(Context context, List<MailboxProfile> profiles, ProfileClickListener clickListener,
                              ChooseAccountActivity.VisibilityController visibilityController) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.visibilityController = visibilityController;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        accountManager = AccountManager.get(this.context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public MailboxProfile getProfile(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart; callers must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused: the holder is built once per inflated view and read back from the tag
        // afterwards, so bindView must reset every field it touches.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_security_item, null);
            ViewHolder holder = new ViewHolder();
            holder.emailView = (TextView) convertView.findViewById(R.id.account_email);
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.changeButton = convertView.findViewById(R.id.change_phone_button);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        bindView(holder, profiles.get(position));
        return convertView;
    }

    private String getFullName(String accountName){
        // Concatenating the two getUserData results yields "null" text when an entry is absent;
        // trim only strips the joining space, e.g. "Ann" and "" give "Ann".
        Account account = new Account(accountName, "tormail.pelraro.ru");

        return (accountManager.getUserData(account, "account_key_first_name")
                + " "
                + accountManager.getUserData(account, "account_key_last_name")).trim();
    }

    private void bindView(ViewHolder holder, MailboxProfile item) {
        holder.emailView.setText(item.getLogin());
        String fullName = getFullName(item.getLogin());
        // An empty name hides the line, and a name shows it again, since a recycled row may carry
        // either state.
        if(TextUtils.isEmpty(fullName)){
            holder.nameView.setVisibility(View.GONE);
        } else{
            holder.nameView.setText(fullName);
            holder.nameView.setVisibility(View.VISIBLE);
        }

        // The profile rides on the button tag, so the shared listener reports whichever profile
        // the row currently shows.
        holder.changeButton.setTag(item);
        imageLoader.displayAvatar(holder.avatarView, item.getLogin(), item.getLogin(), context);
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        if (visibilityController.isEnabled(accountManagerWrapper, item.getLogin())) {
            holder.changeButton.setEnabled(true);
            holder.changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onProfileClick((MailboxProfile) v.getTag());
                }
            });
        } else{
            // A disabled button keeps the listener set by an earlier binding of this recycled row,
            // but a disabled view does not deliver clicks.
            holder.changeButton.setEnabled(false);
        }
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the view to refresh.
     */
    public void setProfiles(List<MailboxProfile> profiles) {
        this.profiles = profiles;
    }

}
