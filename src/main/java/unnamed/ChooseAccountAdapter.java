/*
 * Lists account profiles for choosing one, with avatar, email, and an optional first and last name
 * read from the platform account manager. The profile list is fetched in the constructor and
 * fetched again whenever the observer, registered right away, sees account changes. The owner must
 * call unregisterObserver to stop it. A row is enabled only when the account supports the
 * requested feature, if one is given, and the visibility controller allows it. The email and name
 * views are dimmed to match.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

import tormail.mail.ru.R;

public class ChooseAccountAdapter extends AccountNameAdapter {

    private final CommonDataManager dataManager;
    /**
     * onInvalidated goes through onChanged, so both events reload the profiles and notify the
     * list.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver("vnd.android.cursor.item/vnd.tormail.mail.ru.content.accounts",
            "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.accounts") {
        @Override
        public void onChanged() {
            reloadAccounts();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    private final LayoutInflater inflater;
    private final MailImageLoader imageLoader;
    private ChooseAccountActivity.VisibilityController visibilityController;
    private Context context;
    private final MailFeature feature;
    private List<MailboxProfile> profiles;

    public ChooseAccountAdapter(Context context, ChooseAccountActivity.VisibilityController visibilityController, MailFeature feature) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        dataManager = CommonDataManager.from(context);
        dataManager.registerObserver(accountsObserver);
        reloadAccounts();
        this.visibilityController = visibilityController;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.context = context;
        this.feature = feature;
    }

    private void reloadAccounts() {
        profiles = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    public void unregisterObserver() {
        dataManager.unregisterObserver(accountsObserver);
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

    static class ViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private TextView emailView;
    }

    private String getDisplayName(String login) {
        // Builds the platform Account for this login and type, then joins the first and last names
        // stored in its user data. Example: first name X and no last name gives "X"; last name Y
        // alone gives " Y", trimmed to "Y"; neither gives an empty string, which hides the name
        // row.
        Account account = new Account(login, "tormail.pelraro.ru");
        String firstName = getAccountManager().getUserData(account, "account_key_first_name");
        String lastName = getAccountManager().getUserData(account, "account_key_last_name");
        String accountKey = "";
        if (firstName != null) {
            accountKey += firstName;
        }
        if (lastName != null) {
            accountKey += " " + lastName;
        }
        return accountKey.trim();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_chooser_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.emailView = (TextView) convertView.findViewById(R.id.account_email);
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        }
        // The holder comes from the tag set at inflation, so recycled views skip the child
        // lookups.
        bindView(position, (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void bindView(int position, ViewHolder holder) {
        String email = profiles.get(position).getLogin();
        // The avatar takes its name from the base adapter's getAccountDisplayName, while the name
        // row uses getDisplayName.
        imageLoader.displayAvatar(holder.avatarView, email, getAccountDisplayName(email), context);
        holder.emailView.setText(email);
        holder.emailView.setEnabled(isEnabled(position));
        String name = getDisplayName(email);
        // An empty or missing name hides the row with GONE, so it takes no space.
        if (TextUtils.isEmpty(name)) {
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.nameView.setText(name);
            holder.nameView.setVisibility(View.VISIBLE);
        }
        holder.nameView.setEnabled(isEnabled(position));
    }

    @Override
    public boolean isEnabled(int position) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        MailboxProfile profile = profiles.get(position);
        // A null feature skips the feature check. The account manager wrapper is fetched on every
        // call, and bindView calls this method twice per row.
        boolean supported = feature == null || dataManager.isFeatureSupported(profile.getLogin(), feature, context);
        return supported && visibilityController.isEnabled(accountManager, profile.getLogin());
    }
}
