/*
 * Chooses and renders the footer shown under a mail message. Each constant decides through
 * isAllowed whether it fits the given MailViewFragment. Then apply fills the MailFooterView and
 * attaches it, or hides the footer, on the MailMessageContainer, and onClick runs the footer
 * button's action on the fragment. ADD_CONTACT builds a multi-line description from the sender's
 * email, company about text and a formatted phone number, and logs analytics on view and on click.
 * UNSUBSCRIBE shows a templated description with the sender's email, and DISABLED accepts any
 * fragment and hides the footer.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bridelio.android.view.web.MailMessageContainer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.MailFooterView;

@LogConfig(logTag = MailFooterState.LOG_TAG, logLevel = Level.D)
public enum MailFooterState {

    ADD_CONTACT {
        @Override
        public boolean isAllowed(MailViewFragment fragment) {
            return fragment.isAddContactAvailable();
        }

        @Override
        @Analytics
        public void apply(Context context, MailFooterView footerView, MailMessageContainer container) {
            StringBuilder stringBuilder = new StringBuilder("");
            MailFooterView.Contact2 contact = footerView.getContact();
            // The email line is skipped when name and email are equal (TextUtils.equals also
            // treats two nulls as equal), so a contact shown by its address alone doesn't repeat
            // it.
            if (!TextUtils.equals(contact.getName(), contact.getEmail())) {
                stringBuilder.append(contact.getEmail()).append("\n");
            }
            // The about and telephone lines come from parsing the raw sender, and each empty part
            // is left out.
            MailFooterView.CompanyInfo companyInfo = MailFooterView.CompanyInfo.parse(contact.getRawSender());
            if (!TextUtils.isEmpty(companyInfo.getAbout())) {
                stringBuilder.append(companyInfo.getAbout()).append("\n");
            }
            if (!TextUtils.isEmpty(companyInfo.getTelephone())) {
                stringBuilder.append(prettyPhonePresentation(companyInfo.getTelephone())).append("\n");
            }
            String contactInfo = stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : "";
            footerView.setDescription(contactInfo);
            footerView.setButtonText(footerView.getResources().getString(R.string.add_to_contacts));
            container.setFooter(footerView);
            Map<String, String> params = new LinkedHashMap<>();
            // With a DetachedContext the view event is not logged; the params map for this event
            // stays empty.
            if (!(context instanceof DetachedContext)) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AddContact_Dialogue_View", params);
            }
        }

        @Override
        @Analytics
        public void onClick(Context context, MailViewFragment fragment) {
            // The add-contact request is made first, then the click is logged with Action=AddClick
            // unless the context is a DetachedContext.
            fragment.requestAddContact();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("AddClick"));
            if (!(context instanceof DetachedContext)) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AddContact_Dialogue_Action", params);
            }
        }
    },
    UNSUBSCRIBE {
        @Override
        public boolean isAllowed(MailViewFragment fragment) {
            return fragment.isUnsubscribeAvailable();
        }

        @Override
        public void apply(Context context, MailFooterView footerView, MailMessageContainer container) {
            // The unsubscribe_description resource is used as a format string with the sender's
            // email as its argument.
            footerView.setDescription(String.format(footerView.getResources().getString(R.string.unsubscribe_description), footerView.getContact().getEmail()));
            footerView.setButtonText(footerView.getResources().getString(R.string.action_unsubscribe_label));
            container.setFooter(footerView);
        }

        @Override
        public void onClick(Context context, MailViewFragment fragment) {
            fragment.unsubscribe();
        }
    },
    DISABLED {
        @Override
        public boolean isAllowed(MailViewFragment fragment) {
            return true;
        }

        @Override
        public void apply(Context context, MailFooterView footerView, MailMessageContainer container) {
            // Hides the footer instead of filling the view; the matching onClick does nothing.
            container.hideFooter();
        }

        @Override
        public void onClick(Context context, MailViewFragment fragment) {
        }
    };

    static final String LOG_TAG = "MailFooterState";

    public abstract boolean isAllowed(MailViewFragment activity);

    /**
     * Implementations either fill footerView and pass it to container.setFooter, or hide the
     * container's footer.
     */
    public abstract void apply(Context context, MailFooterView footerView, MailMessageContainer container);

    public abstract void onClick(Context context, MailViewFragment fragment);

    /**
     * Strips everything but digits, keeping a '+' only when it is the first character, then
     * formats; if formatting returns null the original text is used. For example "+1 (555)
     * 010-2000" is reduced to "+15550102000" before formatting, while a '+' elsewhere is dropped.
     */
    protected String prettyPhonePresentation(String src) {
        String digits;
        if (src.indexOf('+') == 0) {
            digits = '+' + src.replaceAll("[^0-9]", "");
        } else {
            digits = src.replaceAll("[^0-9]", "");
        }
        String res = formatNumber(digits);
        return res != null ? res : src;
    }

    /**
     * Numbers without a leading '+' are parsed with the default locale's country as their region;
     * the result is in INTERNATIONAL form, or null when parse throws NumberParseException.
     */
    protected String formatNumber(String src) {
        String phonePresentation = null;
        String countryCode = Locale.getDefault().getCountry();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(src, countryCode);
            phonePresentation = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
        }
        return phonePresentation;
    }

}
