/*
 * Shows the address book in a RecyclerView and keeps a static list of the last loaded contacts
 * that outlives each fragment instance. On attach it registers a content observer; on activity
 * creation it shows the cached list at once or a progress dialog, then always asks the data
 * manager for fresh contacts through LoadContactsEvent, whose result arrives in onContactsLoaded
 * to update the adapter and the cache. Observer changes reload the list, and resuming or a
 * permission result triggers an urgent sync once contact access no longer needs requesting. Item
 * decorations draw a divider, an empty-state view, sticky headers and edge spacing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.V, logTag = "AddressBookFragment")
public class ContactsFragment extends AbstractAccessFragment {

    /**
     * Shared by every instance and by the static helpers; null means nothing has been loaded yet,
     * which onActivityCreated treats as the cue for a progress dialog.
     */
    private static List<Contact> contacts = null;

    private ContactsPermissionAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressDialogWrapper progressDialog;
    private ShowCounter showCounter;
    private ContactPickListener contactPickListener;
    /**
     * Watches the contacts directory and item MIME types; any change or invalidation re-runs
     * requestContacts. Registered in onAttach and unregistered in onDetach.
     */
    private final ResourceObserver contactsObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.tormail.mail.ru.contacts.contact",
            "vnd.android.cursor.item/vnd.tormail.mail.ru.contacts.contact") {
        @Override
        public void onChanged() {
            super.onChanged();
            reloadContacts();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            reloadContacts();
        }
    };

    private static void setContacts(List<Contact> contacts) {
        ContactsFragment.contacts = contacts;
    }

    /**
     * Removes in place every cached contact whose account equals the given one; contacts with a
     * null account are always kept, and a null argument removes nothing. Does nothing before the
     * first load.
     */
    public static void removeContactsForAccount(String account) {
        if (contacts != null) {
            Iterator<Contact> iter = contacts.iterator();
            while (iter.hasNext()) {
                Contact contact = iter.next();
                if (contact.getAccount() != null && contact.getAccount().equals(account)) {
                    iter.remove();
                }
            }
        }
    }

    // Keeps at most 100 cached contacts
    private static void trimContacts() {
        if (contacts != null && contacts.size() > 0) {
            // For example, 250 cached contacts become the first 100, while a list of 40 keeps all
            // 40.
            contacts = contacts.subList(0, Math.min(contacts.size(), 100));
        }
    }

    public static List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Draws a divider under the single permission row and, when the list holds nothing but that
     * row or nothing at all, paints an empty-contacts view in the middle of the list.
     */
    static class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;
        private ContactsPermissionAdapter adapter;
        private View emptyView;

        public DividerDecoration(Context context, ContactsPermissionAdapter adapter) {
            this.adapter = adapter;
            divider = context.getResources().getDrawable(R.drawable.contacts_permission_horizontal_divider);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();
            // Reached only when the permission item is the sole content, so the first child is
            // that row and the divider starts just below its bottom margin, as tall as the
            // drawable's intrinsic height.
            if (adapter.hasOnlyPermissionItem()) {
                View child = parent.getChildAt(0);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(canvas);
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            // Empty means zero items, or exactly one item that is the permission row.
            if ((adapter.getItemCount() == 1 && adapter.hasOnlyPermissionItem()) || adapter.getItemCount() == 0) {
                // Draws the empty view vertically centered
                View emptyView = inflateEmptyView(parent);
                // For example, a 1000-pixel list and a 200-pixel empty view give a 400-pixel
                // offset from the top.
                int topOffset = (parent.getHeight() - emptyView.getHeight()) / 2;
                drawEmptyView(canvas, emptyView, topOffset);
                // The tag under address_book_recycler_tag_key records on the RecyclerView whether
                // the empty view is currently painted.
                setEmptyState(parent, true);
            } else {
                setEmptyState(parent, false);
            }
        }

        /**
         * Inflates the empty view once and caches it; it is never added to the parent, so it is
         * measured and laid out by hand on every draw.
         */
        private View inflateEmptyView(RecyclerView parent) {
            if (emptyView == null) {
                emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_contacts_view, parent, false);
            }
            // Width is forced to the parent's width while height is left to the content.
            emptyView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
            emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
            return emptyView;
        }

        private void drawEmptyView(Canvas c, View emptyView, int top) {
            // save and restore undo the translation so later drawing on the same canvas is not
            // shifted.
            c.save();
            c.translate(0, top);
            emptyView.draw(c);
            c.restore();
        }

        private void setEmptyState(RecyclerView parent, boolean emptyState) {
            parent.setTag(R.id.address_book_recycler_tag_key, emptyState);
        }
    }

    public static class ContactFormatter extends NetworkMetrics {

        public ContactFormatter(String format) {
            super(format);
        }

        /**
         * Widens the int to a Long before delegating to the inherited format.
         */
        public String format(int which) {
            return super.format(Long.valueOf(which));
        }

    }

    /**
     * Load request passed to onAccessEvent; access asks the data manager for contacts with this
     * event as the callback, and onComplete hands the result, cast unchecked to a contact list, to
     * the fragment.
     */
    static class LoadContactsEvent extends FragmentAccessEvent<ContactsFragment> {
        private static final long serialVersionUID = 3385749601099385444L;

        LoadContactsEvent(ContactsFragment contactsFragment) {
            super(contactsFragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getContacts(holder, this);
        }

        @Override
        public void onComplete(ContactsFragment receiver, CommandResult cmd) {
            receiver.onContactsLoaded((List<Contact>) cmd.getResult());
        }
    }

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        contactPickListener = CommonUtils.castTo(activity, ContactPickListener.class);
        // Pairs with the unregister in onDetach.
        getDataManager().registerObserver(contactsObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCounter = PlateCounters.createAddressbookCounter(getActivity());
    }

    @Override
    public void onDetach() {
        getDataManager().unregisterObserver(contactsObserver);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Contact> contacts = getContacts();
        if (contacts != null) {
            showContacts(contacts);
        } else {
            showProgressDialog();
        }
        requestContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cuts the shared cache down when the fragment is destroyed; it is not cleared.
        trimContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_book, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        ContactsFragment fragment = this;
        // contactPickListener is set in onAttach, which runs before onCreateView, so the adapter gets
        // a non-null listener when the activity implements it.
        adapter = new ContactsPermissionAdapter(getActivity(), contactPickListener, new FragmentPermissionRequester(fragment), showCounter);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Decorations apply in the order added: divider and empty view, sticky headers, then
        // padding above the first and below the last item.
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), adapter));
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
        int padding = getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
        recyclerView.addItemDecoration(new SpacingDecoration(padding));
        setupToolbar(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        syncContactsIfNeeded();
    }

    private void setupToolbar(View root) {
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        // The toolbar's own navigation icon is captured before the toolbar becomes the support
        // action bar, and is reused as the up indicator.
        Drawable navIcon = toolbar.getNavigationIcon();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(navIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // The home button closes the hosting activity.
        if (id == android.R.id.home) {
            getActivity().finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    void requestContacts() {
        // Without the address book feature no load is requested, and a progress dialog shown in
        // onActivityCreated is dismissed here.
        if (getDataManager().getMailboxContext().isFeatureSupported(MailFeature.ADDRESS_BOOK)) {
            onAccessEvent(new LoadContactsEvent(this));
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Dismisses any progress dialog, pushes the list to the adapter and stores it as the shared
     * cache, in that order.
     */
    public void onContactsLoaded(List<Contact> contacts) {
        hideProgressDialog();
        showContacts(contacts);
        setContacts(contacts);
        // The empty-address-book toast is shown only while the fragment is still added, since it
        // needs the activity.
        if (contacts.isEmpty() && isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.contacts_empty_addressbook), Toast.LENGTH_SHORT).show();
        }
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    /**
     * Creates a new dialog on each call and keeps only the latest in progressDialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialogWrapper(getActivity());
        progressDialog.setMessage3(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showContacts(List<Contact> contacts) {
        // A null list leaves the adapter unchanged.
        if (contacts != null) {
            adapter.setContacts(contacts);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks after the permission dialog so a newly granted permission starts a sync at
        // once.
        syncContactsIfNeeded();
    }

    private void syncContactsIfNeeded() {
        // True once READ_CONTACTS no longer needs to be requested; then the adapter refreshes its
        // permission row and an urgent sync of the contacts authority is requested.
        boolean contactsUrgent = !Permission.READ_CONTACTS.shouldBeRequested(getActivity());
        if (contactsUrgent) {
            adapter.refreshPermissionState();
            getDataManager().requestUrgentSync("tormail.mail.ru.contacts");
        }
    }

    private void reloadContacts() {
        requestContacts();
    }
}
