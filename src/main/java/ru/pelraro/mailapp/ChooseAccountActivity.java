/*
 * Static helpers for account choosers. VisibilityController decides whether a login may be chosen
 * by reading the account's user data through AccountManagerWrapper, and supplies the permission
 * text for its case. createFooterView builds a plain text footer.
 */
package ru.pelraro.mailapp;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.auth.Authenticator;

import unnamed.AccountManagerWrapper;

/**
 * Pieces of the account lists that let the user choose an account for an action.
 */
public class ChooseAccountActivity {

    private ChooseAccountActivity() {
    }

    /**
     * Which accounts an action may be done for: every signed-in account, or only those signed in
     * by phone.
     */
    public enum VisibilityController {
        ALL {
            @Override
            public String getPermissionsStr(FragmentActivity activity) {
                return "";
            }
        },
        SMS {
            @Override
            public boolean isEnabled(AccountManagerWrapper accountManager, String login) {
                // SMS adds one condition to the base check: the stored "type" must equal
                // Authenticator.Type.SMS as a string, the form BaseAuthDelegate writes when an
                // account signs in again.
                return super.isEnabled(accountManager, login) && Authenticator.Type.SMS.toString()
                        .equals(accountManager.getUserData(new android.accounts.Account(login, ACCOUNT_TYPE), "type"));
            }

            @Override
            public String getPermissionsStr(FragmentActivity activity) {
                // The app's label fills the format argument of the permission text.
                return activity.getString(tormail.mail.ru.R.string.permission_phone_state_description,
                        activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
            }
        };

        private static final String ACCOUNT_TYPE = "tormail.pelraro.ru";

        public boolean isEnabled(AccountManagerWrapper accountManager, String login) {
            // A login is refused when it is empty or when key_unauthorized holds
            // "value_unauthorized". BaseAuthDelegate clears that mark when the account signs in
            // again.
            return !TextUtils.isEmpty(login) && !"value_unauthorized".equals(
                    accountManager.getUserData(new android.accounts.Account(login, ACCOUNT_TYPE), "key_unauthorized"));
        }

        public abstract String getPermissionsStr(FragmentActivity activity);
    }

    /**
     * A footer for an account list: the text, with the given space below it.
     */
    public static View createFooterView(FragmentActivity activity, String text, int marginBottom) {
        TextView footer = new TextView(activity);
        footer.setText(text);
        // Only the bottom padding changes, in pixels, and the other sides keep their values.
        footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(), footer.getPaddingRight(), marginBottom);
        return footer;
    }
}
