/*
 * Parses a raw address list into a display name taken from the first entry, every entry's e-mail
 * in order, and a comma-separated label that uses each entry's name or, lacking one, its e-mail.
 * For example, entries (Ann, a@x) and (no name, b@y) give name Ann, e-mails [a@x, b@y] and label
 * Ann, b@y.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tormail.mail.ru.R;

import unnamed.AddressListParser;
import unnamed.NameEntry;

public class ParsedAddress implements Serializable {

    final String mName;
    final List<String> mEmails;
    final String mAddressConcise;

    public ParsedAddress(String in) {
        if (TextUtils.isEmpty(in)) {
            in = "";
        }
        NameEntry[] entries = AddressListParser.parse(in);
        if (entries.length == 0) {
            // When nothing parses, the raw input becomes the name, while the e-mail list and label
            // stay empty.
            mName = in;
        } else {
            String name = entries[0].getName();
            mName = name == null ? "" : name;
        }
        mEmails = new ArrayList<>();

        List<String> suggested = new ArrayList<>();
        for (NameEntry en : entries) {
            String name = en.getName();
            String email = en.getEmail();
            mEmails.add(email);
            if (!TextUtils.isEmpty(name)) {
                suggested.add(name);
            } else if (!TextUtils.isEmpty(email)) {
                suggested.add(email);
            }
        }

        mAddressConcise = TextUtils.join(", ", suggested);
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the first e-mail, or an empty string
     */
    public String getEmail() {
        List<String> emails = getEmails();
        return emails.isEmpty() ? "" : emails.get(0);
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public String getAddrsConcise(Context context) {
        // An empty label falls back to a localized placeholder string.
        return TextUtils.isEmpty(mAddressConcise) ? context.getString(R.string.from_is_empty_in_list) : mAddressConcise;
    }
}
