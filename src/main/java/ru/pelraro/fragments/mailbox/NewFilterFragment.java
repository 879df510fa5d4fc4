/*
 * Screen for creating a mail filter: the user picks sender addresses, a target folder and two
 * options, mark as read and apply to the inbox. Saving hands the built FilterParameters to a
 * progress dialog. Senders come from the arguments, the address book, contact autocomplete or
 * typing, and the folder comes from a picker dialog; both pickers return through onRequestResult.
 * The save item is re-evaluated on each text or recipient change via invalidateOptionsMenu, while
 * trySave also validates every email and needs a chosen folder. Folder and senders survive
 * recreation through the saved instance state, and a FILTER_ADDED_SUCCESS result finishes the
 * activity.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.view.letterview.EditableLetterView;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AnalyticsLoggerProvider;
import unnamed.BaseDialogFragment2;
import unnamed.CommonUtils;
import unnamed.ConditionItem;
import unnamed.ContactsAutoCompleteAdapter;
import unnamed.DetachedContext;
import unnamed.FilterSaveTaskFactory;
import unnamed.FolderPickerFragment;
import unnamed.FolderSelectDialog;
import unnamed.FragmentPermissionRequester;
import unnamed.PlateCounters;
import unnamed.SuggestionAdapter;

public class NewFilterFragment extends AbstractAccessFragment {

    /**
     * FOLDER_NULL means no target folder has been chosen yet, and canSave refuses to save in that state.
     */
    private long folderId = MailBoxFolder.FOLDER_NULL;
    private CompoundLetterView fromView;
    private TextView folderView;
    private CheckBox markAsReadBox;
    private CheckBox applyToInboxBox;

    /**
     * Opens the address book; the chosen address comes back in onRequestResult under ADD_ADDRESS.
     */
    private final CompoundLetterView.OnAddClickListener addressListener = new CompoundLetterView.OnAddClickListener() {

        @Override
        public void onAddClick() {
            Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            startActivityForRequest(intent, RequestCode.ADD_ADDRESS);
        }
    };

    private final View.OnClickListener moveToClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The account comes from the arguments and the picker's choice returns under
            // MOVE_TO_FOLDER; commitAllowingStateLoss lets the dialog be added even after state
            // was saved.
            Bundle args = getArguments();
            String account = args.getString("account_name");
            FolderSelectDialog folderSelectionDialog = FolderPickerFragment.newInstance(account, R.string.action_move_to_folder, MailBoxFolder.FOLDER_ID_INBOX);
            folderSelectionDialog.setResultTarget(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(folderSelectionDialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
        }
    };

    /**
     * Tapping the whole row toggles the checkbox, not just the box itself.
     */
    private final View.OnClickListener markAsReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markAsReadBox.setChecked(!markAsReadBox.isChecked());
        }
    };

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
        }
    };

    private final EditableLetterView.OnPrefixChangedListener letterListener = new EditableLetterView.OnPrefixChangedListener() {
        @Override
        public void onPrefixChanged() {
            updateFromHint();
        }
    };
    private ShowCounter counter;
    /**
     * Senders written into the filter; filled from the arguments by addEmails and replaced by
     * validateEmails just before saving.
     */
    private List<String> selectedEmails;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshMenu();
        }
    };

    /**
     * Recipient changes re-evaluate the save item and the empty-input hint.
     */
    private EditableLetterView.OnRecipientsChangedListener letterChangeListener = new EditableLetterView.OnRecipientsChangedListener() {

        @Override
        public void onRecipientsChanged() {
            refreshMenu();
            updateFromHint();
        }
    };

    /**
     * Called from the save menu item; saves only when canSave passes, which may show a toast for
     * an invalid email.
     */
    protected void trySave() {
        if (canSave()) {
            saveFilter();
        }
    }

    /**
     * Below Jelly Bean the hint is shown only while there are no recipient bubbles. On newer
     * versions, with no bubbles and nothing typed, the input is cleared with the view's own
     * watcher removed, so clearing does not fire that watcher.
     */
    private void updateFromHint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            if (fromView.getBubbleCount() == 0) {
                fromView.getAutoCompleteInput().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getAutoCompleteInput().setHint(null);
            }

        } else {
            if (fromView.getBubbleCount() == 0 && TextUtils.isEmpty(fromView.getTypedRecipient())) {
                fromView.getAutoCompleteInput().removeTextChangedListener(fromView.getTextWatcher());
                fromView.getAutoCompleteInput().setText("");
                fromView.getAutoCompleteInput().addTextChangedListener(fromView.getTextWatcher());
            }
        }
    }

    /**
     * Stores the account name and initial sender addresses as arguments; addresses may be null.
     */
    public static Fragment newInstance(String account, String[] addresses) {
        Fragment fragment = new NewFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account_name", account);
        bundle.putStringArray("from_emails", addresses);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * validateEmails runs last, so its toast and its copy into selectedEmails happen only when the
     * input is valid and a folder is chosen.
     */
    private boolean canSave() {
        return !fromView.hasInvalidInput()
                && folderId != MailBoxFolder.FOLDER_NULL
                && validateEmails();
    }

    /**
     * Stops at the first invalid address and names it in a toast; otherwise replaces
     * selectedEmails with a copy of all entered emails.
     */
    private boolean validateEmails() {

        List<String> emails = fromView.getEmails();
        for (String email : emails) {
            if (!CommonUtils.isValidEmail(email)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email, email), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        selectedEmails = new ArrayList<>();
        selectedEmails.addAll(emails);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_filter, container, false);

        // Casts the host to BaseMailActivity, so this fragment needs that activity type; the
        // layout's toolbar becomes its action bar.
        BaseMailActivity activity = (BaseMailActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getTitleRes());

        fromView = (CompoundLetterView) view.findViewById(R.id.from);
        // No suggestions until onResume builds the contacts adapter.
        fromView.setAutoCompleteAdapter(null);

        fromView.setAddClickListener(addressListener);
        fromView.setChangeListener(letterChangeListener);
        fromView.setPrefixListener(letterListener);
        fromView.setListener(new FragmentPermissionRequester(this));

        View moveTo = view.findViewById(R.id.moveTo);
        moveTo.setOnClickListener(moveToClickListener);

        folderView = (TextView) view.findViewById(R.id.folder);

        markAsReadBox = (CheckBox) view.findViewById(R.id.mark_as_read);
        applyToInboxBox = (CheckBox) view.findViewById(R.id.apply_to_inbox);

        view.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
        view.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyClickListener);

        // Arguments are applied first, then any saved state is added in restoreState.
        String[] addresses = getArguments().getStringArray("from_emails");
        if (addresses != null && addresses.length > 0) {
            addEmails(addresses);
        }

        restoreState(savedInstanceState);
        return view;
    }

    @StringRes
    public int getTitleRes() {
        return R.string.add_filter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The counter and the contacts adapter are rebuilt on every resume.
        counter = PlateCounters.createAutocompleteCounter(getActivity());
        setupContactsAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshMenu();
    }

    /**
     * Invalid addresses are skipped; only valid ones become bubbles and entries in selectedEmails.
     */
    private void addEmails(String[] addresses) {
        selectedEmails = new ArrayList<>();
        for (String address : addresses) {
            if (CommonUtils.isValidEmail(address)) {
                selectedEmails.add(address);
                fromView.addRecipient(new ConditionItem(address));
            }
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreEmails(savedInstanceState);
        }
    }

    private void restoreFolder(Bundle savedInstanceState) {

        // Bundle.getLong returns 0 when the key is absent. When MailBoxFolder.getName gives null
        // for the id, the name text saved by onSaveInstanceState is shown.
        folderId = savedInstanceState.getLong("folder_id");
        String folderName = MailBoxFolder.getName(getActivity(), folderId);
        if (folderName == null) {
            folderName = savedInstanceState.getString("folder_name");
        }
        folderView.setText(folderName);
    }

    /**
     * Reads the list written by onSaveInstanceState under the same key; each email becomes a
     * bubble.
     */
    private void restoreEmails(Bundle savedInstanceState) {
        ArrayList<String> emails = savedInstanceState.getStringArrayList("from_emails");
        for (String email : emails) {
            fromView.addRecipient(new ConditionItem(email));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folder_id", folderId);
        outState.putString("folder_name", folderView.getText().toString());
        outState.putStringArrayList("from_emails", fromView.getEmails());
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);

        // Only OK results count. Folder and address results also need data, while
        // FILTER_ADDED_SUCCESS closes the screen whether or not data is present.
        if (resultCode == Activity.RESULT_OK) {

            if (data != null) {
                if (requestCode == RequestCode.MOVE_TO_FOLDER) {
                    // A result without the extra sets folderId back to FOLDER_NULL, which blocks saving.
                    folderId = data.getLongExtra("folder_id", MailBoxFolder.FOLDER_NULL);
                    folderView.setText(data.getStringExtra("folder_name"));
                    refreshMenu();

                } else if (requestCode == RequestCode.ADD_ADDRESS) {

                    // Empty or missing emails from the address book are ignored.
                    String email = data.getStringExtra("contact_email");
                    if (!TextUtils.isEmpty(email)) {
                        fromView.addRecipient(new ConditionItem(email));
                    }
                }
            }

            if (requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
                getActivity().finish();
            }
        }
    }

    private void setupContactsAdapter() {

        // The typed text seeds the adapter's constraint, and an absent input gives an empty one.
        // Each call also adds textWatcher and requests an urgent sync through CommonDataManager.
        String constraint = fromView.getAutoCompleteInput() != null ? fromView.getAutoCompleteInput().getText().toString() : "";
        SuggestionAdapter adapter = ContactsAutoCompleteAdapter.create(getActivity(), counter, constraint);
        fromView.setAutoCompleteAdapter(adapter);
        fromView.getAutoCompleteInput().addTextChangedListener(textWatcher);
        CommonDataManager.from(getContext()).requestUrgentSync("tormail.mail.ru.contacts");
    }

    public void refreshMenu() {
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_new, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem saveItem = menu.findItem(R.id.toolbar_action_save_filter);
        // Uses the looser isSaveEnabled check; full validation happens only in trySave.
        saveItem.setEnabled(isSaveEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass gets the first chance to handle the item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.toolbar_action_save_filter: {
                trySave();
                return true;
            }

            // Up closes the whole activity rather than popping the fragment.
            case android.R.id.home: {
                Activity activity = getActivity();
                activity.finish();

                return true;
            }
        }

        return false;
    }

    /**
     * Enabled once a folder name is shown and at least one sender exists; it checks neither
     * address validity nor folderId.
     */
    protected boolean isSaveEnabled() {
        return !TextUtils.isEmpty(folderView.getText()) && fromView.getEmails().size() != 0;
    }

    /**
     * Shows the save dialog, whose result comes back as FILTER_ADDED_SUCCESS. It then logs
     * Settings_Filters_Action with both options unless the fragment is detached.
     */
    @Analytics
    public void saveFilter() {
        final String accountName = getArguments().getString("account_name");
        BaseDialogFragment2 progressDialog = FilterSaveTaskFactory.newInstance(buildFilterParameters(), accountName);
        progressDialog.setRequestTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
        progressDialog.show(getFragmentManager(), "progress_dialog");
        ContextWrapper context;
        // Without being added there is no activity, so a DetachedContext is used and the analytics
        // call below is skipped.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Add"));
        params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Settings_Filters_Action", params);
        }
    }

    /**
     * Uses selectedEmails, not the live view. When the box is checked the inbox is the only folder
     * the filter applies to; otherwise no apply folders are set.
     */
    public FilterParameters buildFilterParameters() {
        FilterParameters.Builder builder = new FilterParameters.Builder();
        builder.setFroms(selectedEmails)
                .setMoveFolderId(folderId)
                .setMarkAsRead(markAsReadBox.isChecked());
        if (applyToInboxBox.isChecked()) {
            builder.setApplyToFolders(new Long[]{MailBoxFolder.FOLDER_ID_INBOX});
        }
        return builder.build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After any permission result the adapter is set up again once READ_CONTACTS no longer
        // needs requesting.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            setupContactsAdapter();
        }
    }

    public CompoundLetterView getFromView() {
        return fromView;
    }

    public CheckBox getMarkAsReadBox() {
        return markAsReadBox;
    }

    public TextView getFolderView() {
        return folderView;
    }

    /**
     * Changes only the id; the folder name in folderView is left unchanged.
     */
    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    @Keep
    public boolean isApplyToInbox() {
        return applyToInboxBox.isChecked();
    }

    @Keep
    public boolean isMarkAsRead() {
        return markAsReadBox.isChecked();
    }
}
