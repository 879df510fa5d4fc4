/*
 * Decides whether a plate may be shown. The base isPlateShown passes only when the current folder
 * is the inbox and the connection quality is GOOD or EXCELLENT. Each nested checker ANDs that
 * result with conditions of its own: build or brand checks, settings flags, device accounts, an
 * installed share target or a pending permission. The static helpers read accounts from
 * AccountManager, keep the ones AccountFilter accepts and return their names as a set.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.Locator;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlateShownChecker")
public abstract class PlateShownChecker {
    /**
     * Applies only the base folder and connection rule; BaseChecker below behaves the same way.
     */
    public static class DefaultChecker extends PlateShownChecker {
    }

    public static class ShareTargetChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // The base rule is tested first, so the package lookup runs only when the inbox and
            // connection conditions already hold. The package comes from the plate's social share
            // type.
            return super.isPlateShown(activity, plate)
                    && (isMailRu() || isMyCom())
                    && PlateShownChecker.hasShareTarget(activity, plate.getSocialShareType().getPkg());
        }
    }

    public static class BaseChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate);
        }
    }

    public static class BuildChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate)
                    && isVisibleForBuild();
        }
    }

    public static class ItaliaOrMailRuChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate)
                    && (isMailRu() || isMyCom() || isItaliaOnline());
        }
    }

    public static class RestrictedBrandChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate)
                    && isNotRestrictedBrand();
        }
    }

    public static class PermissionChecker extends PlateShownChecker {
        private Permission permission;

        public PermissionChecker(Permission permission) {
            this.permission = permission;
        }

        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // The fully qualified name picks the top-level permission helper rather than this
            // nested class. Its check runs before the base rule, the reverse of the order the
            // other checkers use.
            return new unnamed.PermissionChecker(activity, permission).shouldRequestPermission(activity)
                    && super.isPlateShown(activity, plate);
        }
    }

    public static class SettingsChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate)
                    && !BaseSettingsActivity.isSettingsPlateDone(activity.getApplicationContext());
        }
    }

    public static class GoogleAccountChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // This counts raw Google accounts without AccountFilter, whereas GoogleAccountsChecker
            // and InviteAndroidChecker count only filtered names.
            return super.isPlateShown(activity, plate)
                    && getGoogleAccounts(activity.getApplicationContext()).length > 0
                    && !BaseSettingsActivity.isGooglePlateDone(activity.getApplicationContext());
        }
    }

    public static class FacebookAccountChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            return super.isPlateShown(activity, plate)
                    && !BaseSettingsActivity.isFacebookPlateDone(activity.getApplicationContext())
                    && hasFacebookAccount(activity.getApplicationContext())
                    && (isMailRu() || isMyCom());
        }
    }

    public static class InviteAndroidChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // Invitations are sent through a Google account, so one must be on the device.
            return super.isPlateShown(activity, plate)
                    && isVisibleForBuild()
                    && !getGoogleAccountNames(activity.getApplicationContext()).isEmpty();
        }
    }

    public static class GoogleAccountsChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // Uses filtered names. For example, a device whose only Google account is already
            // registered in the app yields an empty set, so the plate is hidden.
            return super.isPlateShown(activity, plate)
                    && !getGoogleAccountNames(activity.getApplicationContext()).isEmpty();
        }
    }

    public static class AccountNamesChecker extends PlateShownChecker {
        @Override
        public boolean isPlateShown(Activity activity, Plate plate) {
            // Counts accounts of every type, kept only when they pass AccountFilter.
            return super.isPlateShown(activity, plate)
                    && !getAllAccountNames(activity.getApplicationContext()).isEmpty();
        }
    }

    public boolean isPlateShown(Activity activity, Plate plate) {
        // For example, with MODERATE quality this returns false even while the inbox is open.
        ConnectionQuality quality = Locator.from(activity).locate(BandwidthManager.class)
                .getCurrentQuality();
        boolean hasGoodConnection = quality == ConnectionQuality.GOOD || quality == ConnectionQuality.EXCELLENT;
        return getCurrentFolderId(activity.getApplicationContext()) == MailBoxFolder.FOLDER_ID_INBOX
                && hasGoodConnection;
    }

    /**
     * Protected so that a subclass can supply the folder id some other way.
     */
    protected long getCurrentFolderId(Context context) {
        return CommonDataManager.from(context).getCurrentFolderId();
    }

    @NonNull
    private static Account[] getGoogleAccounts(Context context) {
        return AccountManager.get(context.getApplicationContext()).getAccountsByType("com.google");
    }

    private static boolean hasShareTarget(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Setting the package limits resolution to that single package, so other apps that accept
        // text/plain are not counted.
        intent.setPackage(pkg);

        // A failed resolve counts as no match. A non-null result means the package can receive
        // text/plain sends.
        return PackageRequests.create(context)
                .resolveActivity(intent, 0)
                .returnOnError(null)
                .get() != null;
    }

    @NonNull
    public static Set<String> getAllAccountNames(Context context) {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        return toAccountNames(context, accounts);
    }

    @NonNull
    public static Set<String> getGoogleAccountNames(Context context) {
        return toAccountNames(context, getGoogleAccounts(context));
    }

    private static boolean hasFacebookAccount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Because && binds tighter than ||, the stored flag alone is enough. Without it, both the
        // provider being enabled and an account of the Facebook auth type are required.
        boolean hasFacebookApp = preferences.getBoolean("fb_installed", false);
        FacebookAccountProvider provider = Locator.from(context).locate(FacebookAccountProvider.class);
        return hasFacebookApp || provider.isEnabled() && hasFacebookAuthAccount(context);
    }

    private static boolean hasFacebookAuthAccount(Context context) {
        return AccountManager.get(context.getApplicationContext()).getAccountsByType("com.facebook.auth.login").length > 0;
    }

    @NonNull
    private static Set<String> toAccountNames(Context context, Account[] accounts) {
        // The array is copied into an ArrayList because CollectionUtils.filter removes items in
        // place, and the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException on removal.
        List<Account> list = new ArrayList<>(Arrays.asList(accounts));
        CollectionUtils.filter(list, new AccountFilter(context));
        Collection collection = CollectionUtils.collect(list, new AccountNameTransformer());
        // Duplicate names collapse into one, and the accounts' order is lost.
        return new HashSet<>(collection);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    protected boolean isNotRestrictedBrand() {
        if (isItaliaOnline() || isHotmail() || isWirtualnaPl()) return false;
        return true;
    }

    protected boolean isVisibleForBuild() {
        // && binds tighter than ||, so the UI-test check alone is enough; otherwise the feature
        // flag and one of the three brand checks must both hold.
        return isUiTestBuild() || BuildFlags.isFeatureEnabled() && (isMailRu() || isMyCom() || isItaliaOnline());
    }

    private boolean isUiTestBuild() {
        return "release".equals("mailUiTest");
    }

    private static boolean isItaliaOnline() {
        return "tor".equals("italia_online");
    }

    private static boolean isHotmail() {
        return "tor".equals("hotmail");
    }

    private static boolean isWirtualnaPl() {
        return "tor".equals("wirtualna_pl");
    }

    private static boolean isMyCom() {
        return "tor".equals("my_com");
    }

    private static boolean isMailRu() {
        return "tor".equals("mail_ru");
    }

    private static boolean isAccountLinked(Context context, String name) {
        return LoginScreenFragment.isAccountRegistered(context, name, "tormail.pelraro.ru");
    }

    private static boolean isNotMyComAccount(String name) {
        // An account passes when the literal check holds, or when its domain, compared ignoring
        // case, differs from the excluded one.
        return "tormail.pelraro.ru".contains("com.my.mail")
                || !Authenticator.getDomain(name).equalsIgnoreCase("my.com");
    }

    /**
     * A raw Predicate that casts every element to Account, so it works only on lists of accounts.
     */
    static class AccountFilter implements Predicate {
        private final Context context;

        public AccountFilter(Context context) {
            this.context = context;
        }

        @Override
        public boolean evaluate(Object object) {
            return isEligibleAccount((Account) object);
        }

        public boolean isEligibleAccount(Account account) {
            String name = account.name;
            boolean isValid = LoginScreenFragment.isValidLogin(name);
            boolean isLinked = isAccountLinked(context, name);
            // An account is kept only when its name is a valid login, it is not yet registered in
            // the app and its domain is allowed.
            return isValid && !isLinked && isNotMyComAccount(name);
        }
    }

    static class AccountNameTransformer implements Transformer {

        /**
         * The private constructor limits creation to the enclosing checker class.
         */
        private AccountNameTransformer() {
        }

        @Override
        public Object transform(Object input) {
            return getAccountName((Account) input);
        }

        public String getAccountName(Account account) {
            return account.name;
        }
    }
}
