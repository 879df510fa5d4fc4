/*
 * Keeps the launcher's dynamic app shortcuts in step with the app: two fixed shortcuts, compose
 * and send-photo, plus one write-to shortcut per contact whose id is a prefix followed by the
 * contact's e-mail. Every public method does nothing below API 25 (N_MR1). Each one reads the
 * manager's current dynamic shortcuts and matches them by id through findShortcut, building new
 * ShortcutInfo objects only for ids that are not present. updateShortcuts reconciles the whole set
 * and removes what it no longer expects, while removeContactShortcuts drops only the contact
 * shortcuts.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;

import tormail.mail.ru.R;

public class LocalContactsWriter {

    private final Context context;

    public LocalContactsWriter(Context context) {
        this.context = context;
    }

    /**
     * Adds the compose and send-photo shortcuts only if their ids are absent; all other existing
     * shortcuts, contact ones included, are left as they are.
     */
    public void addDefaultShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
            List<ShortcutInfo> shortcutsForAdding = new LinkedList<>();

            ShortcutInfo writeMessage = findShortcut(shortcuts, "write_message_id");
            if (null == writeMessage) {
                shortcutsForAdding.add(createComposeShortcut());
            }

            ShortcutInfo sendPhotoInfo = findShortcut(shortcuts, "send_photo_id");
            if (null == sendPhotoInfo) {
                shortcutsForAdding.add(createSendPhotoShortcut());
            }

            manager.addDynamicShortcuts(shortcutsForAdding);
        }
    }

    /**
     * Every expected shortcut that is found in the copy is taken out of it, so whatever remains at
     * the end is stale and gets removed; expected ids that are not found are built and added. For
     * example, with current {compose, send-photo, contact a} and contacts [b], compose and
     * send-photo are kept, a is removed and b is added.
     */
    public void updateShortcuts(List<Contact> contacts) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> shortcutsForAdding = new LinkedList<>();

            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // the manager's list may be unmodifiable: the found ones are taken off a copy
            List<ShortcutInfo> shortcutsForRemove = new LinkedList<>(manager.getDynamicShortcuts());

            ShortcutInfo writeMessageInfo = findShortcut(shortcutsForRemove, "write_message_id");
            if (null == writeMessageInfo) {
                shortcutsForAdding.add(createComposeShortcut());
            } else {
                shortcutsForRemove.remove(writeMessageInfo);
            }

            ShortcutInfo sendPhotoInfo = findShortcut(shortcutsForRemove, "send_photo_id");
            if (null == sendPhotoInfo) {
                shortcutsForAdding.add(createSendPhotoShortcut());
            } else {
                shortcutsForRemove.remove(sendPhotoInfo);
            }

            if (contacts != null && contacts.size() > 0) {
                // Reverses the caller's list in place, so the caller sees the new order after this
                // returns; contacts are then matched in that reversed order.
                Collections.reverse(contacts);
                for (Contact c : contacts) {
                    ShortcutInfo existingInfo = findShortcut(shortcutsForRemove,
                            "write_to_contact_id_" + c.getEmail());
                    if (null == existingInfo) {
                        shortcutsForAdding.add(createContactShortcut(c));
                    } else {
                        shortcutsForRemove.remove(existingInfo);
                    }
                }
            }

            List<String> shortcutIds = new LinkedList<>();
            for (ShortcutInfo info : shortcutsForRemove) {
                shortcutIds.add(info.getId());
            }

            // Stale shortcuts are removed before new ones are added, which frees slots first,
            // because the manager rejects additions beyond its maximum number of dynamic
            // shortcuts.
            manager.removeDynamicShortcuts(shortcutIds);
            manager.addDynamicShortcuts(shortcutsForAdding);
        }
    }

    public void removeContactShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
            List<String> shortcutsIds = new LinkedList<>();
            for (ShortcutInfo info : shortcuts) {
                // Matches the prefix anywhere in the id, not only at its start; the compose and
                // send-photo ids do not contain it and are kept.
                if (info.getId().contains("write_to_contact_id_")) {
                    shortcutsIds.add(info.getId());
                }
            }
            manager.removeDynamicShortcuts(shortcutsIds);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo findShortcut(List<ShortcutInfo> shortcuts, String id) {
        for (ShortcutInfo info : shortcuts) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createComposeShortcut() {
        Intent compose = WriteActivity.createActionIntent(context.getString(R.string.action_new_mail))
                .addCategory(Intent.CATEGORY_DEFAULT);
        // Rank 1 orders compose ahead of send-photo (2) and the contact shortcuts (3) among this
        // app's dynamic shortcuts.
        return new ShortcutInfo.Builder(context, "write_message_id")
                .setShortLabel(context.getString(R.string.compose))
                .setLongLabel(context.getString(R.string.compose))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_compose))
                .setIntent(compose)
                .setRank(1)
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createSendPhotoShortcut() {
        Intent compose = WriteActivity.createActionIntent(context.getString(R.string.action_new_mail_photo))
                .addCategory(Intent.CATEGORY_DEFAULT);
        return new ShortcutInfo.Builder(context, "send_photo_id")
                .setShortLabel(context.getString(R.string.mapp_photo_and_send))
                .setLongLabel(context.getString(R.string.mapp_photo_and_send))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_photo))
                .setIntent(compose)
                .setRank(2)
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createContactShortcut(Contact contact) {
        // The send intent targets SharingActivity in this package and carries the contact's
        // address as the single recipient in EXTRA_EMAIL.
        Intent compose = WriteActivity.createActionIntent(Intent.ACTION_SEND)
                .setClass(context, SharingActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{contact.getEmail()});

        // Because the id embeds the e-mail, updateShortcuts can recognise an existing contact
        // shortcut by id; all contact shortcuts share rank 3.
        return new ShortcutInfo.Builder(context, "write_to_contact_id_" + contact.getEmail())
                .setShortLabel(contact.getDisplayName())
                .setLongLabel(contact.getDisplayName())
                .setIcon(createContactIcon(contact))
                .setIntent(compose)
                .setRank(3)
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private Icon createContactIcon(Contact contact) {
        MailApplication application = (MailApplication) context.getApplicationContext();
        Bitmap bitmap = application.getImageLoader().loadAvatar(contact.getEmail(), contact.getName(), context,
                contact.getAccount()).getBitmap();

        // Uses a transparent canvas of the same size; ARGB_8888 keeps an alpha channel so the area
        // outside the circle stays transparent.
        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(circleBitmap);
        final Paint paintCircle = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paintCircle.setAntiAlias(true);

        c.drawARGB(0, 0, 0, 0);
        // The circle is centred and its radius is half the width. For a 100×80 avatar the centre
        // is (50, 40) with radius 50, so the top and bottom are cut off; for a square avatar the
        // circle touches all four sides.
        c.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, bitmap.getWidth() / 2f, paintCircle);
        // SRC_IN keeps the avatar's pixels only where the circle was drawn, which gives the round
        // crop. The mode is set after the circle is drawn; drawing the circle with it onto the
        // empty canvas would leave nothing.
        paintCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(bitmap, rect, rect, paintCircle);

        return Icon.createWithBitmap(circleBitmap);
    }
}
