/*
 * Supplies one row per contact suggestion to a list widget, showing the name, the email and an
 * avatar loaded through the application's image loader. setContacts only swaps the list reference,
 * so refreshing the list is left to the caller.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.MailApplication;

import tormail.mail.ru.R;

/** Адаптер подсказок контактов.
 * Возвращает view для каждого контакта
 * */
public class ContactSuggestAdapter extends BaseAdapter {

    private final Context context;//контекст
    private List<Suggestion> contacts;//список контактов

    public ContactSuggestAdapter(Context context, List<Suggestion> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the suggestion's hash code rather than its position.
        return contacts.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The image loader comes from the application object, so the context must belong to a
        // MailApplication. A fresh row is inflated on every call below; convertView is not reused.
        MailApplication app = (MailApplication) context.getApplicationContext();
        //Получаем сам контакт
        Suggestion contact = contacts.get(position);
        //Вьюшки для хранения контакта и его имени
        View view = LayoutInflater.from(context).inflate(R.layout.suggest_person, null);
        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactEmail = (TextView) view.findViewById(R.id.contact_email);
        app.getImageLoader()
                .displayAvatar((ImageView) view.findViewById(R.id.contact_avatar), contact.getEmail(), contact.getName(), context);
        //-----меняем конетнт---
        contactName.setText(contact.getName());
        contactEmail.setText(contact.getEmail());
        // The name line is hidden when the name is null or empty, leaving only the email visible.
        contactName.setVisibility(TextUtils.isEmpty(contact.getName()) ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Задаем контакты для отображения
     *
     * @param contacts контакты для отображения
     * */
    public void setContacts(List<Suggestion> contacts) {
        this.contacts = contacts;
    }
}
