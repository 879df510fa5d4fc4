/*
 * Abstract screen that loads contacts into a checkable list with one header row and sends the
 * chosen ones through an access event. onCreateView builds the toolbar and list, shows a loading
 * dialog and starts loader 0. onLoadFinished dismisses that dialog and fills the adapter. Each
 * adapter change runs dataObserver, which redraws the send button, the empty view and the menu.
 * send checks the selection size, then posts ShareContactsEvent, whose access shows the sending
 * dialog and whose onComplete reaches handleSendResult. Subclasses supply the header label, the
 * send command and the error text.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

public abstract class RegShareChooserFragment extends AbstractAccessFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set in onCreate from the host activity; ShareContactsEvent reaches it through
     * getDataManagerOrThrow.
     */
    protected CommonDataManager dataManager;
    private Button sendButton;
    private View emptyView;
    private ContactChooserAdapter adapter;
    private ListView contactsList;
    /**
     * Sending dialog, built lazily on the first send and reused after that.
     */
    private ProgressDialogWrapper progressDialog;
    /**
     * Command the sending dialog cancels when the user cancels it; replaced each time the dialog
     * is shown.
     */
    private CommandResult sendingCommand;
    /**
     * Shown from onCreateView until the first contacts arrive in onContactsLoaded.
     */
    private ProgressDialogWrapper loadingDialog;

    abstract public String getHeaderLabel();

    /**
     * The returned command is handed to the data manager's shareApp together with the selected
     * contacts.
     */
    abstract public CommandResult buildSendCommand(List<Contact> contacts);

    /**
     * String resource shown in a long toast when the send result status isn't OK.
     */
    abstract public int getErrorMessageRes();

    /**
     * Reads every value fresh from the adapter, so it stays correct whatever changed the data.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // With 3 contacts selected, "3" fills the button template; with none, an empty string
            // fills it and the button is disabled.
            String selected = adapter.getSelectedContacts().isEmpty() ? "" : String.valueOf(adapter.getSelectedContacts().size());
            sendButton.setText(getString(R.string.reg_share_send_btn_template, selected));
            sendButton.setEnabled(!adapter.getSelectedContacts().isEmpty());
            sendButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            contactsList.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            // Invalidating the menu re-runs onPrepareOptionsMenu, which hides select-all when the
            // list is empty.
            getActivity().invalidateOptionsMenu();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // the list has one header row in front of the contacts
            Contact contact = adapter.getContact(position - 1);
            contact.setSelected(!contact.isSelected());
            // The notification runs dataObserver, which updates the count on the send button.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dataManager = CommonDataManager.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.reg_share_chooser_fragment, container, false);

        sendButton = (Button) layout.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
        emptyView = layout.findViewById(R.id.empty_view);

        setupToolbar(layout);
        setupList(layout);
        showLoadingDialog();
        // Loader id 0 with no arguments; results come back through onLoadFinished. The loading
        // dialog is shown first so that onContactsLoaded has a dialog to dismiss.
        getLoaderManager().initLoader(0, null, this);

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a sending dialog that is still showing, so it doesn't outlive the fragment's
        // attachment.
        dismissSendingDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                handled = true;
                break;
            case R.id.toolbar_action_select_all:
                adapter.toggleSelectAll();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setupToolbar(View layout) {
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        // The title comes from an intent extra when present; the casts below need the host to be
        // an AppCompatActivity.
        toolbar.setTitle(getScreenTitle());
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
    }

    private void setupList(View layout) {
        adapter = new ContactChooserAdapter(getActivity());
        contactsList = (ListView) layout.findViewById(R.id.contacts_list);

        View header = createHeaderView();
        // The header isn't selectable and takes list position 0, which is why the click listener
        // subtracts one. It is added before setAdapter, which older ListView versions require.
        contactsList.addHeaderView(header, null, false);

        contactsList.setAdapter(adapter);
        contactsList.setOnItemClickListener(itemClickListener);
        // From here on, every adapter notification drives dataObserver.
        adapter.registerDataSetObserver(dataObserver);
    }

    private View createHeaderView() {
        // Inflated with no parent because the ListView attaches it as a header.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.reg_share_chooser_header, null);
        ((TextView) header.findViewById(R.id.chooser_label)).setText(getHeaderLabel());
        return header;
    }

    private String getScreenTitle() {
        String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
        return title == null ? getString(R.string.reg_share_title) : title;
    }

    public void send() {
        // validateContacts returns true on a problem, so the event is posted only for 1 to 100
        // contacts. onAccessEvent then runs ShareContactsEvent.access.
        if (!validateContacts(adapter.getSelectedContacts())) {
            onAccessEvent(new ShareContactsEvent(this, adapter.getSelectedContacts()));
        }
    }

    private void onSendStarted(CommandResult result) {
        showSendingDialog(result);
    }

    /**
     * Shows an error toast and returns true when the selection can't be sent.
     */
    private boolean validateContacts(List<Contact> contacts) {
        // Example: 0 contacts shows the empty error, 101 shows the limit error, and 50 returns
        // false.
        if (contacts.size() == 0) {
            Toast.makeText(getActivity(), R.string.reg_share_chooser_empty_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (contacts.size() > 100) {
            Toast.makeText(getActivity(), R.string.reg_share_chooser_exceed_error, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Raw loader callback; the unchecked cast expects the loader to deliver a List of Contact.
        onContactsLoaded(loader, (List<Contact>) data);
    }

    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> result) {
        dismissLoadingDialog();
        adapter.setContacts(result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's data is no longer valid, so the adapter drops its rows.
        adapter.clearContacts();
    }

    /**
     * Holds the selection the user had when send was called. access starts the share through the
     * data manager and passes this event as the completion target. onComplete sends the result
     * back to the fragment.
     */
    static class ShareContactsEvent extends FragmentAccessEvent<RegShareChooserFragment> {

        private static final long serialVersionUID = 708746159311718894L;
        private final List<Contact> mContacts;

        protected ShareContactsEvent(RegShareChooserFragment fragment, List<Contact> contacts) {
            super(fragment);
            mContacts = contacts;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            RegShareChooserFragment fragment = getFragmentOrThrow();
            // The returned command is the one the sending dialog can cancel.
            CommandResult cmd = getDataManagerOrThrow().shareApp(holder, fragment.buildSendCommand(mContacts), this);
            fragment.onSendStarted(cmd);
        }

        @Override
        public void onComplete(RegShareChooserFragment fragment, CommandResult result) {
            fragment.handleSendResult(result);
        }
    }

    public String getMessageType() {
        // Same "msg_type" key that ShareFragment puts on the intent it starts.
        return getActivity().getIntent().getStringExtra("msg_type");
    }

    public MailboxContext getMailboxContext() {
        return dataManager.getMailboxContext();
    }

    /**
     * An OK status closes the activity; any other status keeps the screen open and shows the
     * subclass's error text.
     */
    private void handleSendResult(CommandResult result) {
        dismissSendingDialog();
        if (!StatusUtils.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), getErrorMessageRes(), Toast.LENGTH_LONG).show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The cancel listener is set only when the dialog is first created; it cancels the command of
     * the latest send that showed the dialog.
     */
    private void showSendingDialog(final CommandResult result) {
        if (progressDialog != null) {
            // When the dialog is already showing, the method returns early and sendingCommand
            // keeps the earlier command.
            if (progressDialog.isShowing()) {
                return;
            }
        } else {
            progressDialog = new ProgressDialogWrapper(getActivity());
            progressDialog.setMessage3(getString(R.string.sending));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    sendingCommand.cancel();
                }
            });
        }
        sendingCommand = result;
        progressDialog.show();
    }

    private void dismissSendingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        // Each call creates a fresh dialog and replaces the previous reference.
        loadingDialog = new ProgressDialogWrapper(getActivity());
        loadingDialog.setMessage3(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reg_shar_chooser, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reads the adapter, so it depends on setupList having run in onCreateView.
        menu.findItem(R.id.toolbar_action_select_all).setVisible(adapter.getCount() != 0);
    }

    /**
     * Background loader that queries the content resolver using the URI, projection, selection and
     * sort order from a subclass, then has the subclass parse the cursor. The last list is cached
     * in contacts and delivered again on restart without a new query.
     */
    public static abstract class ContactsLoader extends AsyncTaskLoader {

        private final Context context;
        /**
         * Cache of the last loaded or delivered list; null means the next start runs a query.
         */
        private List<Contact> contacts = null;

        public abstract Uri getContentUri();

        public abstract String[] getProjection();

        public abstract String getSelection();

        public abstract String getSortOrder();

        public abstract Collection<Contact> parseCursor(Cursor cursor);

        public ContactsLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Object loadInBackground() {
            return queryContacts();
        }

        public List<Contact> queryContacts() {
            List<Contact> data = null;
            // Without READ_CONTACTS permission, a new empty list is returned and the cache isn't
            // touched.
            if (Permission.READ_CONTACTS.isGranted(context)) {
                Cursor cursor = context.getContentResolver()
                        .query(getContentUri(), getProjection(), getSelection(), null, getSortOrder());

                contacts = new ArrayList<Contact>();
                // A null cursor from the resolver still yields a cached empty list.
                if (cursor != null) {
                    try {
                        contacts.addAll(parseCursor(cursor));
                    } finally {
                        // The cursor is closed even when parseCursor throws.
                        cursor.close();
                    }
                }
                data = contacts;
            } else {
                data = new ArrayList<Contact>();
            }
            return data;
        }

        @Override
        public void deliverResult(Object data) {
            deliverContacts((List<Contact>) data);
        }

        /**
         * Caches the list and passes it to the base class only while the loader is started, so a
         * stopped loader keeps it for the next onStartLoading.
         */
        public void deliverContacts(List<Contact> contacts) {
            if (isReset()) {
                if (contacts != null) {
                    releaseContacts(contacts);
                }
            }
            this.contacts = contacts;

            if (isStarted()) {
                super.deliverResult(contacts);
            }

            if (contacts != null) {
                // releaseContacts is an empty hook here, so these calls only have an effect in
                // subclasses that override it.
                releaseContacts(contacts);
            }
        }

        protected void releaseContacts(List<Contact> contacts) {

        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered straight away; otherwise forceLoad runs loadInBackground
            // on a worker thread.
            if (contacts != null) {
                deliverContacts(contacts);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(Object data) {
            onContactsCanceled((List<Contact>) data);
        }

        public void onContactsCanceled(List<Contact> contacts) {
            super.onCanceled(contacts);
            releaseContacts(contacts);
        }

        @Override
        protected void onReset() {
            // Stops any running load and drops the cache, so the next start queries again.
            super.onReset();

            onStopLoading();

            if (contacts != null) {
                releaseContacts(contacts);
                contacts = null;
            }
        }
    }

}
