/*
 * A footer view for an open message. The constructor inflates the footer layout and keeps its
 * avatar, name, description and button views. bind parses the sender into a Contact2, shows the
 * display name, wires the button listener, starts the avatar load and marks the view bound.
 * CompanyInfo turns a JSON string into five text fields, and Contact2 keeps the parsed address
 * together with the raw sender.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.MailApplication;
import ru.pelraro.uikit.view.FontButton;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "MailFooter", logLevel = Level.D)
public class MailFooterView extends RelativeLayout {

    private ImageView avatarView;
    private TextView fromNameView;
    private TextView descriptionView;
    private FontButton button;

    /**
     * False until the first bind; nothing in this class sets it back.
     */
    private boolean bound;
    private Contact2 contact;

    public MailFooterView(Context context) {
        super(context);
        inflate(context, R.layout.mailview_footer, this);

        descriptionView = (TextView) findViewById(R.id.footer_description);
        fromNameView = (TextView) findViewById(R.id.from_name);
        button = (FontButton) findViewById(R.id.footer_button);
        avatarView = (ImageView) findViewById(R.id.avatar);
    }

    public void bind(String sender, String rawSender, View.OnClickListener listener) {
        contact = new Contact2(sender, rawSender);
        button.setOnClickListener(listener);
        fromNameView.setText(contact.name);

        // The avatar is looked up by the parsed email and display name, not by the raw sender.
        loadAvatar(contact.email, contact.name);
        bound = true;
    }

    public boolean isBound() {
        return bound;
    }

    public void setButtonText(String str) {
        button.setText(str);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public Contact2 getContact() {
        return contact;
    }

    private void loadAvatar(String email, String name) {
        // getDimension returns a pixel float; the cast drops any fraction.
        int avatarSize = (int) getResources().getDimension(R.dimen.account_avatar_size);
        // The application context must be a MailApplication, or the cast below throws
        // ClassCastException.
        String url = AvatarUrlCreator.createUrl(getContext(), email, name, avatarSize);
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(avatarView, email, name, getContext(), url);
    }

    public static class CompanyInfo {
        private String telephone;
        private String about;
        private String faxNumber;
        private String address;
        private String url;

        /**
         * Unparseable input returns an info whose fields are all still null. Parsed input passes
         * "" as the fallback for each key, and every value is then cut by truncate.
         */
        public static CompanyInfo parse(String data) {
            CompanyInfo info = new CompanyInfo();
            JSONObject jo;
            try {
                jo = new JSONObject(data);
            } catch (JSONException e) {
                return info;
            }

            info.telephone = truncate(CommonUtils.optString(jo, "telephone", ""));
            info.about = truncate(CommonUtils.optString(jo, "about", ""));
            info.faxNumber = truncate(CommonUtils.optString(jo, "faxNumber", ""));
            info.address = truncate(CommonUtils.optString(jo, "address", ""));
            info.url = truncate(CommonUtils.optString(jo, "url", ""));

            return info;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getAbout() {
            return about;
        }

        /**
         * Strings of 100 or more characters keep their first 100 and gain "...". A string of
         * exactly 100 characters therefore grows to 103 with nothing cut.
         */
        private static String truncate(String str) {
            return str.length() >= 100 ? str.substring(0, 100) + "..." : str;
        }
    }

    public static class Contact2 {
        private String email;
        private String name;
        private String rawSender;

        /**
         * Only the first address parsed from sender is used; rawSender is kept unparsed.
         */
        public Contact2(String sender, String rawSender) {
            ParsedAddress pa = CommonUtils.parseFirstEntry(sender);
            this.email = pa.getEmail();
            this.name = CommonUtils.getDisplayName(pa);
            this.rawSender = rawSender;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }


        public String getRawSender() {
            return rawSender;
        }
    }

}
