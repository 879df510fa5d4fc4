/*
 * Offers three ways to share: the system ACTION_SEND chooser with share text, and email and SMS
 * buttons that open RegShareEmailActivity with a chooser layout and a message-type template. Most
 * texts come from the host activity's intent extras, with resource or literal fallbacks. Both up
 * and done call the host's ShareCallback.onShareDone, so the host activity has to implement
 * ShareCallback. The default speech text shows the user's login in red.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.settings.SharingPreference;
import ru.pelraro.mailapp.RegShareEmailActivity;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class ShareFragment extends PermissionAwareFragment {

    private TextView speechText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.reg_share_fragment, container, false);

        setupSpeechText(layout);
        setupRocketImage(layout);
        setupPlaceholder(layout);
        setupButtons(layout);

        return layout;
    }

    private void setupButtons(View layout) {
        ImageView shareApps = (ImageView) layout.findViewById(R.id.share_apps_btn);
        ImageView shareSms = (ImageView) layout.findViewById(R.id.share_sms_btn);
        ImageView shareMail = (ImageView) layout.findViewById(R.id.share_mail_btn);

        // Each button gets its drawable from SharingPreference for its share type.
        shareApps.setImageDrawable(SharingPreference.createButtonDrawable(getContext(), SharingPreference.ShareButtons.APPS));
        shareSms.setImageDrawable(SharingPreference.createButtonDrawable(getContext(), SharingPreference.ShareButtons.SMS));
        shareMail.setImageDrawable(SharingPreference.createButtonDrawable(getContext(), SharingPreference.ShareButtons.EMAIL));

        shareApps.setOnClickListener(new View.OnClickListener() {

            @Analytics
            @Override
            public void onClick(View view) {
                // The share intent is started first; the analytics event is logged only while the
                // fragment is added. DetachedContext serves only to mark the detached case.
                shareViaApps();
                ContextWrapper context;
                if (isAdded()) {
                    context = getActivity();
                } else {
                    context = new DetachedContext();
                }
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Type", String.valueOf("Share"));
                if (!(context instanceof DetachedContext)) {
                    AnalyticsLoggerProvider.from(context).logEvent("Social_Links_View", params);
                }
            }
        });

        shareMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Email opens the email chooser layout with the email template; the SMS listener
                // below does the same with the SMS layout and template.
                startShareActivity(R.layout.reg_share_email_chooser_activity, getEmailTemplate());
            }
        });

        shareSms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startShareActivity(R.layout.reg_share_sms_chooser_activity, getSmsTemplate());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Unless the intent extra sets it to false, the inherited menu is cleared and replaced
        // with the done menu.
        if (hasRightAction()) {
            menu.clear();
            inflater.inflate(R.menu.reg_share, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up and done do the same thing: hand control back to the host.
            case android.R.id.home:
                notifyHostDone();
                handled = true;
                break;
            case R.id.toolbar_action_done:
                notifyHostDone();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void notifyHostDone() {
        ((ShareCallback)getActivity()).onShareDone();
    }

    private void setupSpeechText(View layout) {
        speechText = (TextView) layout.findViewById(R.id.speech_text);
        speechText.setText(getSpeechText());
    }

    private void setupRocketImage(View view) {
        ((ImageView) view.findViewById(R.id.rocket_image)).setImageResource(R.drawable.img_signup_share_rocket);
    }

    private void setupPlaceholder(View layout) {


    }

    private void startShareActivity(int contentLayout, String msgType) {
        // The target reads "extra_content_view" as its layout and "msg_type" as the template;
        // putExtras forwards the remaining settings.
        Intent next = new Intent(getActivity(), RegShareEmailActivity.class);
        next.putExtra("extra_content_view", contentLayout);
        next.putExtra("msg_type", msgType);
        putExtras(next);
        startActivity(next);
    }

    private Spannable buildSpeechText() {
        String userLogin = getUserLogin();
        SpannableString speech = new SpannableString(getString(R.string.ref_share_speech_shown, userLogin));
        ForegroundColorSpan forecolorSpan = new ForegroundColorSpan(getResources().getColor(R.color.red_light));
        // Colors only the first login-length characters, so the resource text has to begin with
        // the login; a 4-character login colors indices 0 to 3.
        speech.setSpan(forecolorSpan, 0, userLogin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return speech;
    }

    private String getUserLogin() {
        // Requires the application object to be a MailApplication that has a profile.
        return ((MailApplication) getActivity().getApplicationContext()).getMailboxContext().getProfile().getLogin();
    }

    private void shareViaApps() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        shareIntent.setType("text/plain");
        startActivityForRequest(shareIntent, RequestCode.SEND_TO_SHARE);
    }

    private String getShareText() {
        String text = getActivity().getIntent().getStringExtra(getString(R.string.extra_sharing_via_apps_info_key));
        // A custom text gets the store link appended after a space; otherwise the default text
        // joins login, short app name and domain, then adds the link on a new line.
        return text == null ? getDefaultShareText() : String.format("%s %s", text, getString(R.string.play_reg_share_link));
    }

    private String getDefaultShareText() {
        return getString(R.string.ref_share_text, getUserLogin(),
                getString(R.string.app_name_short),
                getString(R.string.main_domain)) + "\n" + getString(R.string.play_reg_share_link);
    }

    private String getScreenTitle() {
        String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
        return title == null ? getString(R.string.reg_share_title) : title;
    }

    private boolean hasRightAction() {
        // Defaults to true, so the done action appears unless the intent turns it off.
        return getActivity().getIntent().getBooleanExtra(getString(R.string.extra_has_right_action_key), true);
    }

    private Spannable getSpeechText() {
        String text = getActivity().getIntent().getStringExtra(getString(R.string.extra_speech_text_key));
        return text == null ? buildSpeechText() : new SpannableString(text);
    }

    private String getSmsTemplate() {
        String sms = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_sharing_template_key));
        // Without an extra, "share_my_address" is used as the SMS message type; the email fallback
        // below is "invite".
        return sms == null ? "share_my_address" : sms;
    }

    private String getEmailTemplate() {
        String email = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_sharing_template_key));
        return email == null ? "invite" : email;
    }

    private String getEmailFragmentLabel() {
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
    }

    private String getSmsFragmentLabel() {
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
    }

    private String getEmailFlurryEvent() {
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_email_send_key));
    }

    private String getSmsFlurryEvent() {
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_sms_send_key));
    }

    /**
     * Copies the labels, the resolved title and the analytics keys from this activity's intent to
     * the next one; extras that are absent are forwarded as null.
     */
    private void putExtras(Intent registerShare) {
        registerShare.putExtra(getString(R.string.extra_email_fragment_label_key), getEmailFragmentLabel());
        registerShare.putExtra(getString(R.string.extra_sms_fragment_label_key), getSmsFragmentLabel());
        registerShare.putExtra(getString(R.string.extra_title_key), getScreenTitle());
        registerShare.putExtra(getString(R.string.flurry_tell_email_send_key), getEmailFlurryEvent());
        registerShare.putExtra(getString(R.string.flurry_tell_sms_send_key), getSmsFlurryEvent());

    }

    public interface ShareCallback {

        void onShareDone();
    }
}
