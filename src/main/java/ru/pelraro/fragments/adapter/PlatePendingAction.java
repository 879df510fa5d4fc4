/*
 * Defines the serializable actions a plate runs when the user acts on it, each given the hosting
 * FragmentActivity and the Plate. Most subclasses extend CountingPlateAction, whose execute
 * records a show on the plate's counter, so they call super.execute first and then launch their
 * work: an activity, an account-add flow, a share chooser or a link. DefaultClose instead only
 * marks the plate closed, and FacebookShareAction and IntentShareAction record a show and then
 * also mark it closed. Stub does nothing, GooglePlus starts an intent set on it beforehand,
 * CustomPlateAction builds an intent from the plate's button data, and RequestPermissions asks for
 * one permission.
 */
package ru.pelraro.fragments.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.share.model.AppInviteContent;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.BuildFlags;
import unnamed.CustomTabsLauncher;
import unnamed.MailsFragment;
import unnamed.PlateShownChecker;

@LogConfig(logLevel = Level.D, logTag = "PlatePendingAction")
abstract public class PlatePendingAction implements Serializable {

    /**
     * Receives non-null activity and plate; subclasses of CountingPlateAction must call
     * super.execute so the show is recorded before their own work.
     */
    public abstract void execute(@NotNull FragmentActivity activity, @NotNull Plate plate);

    /**
     * No-op action for places where an action object is required but the tap should have no
     * effect.
     */
    public static class Stub extends PlatePendingAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            // do nothing
        }
    }

    /**
     * Counts a close through getCounter().markClosed(), while the CountingPlateAction subclasses
     * call recordShow() instead.
     */
    public static class DefaultClose extends PlatePendingAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            plate.getCalculator(activity.getApplication()).getCounter().markClosed();
        }
    }

    public static class EnableThreads extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // Uses the application context, not the activity, to switch the threads setting on.
            ThreadPreferenceActivity.enableThreads(activity.getApplicationContext());
        }
    }

    public static class OpenFeedback extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // The intent action is read from a string resource, so the activity opened is
            // whichever handles that action in the default category.
            activity.startActivity(new Intent(activity.getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    public static class OpenMarket extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // The package comes from a resource rather than activity.getPackageName(), so the
            // market page opened is whatever that resource names.
            String packageName = activity.getString(R.string.package_name);
            activity.startActivity(AdsManagerImpl.AdsLinkCompleteListener.getMarketIntent(activity.getApplication(), packageName));
        }
    }

    public static class GooglePlus extends PlatePendingAction {
        private static final long serialVersionUID = -54337388827326654L;
        /**
         * Transient, so a deserialized GooglePlus has a null intent and execute does nothing until
         * setIntent is called again.
         */
        private transient Intent intent;

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            if(intent != null) {
                // The outcome returns to the activity's onActivityResult under the PLUS_ONE
                // request code.
                activity.startActivityForResult(intent, RequestCode.PLUS_ONE.id());
            }
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }
    }

    public static class AddMailBox extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            addMailBoxAccount(activity, plate);
        }

        private void addMailBoxAccount(FragmentActivity activity, Plate plate) {
            // options may be null when two or more accounts match the plate's domains; the account
            // flow then gets no prefilled values.
            Bundle options = buildAccountBundle(activity, plate.getDomains());
            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper().addAccount("tormail.pelraro.ru", "ru.pelraro", null, options, activity, null, null);
        }

        private Bundle buildAccountBundle(Context context, List<String> domains) {
            Bundle options = null;
            Set<String> accounts = PlateShownChecker.getAllAccountNames(context);
            // CollectionUtils.filter removes rejected elements in place, so filtering a copy
            // leaves the set returned by getAllAccountNames unchanged.
            Set<String> filtered = new HashSet<String>(accounts);
            CollectionUtils.filter(filtered, new DomainFilter(new HashSet<String>(domains)));
            if (filtered.size() == 1) {
                options = new Bundle();
                final String account = filtered.iterator().next();
                options.putString("add_account_login", account);
                options.putString("mailru_accountType", Authenticator.getAccountType(account, null).toString());
                final EmailServiceResources.MailServiceResources service = EmailServiceResources.MailServiceResources.fromAccount(account);
                options.putString("EMAIL_SERVICE_TYPE", service.getService());
            } else if (filtered.size() == 0) {
                options = new Bundle();
                options.putBoolean("skip_service_chooser", true);
                options.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                options.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.OTHER.getService());
            }
            return options;
        }

        /**
         * Predicate accepting an account name when its domain is among the given domains, or any
         * name when the domain set is empty.
         */
        static class DomainFilter implements Predicate {

            private Set<String> domains;

            public DomainFilter(HashSet<String> domains) {
                this.domains = domains;
            }

            @Override
            public boolean evaluate(Object object) {
                return matchesDomain((String) object);
            }

            public boolean matchesDomain(String account) {
                String[] accountParts = account.split("@");
                String accountDomain = accountParts[accountParts.length - 1];

                // With an empty domain set every account passes, so a plate with no domains treats
                // all accounts as candidates.
                return domains.contains(accountDomain) || domains.isEmpty();
            }
        }

    }

    public static class AddGoogle extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            addGoogleAccount(activity);
        }

        /**
         * Always uses the OAUTH type and GOOGLE service; login is prefilled only when exactly one
         * Google account exists, otherwise the user enters it.
         */
        private void addGoogleAccount(FragmentActivity activity) {
            Bundle options = new Bundle();
            Set<String> accounts = PlateShownChecker.getGoogleAccountNames(activity);
            if (accounts.size() == 1) {
                options.putString("add_account_login", accounts.iterator().next());
            }
            options.putString("mailru_accountType", Authenticator.Type.OAUTH.toString());
            options.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.GOOGLE.getService());
            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper().addAccount("tormail.pelraro.ru", "ru.pelraro", null, options, activity, null, null);
        }
    }

    public static class CustomPlateAction extends PlatePendingAction {

        /**
         * Index into the custom plate's button list choosing which button's intent to launch.
         */
        private int buttonIndex;

        public CustomPlateAction(int buttonIndex) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            Intent intent = buildButtonIntent(plate);
            if (intent != null) {
                // Chooser with an empty title; when no intent can be built nothing is launched.
                activity.startActivity(Intent.createChooser(intent, ""));
            }
        }

        /**
         * Returns null when the plate has no custom info or buttonIndex is past the end of the
         * button list. Otherwise it copies the action and then each of URI, category, type and
         * extras only when present; a component is set only when both package and class name are
         * non-empty.
         */
        private Intent buildButtonIntent(Plate plate) {
            CustomPlateInfo customPlateInfo = plate.getCustomPlateInfo();
            if (customPlateInfo != null && customPlateInfo.getButtons().size() > buttonIndex) {
                CustomPlateInfo.Button button = customPlateInfo.getButtons().get(buttonIndex);
                Intent buttonIntent = new Intent(button.getIntent().getAction());
                if (!TextUtils.isEmpty(button.getIntent().getUri())) {
                    buttonIntent.setData(Uri.parse(button.getIntent().getUri()));
                }
                if (!TextUtils.isEmpty(button.getIntent().getCategory())) {
                    buttonIntent.addCategory(button.getIntent().getCategory());
                }
                if (!TextUtils.isEmpty(button.getIntent().getType())) {
                    buttonIntent.setType(button.getIntent().getType());
                }
                if (!TextUtils.isEmpty(button.getIntent().getComponentClassName()) && !TextUtils.isEmpty(button.getIntent().getComponentPackage())) {
                    buttonIntent.setComponent(new ComponentName(button.getIntent().getComponentPackage(), button.getIntent().getComponentClassName()));
                }
                if (button.getIntent().getExtras().size() > 0) {
                    for (Map.Entry<String, String> entry : button.getIntent().getExtras().entrySet()) {
                        buttonIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                return buttonIntent;
            }
            return null;
        }
    }

    public static class RequestPermissions extends PlatePendingAction {

        /**
         * The single permission this action requests.
         */
        private final Permission mPermission;

        public RequestPermissions(Permission permission) {
            mPermission = permission;
        }

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            new MailsFragment.PermissionChecker(activity, mPermission).requestPermission(0);
        }
    }

    /**
     * Base for actions that count a show: subclasses call super.execute before their own work.
     */
    abstract static class CountingPlateAction extends PlatePendingAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            // Records the show on the counter of the plate's calculator, obtained with the
            // application context.
            plate.getCalculator(activity.getApplicationContext()).getCounter().recordShow();
        }
    }

    /**
     * Records the show through super.execute, then marks the plate closed after the invite is
     * handed off.
     */
    public static class FacebookShareAction extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // Passes an invite with the app link and preview image URLs read from string
            // resources.
            BuildFlags.shareFacebookInvite(activity,
                    new AppInviteContent.Builder()
                            .setApplinkUrl(activity.getString(R.string.fb_invite_applink))
                            .setPreviewImageUrl(activity.getString(R.string.fb_invite_logo_url))
                            .build());

            // The plate is marked closed as soon as the share call returns.
            plate.getCalculator(activity.getApplication()).getCounter().markClosed();
        }
    }

    public static class IntentShareAction extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // Prefers the plate's tracking URL; when it is null the default link from resources
            // goes into the message.
            String link = plate.getTrackingUrl() != null
                    ? plate.getTrackingUrl()
                    : activity.getString(R.string.intent_share_link_url);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.intent_share_msg_text, link));
            sendIntent.setType("text/plain");
            // Restricts the send to the package of the plate's social share type, so the chooser
            // lists only that app's targets.
            sendIntent.setPackage(plate.getSocialShareType().getPkg());
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.intent_share_button_ok)));

            // Marked closed right after the chooser is started.
            plate.getCalculator(activity.getApplication()).getCounter().markClosed();
        }
    }

    public static class TryBeta extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            openBetaPage(activity);
        }

        private void openBetaPage(FragmentActivity activity) {
            // Opens the testing page for this app's own package, e.g. ".../apps/testing/" followed
            // by activity.getPackageName().
            CustomTabsLauncher.openLink(activity, "https://play.google.com/apps/testing/" + activity.getPackageName());
        }
    }

    public static class GoogleShareAction extends CountingPlateAction {

        @Override
        public void execute(@NotNull FragmentActivity activity, @NotNull Plate plate) {
            super.execute(activity, plate);
            // Builds an app invite with title, message, deep link, image and tracking id; unlike
            // the other share actions this one does not mark the plate closed.
            Intent intent = new AppInviteInvitation.IntentBuilder(activity.getString(R.string.google_invite_dlg_title))
                    .setMessage(activity.getString(R.string.google_invite_dlg_msg))
                    .setDeepLink(Uri.parse("ru.pelraro.mailapp.SplashScreenActivity://login"))
                    .setCustomImage(Uri.parse(activity.getString(R.string.google_invite_logo_url)))
                    .setGoogleAnalyticsTrackingId(activity.getString(R.string.ga_trackingId))
                    .build();
            // The outcome returns to the activity under the GOOGLE_SHARE request code.
            activity.startActivityForResult(intent, RequestCode.GOOGLE_SHARE.id());
        }
    }
}
