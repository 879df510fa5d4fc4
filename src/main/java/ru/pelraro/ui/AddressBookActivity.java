/*
 * Shows a contacts list and hands the picked contact back to the caller. The fragment is added
 * only on first creation, because after re-creation the fragment manager restores it. Picking a
 * contact puts its email and display name in the result under RESULT_OK and closes the activity.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.contact.Contact;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.ContactPickListener;
import unnamed.ContactsFragment;
import unnamed.DetachedContext;

public class AddressBookActivity extends BaseMailActivity implements ContactPickListener {

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        if (savedInstanceState == null) {
            addFragmentToContainer(R.id.fragment_container, ContactsFragment.newInstance());
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The view event is logged with an empty parameter map, and is skipped when this instance
        // is a DetachedContext.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Contacts_View", params);
        }
    }

    @Override
    public void onContactPicked(Contact contact) {
        Intent result = new Intent();
        result.putExtra("contact_email", contact.getEmail());
        result.putExtra("contact_display_name", contact.getDisplayName());
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Cancelling a folder login closes the screen without setting a result, so the caller sees
        // the default result.
        finish();
    }
}
