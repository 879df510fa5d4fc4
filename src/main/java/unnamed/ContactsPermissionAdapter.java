/*
 * Shows a contacts list in a RecyclerView, optionally preceded by one prompt row asking for the
 * contacts permission. CompositeDataProvider stacks two inner adapters: the prompt adapter
 * supplies zero or one row and the contacts adapter the rest. Every position at or past the prompt
 * count is shifted down by that count before it reaches the contacts adapter, and header ids,
 * header drawables and the sticky-header count follow the same split. The prompt count is cached,
 * so refreshPermissionState must be called after the permission state or the show counter changes,
 * or the row will not appear or vanish.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

import tormail.mail.ru.R;

public class ContactsPermissionAdapter extends CompositeAdapter<Void> implements StickyHeaderDecoration.HeaderAdapter {

    private ShowCounter showCounter;
    private ContactsAdapter contactsAdapter;
    private PermissionPromptAdapter permissionAdapter;

    public ContactsPermissionAdapter(Activity context, ContactPickListener listener, PermissionHandler handler, ShowCounter showCounter) {
        // Builds a checker for the contacts permission from the given activity.
        this(context, listener, handler, showCounter, new PermissionChecker(context, Permission.READ_CONTACTS));
    }

    ContactsPermissionAdapter(Activity context, ContactPickListener listener, PermissionHandler handler, ShowCounter showCounter, PermissionChecker permissionChecker) {
        this(new PermissionPromptAdapter(context, handler, showCounter, permissionChecker), new ContactsAdapter(context, listener));
        // Set after delegating, because the private constructor receives only the two inner
        // adapters.
        this.showCounter = showCounter;
    }

    private ContactsPermissionAdapter(PermissionPromptAdapter permissionGranted, ContactsAdapter contactsAdapter) {
        // The same two adapter instances go to the data provider and to the adapter array, so the
        // prompt is index 0 and the contacts index 1 in both.
        super(new CompositeDataProvider(permissionGranted, contactsAdapter),
                new RecyclerView.Adapter[]{permissionGranted, contactsAdapter});
        this.contactsAdapter = contactsAdapter;
        this.permissionAdapter = permissionGranted;
    }

    public void setContacts(List<Contact> contacts) {
        // contacts must be non-null. An equal list is ignored; otherwise both the inner adapter
        // and this composite are notified.
        if (!contacts.equals(contactsAdapter.getContacts())) {
            contactsAdapter.setContacts(contacts);
            contactsAdapter.notifyDataSetChanged();
            notifyDataSetChanged();
        }
    }

    @Override
    public Drawable getHeaderDrawable(int position) {
        // Prompt rows have no header drawable. Example: with one prompt row, position 3 asks the
        // contacts adapter for position 2.
        return position < permissionAdapter.getItemCount() ? null : contactsAdapter
                .getHeaderDrawable(position - permissionAdapter.getItemCount());
    }

    @Override public int getHeaderId(int position) {
        // Prompt rows return -1; contact rows use the header id of their local position.
        return  position < permissionAdapter.getItemCount() ?
                -1 : contactsAdapter.getHeaderId(position - permissionAdapter.getItemCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Counts a show only when row 0 is bound while the prompt row exists, and only until the
        // counter reports it.
        if (position == 0 && !showCounter.isShownReported() && permissionAdapter.getItemCount() > 0) {
            showCounter.recordShow();
        }
        super.onBindViewHolder(holder, position);
    }

    /**
     * True whenever the prompt row is present, however many contacts follow.
     */
    public boolean hasOnlyPermissionItem() {
        return permissionAdapter.getItemCount() == 1;
    }

    @Override
    public Drawable getStickyHeaderBackground() {
        return contactsAdapter.getStickyHeaderBackground();
    }

    @Override
    public int getStickyHeaderCount() {
        // The prompt row count, 0 or 1, is reported as the sticky-header count.
        return permissionAdapter.getItemCount();
    }

    public void refreshPermissionState() {
        permissionAdapter.refreshItemCount();
    }

    static class CompositeDataProvider implements ObservableItemList {
        private final RecyclerView.Adapter[] adapters;

        public CompositeDataProvider(RecyclerView.Adapter... adapters) {
            this.adapters = adapters;
        }

        @Override
        public AdapterPosition getEntry(int position) throws IndexOutOfBoundsException{
            // Rows below the first adapter's count build an entry with 0 and the position offset
            // by 0xFFFFFF. Later rows build one with 1 and the position minus that count; for
            // example, with a count of 1, position 3 gives 2.
            int numItems = adapters[0].getItemCount();
            return position < numItems ? new AdapterPosition(0, 0, 0xFFFFFF + position) :
                    new AdapterPosition(position - numItems, 1, position - numItems);
        }

        @Override
        public void registerObserver(Object observer) {
            // The observer must be a RecyclerView.AdapterDataObserver or the cast throws; it is
            // then attached to every inner adapter.
            registerAll((RecyclerView.AdapterDataObserver)observer);
        }

        @Override
        public void unregisterObserver(Object observer) {
            unregisterAll((RecyclerView.AdapterDataObserver)observer);
        }

        public void registerAll(RecyclerView.AdapterDataObserver observer){
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.registerAdapterDataObserver(observer);
            }
        }

        public void unregisterAll(RecyclerView.AdapterDataObserver observer) {
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }

        @Override
        public void notifyDataChanged() {
            // Notifies each inner adapter in array order.
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStarted() {

        }
    }

    static class PermissionPromptAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final ShowCounter showCounter;//счетчик показов
        private final PermissionHandler listener;//слушатель разрешен доступ или нет
        private final Activity activity;//активити
        @NotNull
        private final PermissionChecker permissionChecker;
        /**
         * Cached result of computeItemCount; only the constructor and refreshItemCount update it.
         */
        private int itemCount;

        public PermissionPromptAdapter(Activity activity, PermissionHandler listener,
                                       ShowCounter showCounter,
                                       @NonNull PermissionChecker permissionChecker) {
            this.showCounter = showCounter;
            this.listener = listener;
            this.activity = activity;
            this.permissionChecker = permissionChecker;
            itemCount = computeItemCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_permission_bigger_list_item, parent, false);
            //здесь мы задаем view, которой захендлим нажатие
            view.setOnClickListener(this);
            return new PermissionPromptHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        public int computeItemCount() {
            // One row when the counter allows a show and the checker says to request the
            // permission; otherwise none.
            return showCounter.shouldShow() && permissionChecker.shouldRequestPermission(activity) ? 1 : 0;
        }

        @Override
        public void onClick(View v) {
            // Each click asks the handler for the contacts permission. The row stays until
            // refreshItemCount recomputes the count.
            listener.onPermission(Permission.READ_CONTACTS);
        }

        public void refreshItemCount() {
            itemCount = computeItemCount();
            // Observers registered on this adapter through CompositeDataProvider hear the change,
            // so the new count takes effect.
            notifyDataSetChanged();
        }

        class PermissionPromptHolder extends RecyclerView.ViewHolder implements OnPositionListener {
            private int boundPosition;

            public PermissionPromptHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onPositionSelected(int position) {
                boundPosition = position;
            }

            @Override
            public void onPositionChanged(int newPosition) {
            }
        }
    }
}
