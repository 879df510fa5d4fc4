/*
 * Edit-text preference holding one account's mail signature. The value is read from the default
 * SharedPreferences under the preference key. When no value is stored there, a default is built
 * from the account's AccountManager data: a generic text for most accounts and a name-based one
 * for SMS accounts. The summary shows the value or a not-set label, and its colour is dimmed while
 * the value is empty.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.auth.Authenticator;

import tormail.mail.ru.R;

public class AccountSubscriptPreference extends EditTextPreference {

    /**
     * Login used to look up AccountManager data for the default signature.
     */
    private String login;

    private TextView summaryView;

    public AccountSubscriptPreference(Context context, String login) {
        super(context);
        this.login = login;
        setLayoutResource(R.layout.subscript_preference);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Kept so onBindView can recolour the summary.
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateSummaryColor();
    }

    private void updateSummaryColor() {
        // An empty value uses the disabled colour; any other value uses the normal one.
        if (TextUtils.isEmpty(a())) {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse_disabled));
        } else {
            summaryView.setTextColor(getContext().getResources().getColor(R.color.text_primary_inverse));
        }
    }

    @Override
    public CharSequence getSummary() {
        return (TextUtils.isEmpty(a())
                ? getContext().getResources().getString(R.string.not_set)
                : a());
    }

    @Override
    public String a() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getString(getKey(), getSubscript(getContext(), login));
    }

    public static String getDefaultSubscript(Context context) {
        return context.getResources().getString(
                R.string.default_subscript,
                context.getString(R.string.default_subscript_app_name)
        );
    }

    public static String getSubscript(Context context, String login) {
        final Account account = new Account(login, "tormail.pelraro.ru");
        final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        String accountType = accountManager.getUserData(account, "type");
        // A missing or empty type gives the default signature. A stored type that names no
        // Authenticator.Type constant makes valueOf throw IllegalArgumentException.
        if (TextUtils.isEmpty(accountType) || Authenticator.Type.SMS != Authenticator.Type.valueOf(accountType)) {
            return getDefaultSubscript(context);
        } else {
            // SMS accounts get a signature built from first and last name, login, app name and
            // main domain; missing names come back as empty.
            return context.getString(
                    R.string.sms_auth_default_subscript,
                    getFirstName(context, login),
                    getLastName(context, login),
                    login,
                    context.getString(R.string.default_subscript_app_name),
                    context.getString(R.string.main_domain));
        }
    }

    private static String getLastName(Context context, String login) {
        final Account account = new Account(login, "tormail.pelraro.ru");
        final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        final String lastName = accountManager.getUserData(account, "account_key_last_name");
        return lastName == null ? "" : lastName;
    }

    private static String getFirstName(Context context, String login) {
        final Account account = new Account(login, "tormail.pelraro.ru");
        final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        final String firstName = accountManager.getUserData(account, "account_key_first_name");
        return firstName == null ? "" : firstName;
    }

    @Override
    public void a(String text) {
        super.a(text);
        notifyChanged();
    }

    /**
     * Builds the per-login key; for example, login u1 gives subscript-prefix-u1.
     */
    public static String getSubscriptKey(String login) {
        return "subscript-prefix-" + login;
    }
}
