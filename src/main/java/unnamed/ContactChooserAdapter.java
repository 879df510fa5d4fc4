/*
 * Shows contacts as checkbox rows and tracks the selection through each Contact's own selected
 * flag. Setting a new list selects every contact; setAllSelected, toggleSelectAll and
 * getSelectedContacts read or write the same flags, and each bulk change notifies the list so the
 * checkboxes redraw.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

import tormail.mail.ru.R;

public class ContactChooserAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Never null: starts empty, and setContacts replaces null with an empty list.
     */
    private List<Contact> contacts = Collections.emptyList();

    public ContactChooserAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the contact's own id rather than its position.
        return getContact(position).getId();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ContactViewHolder holder;
        // Rows are inflated once and their child views cached in a holder stored as the view's
        // tag; recycled rows reuse that holder.
        if (view == null) {
            view = inflater.inflate(R.layout.reg_share_chooser_item, parent, false);
            holder = new ContactViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }

        Contact contact = getContact(pos);
        holder.checkBox.setChecked(contact.isSelected());
        holder.nameView.setText(contact.getDisplayName());
        holder.dataView.setText(contact.getConnectData());

        return view;
    }

    public void setContacts(List<Contact> contacts) {
        // The given list itself is kept, so the selection flags written below land on the caller's
        // Contact objects.
        this.contacts = contacts != null? contacts : Collections.<Contact>emptyList();
        setAllSelected(true);
        notifyDataSetChanged();
    }

    public void clearContacts(){
        this.contacts = Collections.emptyList();
        // Invalidated rather than changed, telling the list the old data is no longer available.
        notifyDataSetInvalidated();
    }

    public void setAllSelected(boolean checked){
        for(Contact contact: this.contacts){
            contact.setSelected(checked);
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll(){
        // Selects all unless all are already selected, in which case it clears all; with no
        // contacts it selects nothing and only notifies.
        setAllSelected(!isAllSelected());
    }

    public List<Contact> getSelectedContacts(){
        List<Contact> result = new ArrayList<>();
        for(Contact contact: this.contacts){
            if(contact.isSelected()) {
                result.add(contact);
            }
        }
        return result;
    }

    private boolean isAllSelected(){
        // An empty list never counts as fully selected.
        return getSelectedContacts().size() == getCount() && getCount() > 0;
    }

    static class ContactViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private TextView dataView;

        private ContactViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            nameView = (TextView) view.findViewById(R.id.name);
            dataView = (TextView) view.findViewById(R.id.data);
        }
    }

}
