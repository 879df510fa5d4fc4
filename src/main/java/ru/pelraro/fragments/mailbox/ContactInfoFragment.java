/*
 * Shows one contact as a dialog and hands it on: newInstance stores the serializable ContactInfo
 * in the fragment arguments, and onCreateDialog reads it back to fill the title, message and
 * buttons. The send button builds an intent that opens this app's compose screen. The copy button
 * puts the email on the clipboard.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.io.Serializable;

import tormail.mail.ru.R;

import unnamed.ClipboardCopyListener;

/**
 * The card of an address tapped in a message header: its name and email, with writing to it and
 * copying the address.
 */
public class ContactInfoFragment extends DialogFragment {

    /**
     * The arguments key holding the ContactInfo; newInstance and getContactInfo must use the same
     * key.
     */
    private static final String EXTRA_CONTACT_INFO = "extra_contact_info";

    /**
     * The contact travels in the arguments Bundle, so the platform restores it when it recreates
     * the dialog.
     */
    public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CONTACT_INFO, contactInfo);
        ContactInfoFragment fragment = new ContactInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ContactInfo getContactInfo() {
        // Fails with a null arguments Bundle unless the fragment was made through newInstance.
        return (ContactInfo) getArguments().getSerializable(EXTRA_CONTACT_INFO);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ContactInfo info = getContactInfo();
        return new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(info.getName()) ? info.getEmail() : info.getName())
                .setMessage(info.getEmail())
                .setPositiveButton(R.string.action_email_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the info captured when the dialog was built, not a fresh read of
                        // the arguments.
                        writeTo(info);
                    }
                })
                .setNeutralButton(R.string.action_email_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The copied text is the bare email, not the address line with the name.
                        new ClipboardCopyListener(R.string.clipboard_label_email, info.getEmail(),
                                R.string.copied_to_clipboard_toast_email).copyToClipboard(getActivity());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void writeTo(ContactInfo info) {
        // The action comes from a string resource, and the data is a mailto URI whose
        // scheme-specific part is the email.
        Intent intent = new Intent(getString(R.string.action_new_mail), Uri.fromParts("mailto", info.getEmail(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the intent to this app's package sends it to its own compose screen and not
        // to another mail client.
        intent.setPackage(getActivity().getPackageName());
        // The recipient extra carries the full address line from getAddress, so the compose screen
        // also gets the display name, while the URI holds only the email.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{info.getAddress()});
        startActivity(intent);
    }

    /**
     * An address as the header shows it: the name, the email, and both as one address line.
     */
    public static class ContactInfo implements Serializable {

        /**
         * Fixed so that instances stored in a saved Bundle still read back after the class is
         * rebuilt.
         */
        private static final long serialVersionUID = 4102398410393123458L;

        private final String mName;
        private final String mEmail;
        /**
         * The name and email as one string; writeTo passes it as the recipient.
         */
        private final String mAddress;

        public ContactInfo(String name, String email, String address) {
            mName = name;
            mEmail = email;
            mAddress = address;
        }

        public String getName() {
            return mName;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getAddress() {
            return mAddress;
        }
    }
}
