/*
 * Downloads the account's contacts and turns each JSON entry into a Contact tagged with the login
 * the request was made for. A no-auth reply reports that same login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.contact.Contact;

import unnamed.AuthErrorInfo;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Downloads the address book of the account: body {"contacts": [{email, name, last_name, nick,
 * priority}]}. The contacts come back bound to the account, for MergeContacsLocal.
 */
@UrlPath(segments = {"api", "v1", "addressbook"})
public class LoadAddressBookCommand extends ServerCommandBase<ServerCommandEmailParams, List<Contact>> {

    public LoadAddressBookCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    public AuthErrorInfo getNoAuthInfo() {
        // The auth error names the login of these params, so the right account is asked to sign in
        // again.
        return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
    }

    @Override
    protected List<Contact> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
        try {
            JSONArray items = new JSONObject(response.getText()).getJSONObject("body").getJSONArray("contacts");
            List<Contact> contacts = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Only "email" is required; a missing email fails the whole load. Names default to
                // empty strings, and priority defaults to 0.
                contacts.add(new Contact(item.getString("email"), item.optString("name", ""), item.optString("last_name", ""),
                        item.optString("nick", ""), item.optInt("priority"), getParams().getLogin()));
            }
            return contacts;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
