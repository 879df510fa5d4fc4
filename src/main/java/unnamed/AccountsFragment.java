/*
 * Shows the user's accounts in a list with an add-account footer, plus feedback and settings
 * entries. A tapped account is reported to the hosting activity, which onAttach checks for
 * ActionModeHost. A long press copies the account's login to the clipboard. The adapter observes
 * account changes only between onResume and onPause and reloads on each resume.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.writemail.WriteActivity;

import tormail.mail.ru.R;

/**
 * Фрагмент со списком аккаунтов пользователя.
 */
public class AccountsFragment extends PermissionAwareFragment {

    private ListView accountList;
    private AccountsAdapter accountAdapter;
    private ActionModeHost listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message naming the required interface, so a wrong host fails at
            // attach time rather than on the first tap.
            listener = (ActionModeHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                    ActionModeHost.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment no longer holds the activity after detaching.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_accounts, container, false);

        View feedbackLayout = rootView.findViewById(R.id.feedback_layout);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        View settingsLayout = rootView.findViewById(R.id.settings_layout);
        settingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        accountList = (ListView) rootView.findViewById(R.id.account_list);
        View addAccountFooter = createAddAccountFooter();
        addAccountFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addAccount();
            }
        });

        // Once a footer is added the ListView wraps the adapter, which is why the click handlers
        // read items through parent.getAdapter() rather than accountAdapter.
        accountList.addFooterView(addAccountFooter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MailboxProfile account = (MailboxProfile) parent.getAdapter().getItem(position);
                listener.onAccountSelected(account);
            }
        });

        accountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MailboxProfile account = (MailboxProfile) parent.getAdapter().getItem(position);
                // This local variable shadows the host field, so inside this handler the name
                // refers to the clipboard helper.
                ClipboardCopyListener listener = new ClipboardCopyListener(R.string.clipboard_label_email,
                        account.getLogin(), R.string.copied_to_clipboard_toast_email);
                listener.copyToClipboard(getActivity());
                // Returning true consumes the long press, so the item click that would select the
                // account does not follow it.
                return true;
            }
        });

        // Given the application context, so the adapter holds no reference to the activity through
        // it.
        accountAdapter = new AccountsAdapter(getActivity().getApplicationContext());
        accountList.setAdapter(accountAdapter);

        return rootView;
    }

    private View createAddAccountFooter() {
        // Inflated with a null parent, so the layout attributes on the footer's root are not
        // applied and the ListView supplies its own parameters.
        return LayoutInflater.from(getActivity()).inflate(R.layout.account_add_list_item, null, false);
    }

    /**
     * Вызывается при нажатии на стоку "Добавить Аккаунт".
     */
    private void addAccount() {
        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        // Starts the add-account flow through the application's wrapper, passing the activity with
        // two fixed strings and nulls for the remaining arguments.
        application.getAccountManagerWrapper()
                .addAccount("tormail.pelraro.ru", "ru.pelraro", null, null, getActivity(), null, null);
    }

    /**
     * Вызывается при нажатии кнопки "Настройки".
     */
    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void sendFeedback() {
        // The intent comes from WriteActivity.createActionIntent with the feedback action string,
        // and the default category is added before it starts.
        Intent intent = WriteActivity.createActionIntent(getString(R.string.action_feedback))
                .addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregisterObserver in onPause; reloading here picks up
        // changes made while the fragment was paused.
        accountAdapter.registerObserver();
        accountAdapter.reloadAccounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        accountAdapter.unregisterObserver();
    }

}
