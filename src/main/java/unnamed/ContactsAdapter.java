/*
 * Shows contacts in a RecyclerView and supplies sticky letter headers. bindHolder fills the
 * avatar, name and email for a position and sets a click listener that passes that contact to
 * ContactPickListener. As a HeaderAdapter it groups rows by the uppercased first character of the
 * display name. For each position it returns a header id and a LetterDrawable, and it returns the
 * divider as the header background. setContacts only swaps the list reference, so the caller has
 * to trigger a notify for the view to refresh.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.uikit.view.RecyclingImageView;

import tormail.mail.ru.R;

public class ContactsAdapter extends RecyclerView.Adapter implements StickyHeaderDecoration.HeaderAdapter {

    private List<Contact> contacts = new ArrayList<Contact>();

    private final ContactPickListener listener;

    private final MailImageLoader imageLoader;

    /**
     * Loaded once from the activity's resources and returned for every sticky header.
     */
    private Drawable divider;

    private final Context context;

    public ContactsAdapter(Activity activity, ContactPickListener listener) {
        this.listener = listener;
        imageLoader = ((MailApplication) activity.getApplicationContext()).getImageLoader();
        divider = activity.getResources().getDrawable(R.drawable.address_book_divider);
        // The application context is kept for avatar loading and header resources, rather than the
        // activity itself.
        context = activity.getApplicationContext();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContactHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ContactHolder) holder);
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public ContactHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_book_list_item, parent, false);
        ContactHolder holder = new ContactHolder(view);
        holder.avatar.disableRecycle();
        return holder;
    }

    public void recycleHolder(ContactHolder holder) {
        // Recycling only defers to the base adapter; no per-row state is cleared.
        super.onViewRecycled(holder);
    }

    public void bindHolder(ContactHolder holder, final int position) {
        // The list is read by position at bind time, so it must still match the count the adapter
        // last reported.
        final Contact contact = contacts.get(position);
        loadAvatar(holder, contact);
        holder.name.setText(contact.getDisplayName());
        holder.email.setText(contact.getEmail());

        // A new listener is set on every bind and captures this position's contact, replacing
        // whatever a recycled row held before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactPicked(contact);
            }
        });

    }

    void loadAvatar(ContactHolder holder, final Contact contact) {
        imageLoader.displayAvatarWithHolder(holder.avatar,
                contact.getEmail(),
                contact.getDisplayName(),
                context, null);

    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public Drawable getStickyHeaderBackground() {
        return divider;
    }

    @Override
    public int getStickyHeaderCount() {
        // Reports zero sticky headers.
        return 0;
    }

    /**
     * Holds a row's views; onPositionSelected stores a position that nothing here reads, and
     * onPositionChanged ignores updates.
     */
    static class ContactHolder extends RecyclerView.ViewHolder implements OnPositionListener {

        private RecyclingImageView avatar;
        private TextView name;
        private TextView email;
        private int position;

        public ContactHolder(View itemView) {
            super(itemView);
            avatar = (RecyclingImageView) itemView.findViewById(R.id.contact_avatar);
            name = (TextView) itemView.findViewById(R.id.contact_name);
            email = (TextView) itemView.findViewById(R.id.contact_email);
        }

        @Override
        public void onPositionSelected(int position) {
            this.position = position;
        }

        @Override
        public void onPositionChanged(int newPosition) {
        }
    }

    @Override
    public Drawable getHeaderDrawable(int position) {
        // Resources are read and a new drawable is built on every call, with no caching per
        // letter.
        String letter = getLetter(contacts.get(position));
        int color = context.getResources().getColor(R.color.contrast_primary);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_text_size);
        int width = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.address_book_letter_height);
        return new LetterDrawable(letter, color, textSize, width, height);
    }

    // Contacts sharing the same first letter share the same header id
    @Override
    public int getHeaderId(int position) {
        String letter = getLetter(contacts.get(position));
        // For "anna" the letter is "A" and the id is 65; a null or empty name gives 0, so all
        // nameless contacts form one group.
        return letter.length() > 0 ? (int) letter.charAt(0) : 0;
    }

    private String getLetter(Contact contact) {
        // substring takes one UTF-16 char, and toUpperCase uses the default locale.
        return TextUtils.isEmpty(contact.getDisplayName()) ? "" : contact.getDisplayName().substring(0, 1).toUpperCase();
    }

    static class LetterDrawable extends TextDrawable {

        public LetterDrawable(String letter, int color, int textSize, int width, int height) {
            super(letter, createPaint(color, textSize));
            // Fixed bounds give the letter drawable a set size of width by height.
            setBounds(0, 0, width, height);
        }

        private static Paint createPaint(int color, int textSize) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // With right alignment the drawing x position marks the text's right edge.
            paint.setTextAlign(Paint.Align.RIGHT);
            return paint;
        }
    }
}
