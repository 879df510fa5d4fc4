/*
 * Feeds a list of mailbox profiles to a list view, choosing the row layout by the securityItems
 * flag fixed in the constructor. Both row forms look up the first and last name stored as
 * AccountManager user data on an Account built from the profile's login. Plain rows take an
 * enabled state from isAccountEnabled, which sets the row colour, shows or hides the name edit
 * icons and sends avatar and name clicks to the AccountActionListener. Security rows instead ask
 * the given VisibilityController whether the change button may fire the ProfileClickListener. Each
 * click handler reads its profile back from the clicked view's tag.
 */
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

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

/**
 * Lists mailbox profiles in one of two row forms. Built with a list alone, each row shows the
 * avatar, names and edit icons, and accounts whose names cannot be changed are greyed out. Built
 * with a click listener and a visibility controller, each row shows the login, the account's full
 * name when known, an avatar and a change button that only gets a click listener when the
 * visibility controller allows it.
 */
public class AccountListAdapter extends BaseAdapter {

    /**
     * Receives clicks from plain rows. The name callbacks also get the name as it was read when
     * the row was bound, which is null if no user data is stored.
     */
    public interface AccountActionListener {
        void onAvatarClick(MailboxProfile mailboxProfile);
        void onFirstNameClick(MailboxProfile mailboxProfile, String firstName);
        void onLastNameClick(MailboxProfile mailboxProfile, String lastName);
    }

    public interface ProfileClickListener {

        void onProfileClicked(MailboxProfile profile);

    }

    /**
     * Caches the child views of a security row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView emailView;

        private TextView nameView;

        private ImageView avatarView;

        private View changeButton;

        private ViewHolder() {
        }
    }

    /**
     * Stays null until setActionListener is called, and avatar clicks are dropped while it is
     * null.
     */
    AccountActionListener listener = null;
    private final LayoutInflater inflater;
    private final Context context;
    private final MailImageLoader imageLoader;
    private AccountManager accountManager;
    /**
     * Indexed directly by row position in getCount, getProfile and getView.
     */
    private List<MailboxProfile> profiles;
    private ProfileClickListener clickListener;
    private ChooseAccountActivity.VisibilityController visibilityController;
    // Rows of the second form (account_security_item) are used when a visibility controller is
    // given.
    private final boolean securityItems;

    /**
     * Plain form: clickListener and visibilityController stay null here, and this is fine because
     * bindView only runs when securityItems is true.
     */
    public AccountListAdapter(Context context, List<MailboxProfile> profiles) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.accountManager = AccountManager.get(this.context.getApplicationContext());
        this.securityItems = false;
    }

    /**
     * Security form: visibilityController is consulted on every bind and clickListener on every
     * enabled button click, so neither may be null.
     */
    public AccountListAdapter(Context context, List<MailboxProfile> profiles, ProfileClickListener clickListener,
                              ChooseAccountActivity.VisibilityController visibilityController) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.visibilityController = visibilityController;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        accountManager = AccountManager.get(this.context.getApplicationContext());
        this.securityItems = true;
    }

    public void setActionListener(AccountActionListener listener) {
        this.listener = listener;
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
        // Every row has id 0, so ids cannot tell rows apart; callers must go by position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // securityItems is final, so every view passed back for reuse was made by the same branch
        // and carries the matching layout.
        if (securityItems) {
            return getSecurityView(position, view);
        }
        if(view == null) {
            view = inflater.inflate(R.layout.avatar_name_item, null);
        }
        // Recycled rows are rebound in full, because bindItem resets the text, colours, tags and
        // listeners for the new profile.
        bindItem(view, profiles.get(position));
        return view;
    }

    private View getSecurityView(int position, View convertView) {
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

    /**
     * Used only by security rows; plain rows build the same joined string inside bindNames.
     */
    private String getFullName(String accountName){
        // Absent or empty entries are dropped, e.g. "Ann" and "" give "Ann".
        Account account = new Account(accountName, "tormail.pelraro.ru");

        return joinNames(accountManager.getUserData(account, "account_key_first_name"),
                accountManager.getUserData(account, "account_key_last_name"));
    }

    private void bindView(ViewHolder holder, MailboxProfile item) {
        holder.emailView.setText(item.getLogin());
        String fullName = getFullName(item.getLogin());
        // Visibility is set in both branches because a recycled row may arrive hidden or shown
        // from an earlier profile.
        if(TextUtils.isEmpty(fullName)){
            holder.nameView.setVisibility(View.GONE);
        } else{
            holder.nameView.setText(fullName);
            holder.nameView.setVisibility(View.VISIBLE);
        }

        // The click handler reads the profile back from this tag, so the button always reports the
        // profile it was last bound to.
        holder.changeButton.setTag(item);
        imageLoader.displayAvatar(holder.avatarView, item.getLogin(), item.getLogin(), context);
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        // When the button is disabled, a listener from an earlier binding may stay attached, but a
        // disabled view does not deliver clicks to it.
        if (visibilityController.isEnabled(accountManagerWrapper, item.getLogin())) {
            holder.changeButton.setEnabled(true);
            holder.changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onProfileClicked((MailboxProfile) v.getTag());
                }
            });
        } else{
            holder.changeButton.setEnabled(false);
        }
    }

    public void setProfiles(List<MailboxProfile> profiles) {
        this.profiles = profiles;
    }

    private void bindItem(View v, final MailboxProfile profile) {
        View accountDetailsView = v.findViewById(R.id.account_details);
        // A white background marks an account whose names can be edited, and light grey marks one
        // where isAccountEnabled is false.
        accountDetailsView.setBackgroundColor(
            isAccountEnabled(profile) ?
                context.getResources().getColor(R.color.white) :
                context.getResources().getColor(R.color.grey_light)
        );

        TextView emailView = (TextView) v.findViewById(R.id.account_email);
        emailView.setText(profile.getLogin());
        String userNames = bindNames(v, profile);
        ImageView icon = (ImageView) v.findViewById(R.id.account_avatar);
        // The avatar view is optional in the layout. Without it no avatar is loaded and no avatar
        // clicks can happen.
        if (icon != null) {
            icon.setEnabled(isAccountEnabled(profile));
            // The joined name returned by bindNames is passed along with the login, and it is
            // empty when no names are stored.
            imageLoader.displayAvatarWithHolder(icon, profile.getLogin(), userNames, context, null);
            icon.setTag(profile);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAvatarClick((MailboxProfile) view.getTag());
                    }
                }
            });
        }
    }

    /**
     * Reads both names once and captures them in final locals, so each edit icon reports the name
     * as it was at bind time, not any later change.
     */
    private String bindNames(View v, final MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "tormail.pelraro.ru");
        final String firstName = accountManager.getUserData(account, "account_key_first_name");
        final String lastName = accountManager.getUserData(account, "account_key_last_name");

        TextView accountFirstNameView = (TextView) v.findViewById(R.id.account_first_name);
        accountFirstNameView.setText(firstName);
        accountFirstNameView.setEnabled(isAccountEnabled(profile));
        // Keeps each name on a single unwrapped line.
        accountFirstNameView.setHorizontallyScrolling(true);

        TextView accountLastNameView = (TextView) v.findViewById(R.id.account_last_name);
        accountLastNameView.setText(lastName);
        accountLastNameView.setEnabled(isAccountEnabled(profile));
        accountLastNameView.setHorizontallyScrolling(true);

        ImageView firstNameIcon = (ImageView) v.findViewById(R.id.account_first_name_icon);
        firstNameIcon.setTag(profile);
        // Hidden edit icons cannot be tapped, so name edits are offered only for enabled accounts.
        firstNameIcon.setVisibility(isAccountEnabled(profile) ? View.VISIBLE : View.GONE);
        firstNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFirstNameClick((MailboxProfile) view.getTag(), firstName);
            }
        });

        ImageView lastNameIcon = (ImageView) v.findViewById(R.id.account_last_name_icon);
        lastNameIcon.setTag(profile);
        lastNameIcon.setVisibility(isAccountEnabled(profile) ? View.VISIBLE : View.GONE);
        lastNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLastNameClick((MailboxProfile) view.getTag(), lastName);
            }
        });

        return joinNames(firstName, lastName);
    }

    /**
     * Only the first two arguments are read, so callers must pass at least two. Null or empty
     * entries are skipped: ("Ann", "Smith") gives "Ann Smith", (null, "Smith") gives "Smith", and
     * two empty names give an empty string.
     */
    private String joinNames(String... names) {
        List<String> namesList = new ArrayList<>();
        if (!TextUtils.isEmpty(names[0])) {
            namesList.add(names[0]);
        }
        if (!TextUtils.isEmpty(names[1])) {
            namesList.add(names[1]);
        }
        String delimiter = " ";
        return TextUtils.join(delimiter, namesList);
    }

    /**
     * True only if the ALL visibility controller allows the login and CommonDataManager reports
     * USER_DATA as supported for it. The non-short-circuit & evaluates both checks every time.
     */
    private boolean isAccountEnabled(MailboxProfile mailboxProfile) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        return ChooseAccountActivity.VisibilityController.ALL.isEnabled(accountManager, mailboxProfile.getLogin())
                & CommonDataManager.from(context).isFeatureSupported(mailboxProfile.getLogin(), MailFeature.USER_DATA);
    }
}
