/*
 * Shows the addresses passed in the emails argument as a list on a branded background and signs in
 * with the one tapped. The click listener builds an AUTHENTICATE message carrying that name, the
 * password from the arguments and the SMS account type, and hands it to the login callback. An
 * invalid-code report shows a toast and logs an error event only while the fragment is attached.
 */
package unnamed;

import android.accounts.AccountManager;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;

import tormail.mail.ru.R;

public class GoogleAccountPickerFragment extends BaseAccountPickerFragment {

    private View pickerView;

    private AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are the strings from the emails argument, so the cast to String holds for this
            // adapter.
            String account = (String) parent.getItemAtPosition(position);
            Bundle data = new Bundle();
            data.putString(AccountManager.KEY_ACCOUNT_NAME, account);
            data.putString(AccountManager.KEY_PASSWORD, getArguments().getString("BUNDLE_PARAM_PASSWORD"));
            data.putString("mailru_accountType", Authenticator.Type.SMS.toString());
            // The whole argument bundle rides along as well, besides the single password value
            // already copied out of it.
            data.putBundle("extra_bundle", getArguments());
            getLoginCallback().onMessageHandle(new Message(Message.Id.AUTHENTICATE, data));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field because populateAccounts looks up the list inside it, so
        // populateAccounts must run after this assignment.
        pickerView = inflater.inflate(R.layout.google_account_picker_activity, container, false);

        ImageView backgroundImage = (ImageView) pickerView.findViewById(R.id.picture_background);

        ImageBackgroundLoader.create(getActivity(),
                backgroundImage,
                R.color.main_background_color).load();

        ImageView button = (ImageView) pickerView.findViewById(R.id.button_login_google);
        button.setImageResource(R.drawable.logo_mycom_center);
        populateAccounts();

        return pickerView;
    }

    private void populateAccounts() {
        // The adapter is backed by this list and shows each string in the google_account_name text
        // view of a row.
        ArrayList<String> emails = getArguments().getStringArrayList("emails");

        ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.google_accounts_list_item,
                R.id.google_account_name,
                emails);

        ListView list = (ListView) pickerView.findViewById(R.id.google_accounts_list);
        list.setAdapter(accountAdapter);
        list.setOnItemClickListener(accountClickListener);
    }

    @Override
    @Analytics
    public void onInvalidCode() {
        Toast.makeText(getActivity(), R.string.sms_auth_invalid_code, Toast.LENGTH_SHORT).show();

        ContextWrapper activity;
        // When the fragment is not added, activity becomes a DetachedContext and the instanceof
        // check below skips logging; the toast above still uses getActivity.
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("invalid_code"));
        if (!(activity instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("LoginMycom_Error", params);
        }
    }
}
