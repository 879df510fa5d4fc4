/*
 * List adapter that always shows exactly one row, a prompt about the contacts permission. getView
 * never uses the text: it reuses convertView when one is given and otherwise inflates a fixed
 * layout. So setPermissionText changes only the item object that getItem builds.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import tormail.mail.ru.R;

public class ContactsPermissionAdapter2 extends BaseAdapter {
    private String permissionText;

    public ContactsPermissionAdapter2(String permissionText) {
        this.permissionText = permissionText;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The position is ignored, and a new item is built on every call, so items from separate
        // calls are different objects.
        return new ContactsPermissionItem(permissionText);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_permission_list_item, parent, false);
    }

    public void setPermissionText(String s) {
        permissionText = s;
    }
}
