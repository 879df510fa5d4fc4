/*
 * Lets the user choose one of the account addresses passed in the "accounts" intent extra, hands
 * that address to the login screen and relays its outcome back to the caller. With exactly one
 * address the list is skipped and that address is chosen at once; otherwise showAccounts fills a
 * ListView through AccountListAdapter and logs the domains shown. Choosing a row calls
 * selectAccount, which stores the address in selectedAccount and starts the login activity for
 * result. onActivityResult then attaches that address to the returned data and finishes.
 * selectedAccount is saved in the instance state so the relay still works after recreation.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.AppResources;
import unnamed.DetachedContext;

@LogConfig(logLevel = Level.D, logTag = "AccountManagerPickerActivity")
public class AccountManagerPickerActivity extends BaseToolbarActivity implements AdapterView.OnItemClickListener {

    private String selectedAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With one address no list is shown; a restored instance skips the automatic choice so the
        // login screen started on first creation is not launched a second time.
        if (getAccounts().length == 1) {
            if (savedInstanceState == null) {
                selectAccount(0);
            }
        } else {
            showAccounts(getAccounts());
        }
        // Restored on recreation, when no new choice is made; the extra must be present or
        // getAccounts() throws.
        if (savedInstanceState != null) {
            selectedAccount = savedInstanceState.getString("selected_account");
        }
    }

    @Analytics
    private void showAccounts(String[] accounts) {
        setContentView(AppResources.Layout.ACCOUNT_PICKER);
        ((ImageView) findViewById(AppResources.Id.LOGO)).setImageResource(AppResources.Drawable.PICKER_ICON);
        initActionBar();
        ListView accountsList = (ListView) findViewById(AppResources.Id.ACCOUNTS_LIST);
        accountsList.setAdapter(new AccountListAdapter(this, accounts));
        accountsList.setOnItemClickListener(this);
        Map<String, String> params = new LinkedHashMap<>();
        DomainsJson domainsJson = new DomainsJson();
        params.put("Domains", String.valueOf(domainsJson.encode(accounts)));
        boolean suppressed = domainsJson.isSuppressed();
        // The view event is sent unless the activity is a DetachedContext or the encoder reports
        // suppression.
        if (!((((Object) this) instanceof DetachedContext) || suppressed)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("AccountManager_Dialogue_View", params);
        }
    }

    private String[] getAccounts() {
        return getIntent().getStringArrayExtra("accounts");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectAccount(position);
    }

    private void selectAccount(int position) {
        // position indexes the original "accounts" array, which matches the adapter rows one to
        // one, so a click on row 2 picks accounts[2].
        selectedAccount = getAccounts()[position];
        String serviceName = EmailServiceResources.MailServiceResources.fromAccount(selectedAccount).getService();
        String accountType = Authenticator.Type.getTypeByDomain(Authenticator.getDomain(selectedAccount)).toString();
        Intent intent = LoginActivity.createLoginIntent(serviceName, getPackageName(), accountType);
        intent.putExtra("EMAIL_SERVICE_TYPE", serviceName);
        intent.putExtra("mailru_accountType", accountType);
        intent.putExtra("add_account_login", selectedAccount);
        intent.putExtra("skip_service_chooser", true);
        // Request code 228 is the one onActivityResult waits for; results with other codes go only
        // to super.
        startActivityForResult(intent, 228);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever code the login screen returned, including cancel, is forwarded unchanged with
        // the chosen address added; an empty Intent is created when it sent no data.
        if (requestCode == 228) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("selected_account", selectedAccount);
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onActivityResult can still attach the address when the activity is
        // recreated while the login screen is open.
        outState.putString("selected_account", selectedAccount);
    }

    static class DomainsJson {
        /**
         * Builds a JSON array with one entry per account, in input order, each taken from
         * Authenticator.getDomain; two accounts give a two-element array string.
         */
        public String encode(String[] accounts) {
            JSONArray domainsArray = new JSONArray();
            for (String item : accounts) {
                domainsArray.put(Authenticator.getDomain(item));
            }
            return domainsArray.toString();
        }

        /**
         * Consulted by showAccounts; a true value stops the view event from being logged.
         */
        public boolean isSuppressed() {
            return false;
        }
    }

    static class AccountListAdapter extends BaseAdapter {
        private final String[] accounts;
        private final LayoutInflater inflater;

        public AccountListAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null array yields an empty list rather than an exception.
            return accounts == null ? 0 : accounts.length;
        }

        @Override
        public Object getItem(int position) {
            return accounts[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one and inflates a new row
            // otherwise.
            View itemView = convertView;
            if (itemView == null) {
                itemView = inflater.inflate(AppResources.Layout.ACCOUNT_ITEM, parent, false);
            }
            TextView textView = ((TextView) itemView.findViewById(AppResources.Id.ACCOUNT_NAME));
            textView.setText(accounts[position].toLowerCase());
            // Only the last row gets the distinct background: with three accounts, position 2
            // equals getCount() - 1 and uses BACKGROUND_LAST, while positions 0 and 1 use
            // BACKGROUND_ITEM.
            textView.setBackgroundResource(position == getCount() - 1
                    ? AppResources.Drawable.BACKGROUND_LAST
                    : AppResources.Drawable.BACKGROUND_ITEM);
            return itemView;
        }
    }
}
