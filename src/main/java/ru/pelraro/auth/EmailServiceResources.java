/*
 * Describes each mail service the login screens can offer, as one enum constant per service. Each
 * constant holds a service key, whether to show a logo and which one, the address suffix that
 * identifies the service, the string-array resources for the domain suggestion panel, and the text
 * shown for a bad login. The overloaded constructors fill in defaults and all funnel into the
 * eight-argument one. Two static lookups map a service key or an account address back to a
 * constant, and three name-based checks group related constants so callers can route whole
 * families of services the same way.
 */
package ru.pelraro.auth;

import android.support.annotation.ArrayRes;
import android.text.TextUtils;

import unnamed.LoginServiceResources;
import unnamed.R;

public class EmailServiceResources {

    /**
     * Declaration order matters to both lookups, which return the first match. Several constants
     * share a service key or a suffix, and then the one declared earlier always wins.
     */
    public enum MailServiceResources implements LoginServiceResources {
        GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", true, R.drawable.logo_google, "@google.com"),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", true, R.drawable.logo_outlook, "@outlook.com"),
        HOTMAIL("LOGIN_TO_OUTLOOK_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.com"),
        LIVE("LOGIN_TO_LIVE_DOMAIN", true, R.drawable.logo_live, "@live.com"),
        AOL("LOGIN_TO_AOL_DOMAIN", true, R.drawable.logo_aol, "@aol.com"),
        YAHOO("LOGIN_TO_YAHOO_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com"),
        MYCOM("LOGIN_TO_MYCOM_DOMAIN", true, R.drawable.logo_mycom, "@my.com"),
        /**
         * Uses its own stable and mutable domain arrays instead of the default pair.
         * MAILRU_DEFAULT and MAILRU_SIMPLE_LOGIN below have the same suffix, so fromAccount
         * returns MAILRU for such addresses.
         */
        MAILRU("LOGIN_TO_MAILRU_DOMAIN", true, R.drawable.logo_mailru, "@pelraro.ru", R.array.stable_domains, R.array.mutable_domains, true),
        /**
         * Its key is not a LOGIN_TO_ key. fromString also returns it as a fallback when no key
         * matches and the account type is the MAIL_RU type.
         */
        MAILRU_DEFAULT("pelraro.ru", true, R.drawable.logo_mailru, "@pelraro.ru", R.array.stable_domains, R.array.mutable_domains, true),
        /**
         * The empty suffix keeps fromAccount from ever matching this constant. It is reached only
         * through the MY_COM account-type fallback in fromString.
         */
        MYCOM_DEFAULT("my.com", false, -1, ""),
        YEAH("LOGIN_TO_YEAH_DOMAIN", true, R.drawable.logo_yeah, "@yeah.net"),
        MYNET("LOGIN_TO_MYNET_DOMAIN", true, R.drawable.logo_mynet, "@mynet.com"),
        QIP("LOGIN_TO_QIP_DOMAIN", true, R.drawable.logo_qip, "@qip.ru"),
        RAMBLER("LOGIN_TO_RAMBLER_DOMAIN", true, R.drawable.logo_rambler, "@rambler.ru"),
        YANDEX("LOGIN_TO_YANDEX_DOMAIN", true, R.drawable.logo_yandex, "@yandex.ru"),
        SINA("LOGIN_TO_SINA_DOMAIN", true, R.drawable.logo_sina, "@sina.com"),
        COM163("LOGIN_TO_163COM_DOMAIN", true, R.drawable.logo_com163, "@163.com"),
        COM126("LOGIN_TO_126COM_DOMAIN", true, R.drawable.logo_com126, "@126.com"),
        QQ("LOGIN_TO_QQ_DOMAIN", true, R.drawable.logo_qq, "@qq.com"),
        VIRGILIO("LOGIN_TO_VIRGILIO_DOMAIN", true, R.drawable.logo_virgilio, "@virgilio.it"),
        LAPOSTE("LOGIN_TO_LAPOSTE_DOMAIN", true, R.drawable.logo_laposte, "@laposte.net"),
        LIVE_FR("LOGIN_TO_LIVE_FR_DOMAIN", true, R.drawable.logo_live, "@live.fr"),
        FREE("LOGIN_TO_FREE_DOMAIN", true, R.drawable.logo_free, "@free.fr"),
        HOTMAIL_FR("LOGIN_TO_HOTMAIL_FR_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.fr"),
        ORANGE("LOGIN_TO_ORANGE_DOMAIN", true, R.drawable.logo_orange, "@orange.com"),
        HOTMAIL_UK("LOGIN_TO_HOTMAIL_UK_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.co.uk"),
        YAHOO_UK("LOGIN_TO_YAHOO_UK_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.co.uk"),
        BTINTERNET("LOGIN_TO_BTINTERNET_DOMAIN", true, R.drawable.logo_btinternet, "@btinternet.com"),
        YAHOO_JP("LOGIN_TO_YAHOO_JP_DOMAIN", true, R.drawable.logo_yahoo_jp, "@yahoo.co.jp"),
        HOTMAIL_JP("LOGIN_TO_HOTMAIL_JP_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.co.jp"),
        DOCOMO("LOGIN_TO_DOCOMO_DOMAIN", true, R.drawable.logo_docomo, "@docomo.ne.jp"),
        LIVE_JP("LOGIN_TO_LIVE_JP_DOMAIN", true, R.drawable.logo_live, "@live.jp"),
        IG("LOGIN_TO_IG_DOMAIN", true, R.drawable.logo_ig, "@ig.com.br"),
        YAHOO_BR("LOGIN_TO_YAHOO_BR_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com.br"),
        BOL("LOGIN_TO_BOL_DOMAIN", true, R.drawable.logo_bol, "@bol.com.br"),
        HOTMAIL_CA("LOGIN_TO_HOTMAIL_CA_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.ca"),
        YAHOO_CA("LOGIN_TO_YAHOO_CA_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.ca"),
        LIVE_CA("LOGIN_TO_LIVE_CA_DOMAIN", true, R.drawable.logo_live, "@live.ca"),
        SHAW("LOGIN_TO_SHAW_DOMAIN", true, R.drawable.logo_shaw, "@shaw.ca"),
        ROGERS("LOGIN_TO_ROGERS_DOMAIN", true, R.drawable.logo_rogers, "@rogers.com"),
        HOTMAIL_DE("LOGIN_TO_HOTMAIL_DE_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.de"),
        GMX("LOGIN_TO_DMX_DOMAIN", true, R.drawable.logo_gmx, "@gmx.de"),
        TONLINE("LOGIN_TO_TONLINE_DOMAIN", true, R.drawable.logo_tonline, "@t-online.de"),
        WEBDE("LOGIN_TO_WEB_DOMAIN", true, R.drawable.logo_webde, "@web.de"),
        ARCOR("LOGIN_TO_ARCOR_DOMAIN", true, R.drawable.logo_arcor, "@arcor.de"),
        FREENET("LOGIN_TO_FREENET_DOMAIN", true, R.drawable.logo_freenet, "@freenet.de"),
        HOTMAIL_ES("LOGIN_TO_HOTMAIL_ES_DOMAIN", true, R.drawable.logo_hotmail, "@hotmail.es"),
        OUTLOOK_ES("LOGIN_TO_OUTLOOK_ES_DOMAIN", true, R.drawable.logo_outlook, "@outlook.es"),
        OUTLOOK_SA("LOGIN_TO_OUTLOOK_SA_DOMAIN", true, R.drawable.logo_outlook, "@outlook.sa"),
        YAHOO_MX("LOGIN_TO_YAHOO_MX_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com.mx"),
        LIVE_MX("LOGIN_TO_LIVE_MX_DOMAIN", true, R.drawable.logo_live, "@live.com.mx"),
        WINDOWSLIVE("LOGIN_TO_LIVE_DOMAIN", true, R.drawable.logo_live, "@windowslive.com"),
        YANDEX_COM("LOGIN_TO_YANDEX_DOMAIN", true, R.drawable.logo_yandex, "@yandex.com"),
        YAHOO_ID("LOGIN_TO_YAHOO_ID_DOMAIN", true, R.drawable.logo_yahoo, "@yahoo.com.id"),
        UKRNET("LOGIN_TO_UKR_DOMAIN", true, R.drawable.logo_ukrnet, "@ukr.net"),
        I_UA("LOGIN_TO_UA_DOMAIN", true, R.drawable.logo_i_ua, "@i.ua"),
        TUTBY("LOGIN_TO_TUT_DOMAIN", true, R.drawable.logo_tutby, "@tut.by"),

        /**
         * Uses the alice-free stable domain list with the default mutable list, and its own
         * invalid-login text, which the four hidden-logo constants below share.
         */
        LIBERO("LOGIN_TO_LIBERO_DOMAIN", true, R.drawable.logo_libero, "@libero.it", R.array.stable_domains, R.array.default_domains, true, R.string.invalid_login_libero),
        /**
         * The six-argument constructor hides the logo, with -1 as the placeholder id, and turns
         * the domain panel off. It still applies the default domain arrays.
         */
        IOL("LOGIN_TO_IOL_DOMAIN", false, -1, "@iol.it", false, R.string.invalid_login_libero),
        INWIND("LOGIN_TO_INWIND_DOMAIN", false, -1, "@inwind.it", false, R.string.invalid_login_libero),
        BLU("LOGIN_TO_BLU_DOMAIN", false, -1, "@blu.it", false, R.string.invalid_login_libero),
        GIALLO("LOGIN_TO_GIALLO_DOMAIN", false, -1, "@giallo.it", false, R.string.invalid_login_libero),

        /**
         * The empty suffix means fromAccount never returns EXCHANGE. It can only be chosen by
         * service key.
         */
        EXCHANGE("LOGIN_TO_EXCHANGE_DOMAIN", true, R.drawable.logo_exchange, ""),
        /**
         * fromAccount's result when no suffix matches. The empty suffix keeps it out of the suffix
         * scan itself.
         */
        OTHER("LOGIN_TO_OTHER_DOMAIN", false, -1, ""),
        WPPL("LOGIN_TO_WP_PL_DOMAIN", true, R.drawable.logo_wppl, "@wp.pl"),
        ALICE("LOGIN_TO_ALICEIT_DOMAIN", true, R.drawable.logo_alice, "@tim.it", R.array.alice_stable_domains, R.array.default_domains, true),
        /**
         * Same suffix and arrays as MAILRU but no logo. Being declared last, it is never returned
         * by fromAccount.
         */
        MAILRU_SIMPLE_LOGIN("SIMPLE_LOGIN_TO_MAILRU", false, -1, "@pelraro.ru",
                R.array.stable_domains, R.array.mutable_domains, true);

        private final int logoResId;
        private final boolean showLogo;
        private final boolean showDomains;
        /**
         * Array resource id for the stable part of the domain suggestion panel. Constants that
         * pass no array get R.array.default_domains.
         */
        @ArrayRes
        private final int mAdditionalStableDomains;
        @ArrayRes
        private final int mAdditionalMutableDomains;
        private final String defaultDomain;
        private final String service;
        /**
         * String resource id shown on a failed login. It is R.string.invalid_login unless a
         * constructor is given another id.
         */
        private final int loginErrorTextId;

        /**
         * Most constants use this one. It gives the default domain arrays for both lists, shows
         * the domain panel, and uses the generic invalid-login text.
         */
        MailServiceResources(String service, boolean showLogo, int logoResId, String defaultDomain) {
            this(service, showLogo, logoResId, defaultDomain, R.array.default_domains, R.array.default_domains, true, R.string.invalid_login);
        }

        /**
         * For constants that need a custom error text or a hidden domain panel but keep the
         * default domain arrays.
         */
        MailServiceResources(String service, boolean showLogo, int logoResId, String defaultDomain, boolean showDomains, int loginErrorTextId) {
            this(service, showLogo, logoResId, defaultDomain, R.array.default_domains, R.array.default_domains, showDomains, loginErrorTextId);
        }

        /**
         * For constants with their own domain arrays. It keeps the generic invalid-login text.
         */
        MailServiceResources(String service, boolean showLogo, int logoResId, String defaultDomain, @ArrayRes int mAdditionalStableDomains, @ArrayRes int mAdditionalMutableDomains, boolean showDomains) {
            this(service, showLogo, logoResId, defaultDomain, mAdditionalStableDomains, mAdditionalMutableDomains, showDomains, R.string.invalid_login);
        }

        /**
         * The only constructor that assigns fields. Every other overload delegates here.
         */
        MailServiceResources(String service, boolean showLogo, int logoResId, String defaultDomain, @ArrayRes int mAdditionalStableDomains, @ArrayRes int mAdditionalMutableDomains, boolean showDomains, int loginErrorTextId) {
            this.service = service;
            this.logoResId = logoResId;
            this.defaultDomain = defaultDomain;
            this.mAdditionalStableDomains = mAdditionalStableDomains;
            this.mAdditionalMutableDomains = mAdditionalMutableDomains;
            this.showDomains = showDomains;
            this.showLogo = showLogo;
            this.loginErrorTextId = loginErrorTextId;
        }

        public int getLogoResourceId() {
            return this.logoResId;
        }

        public String getDefaultDomain() {
            return this.defaultDomain;
        }

        public boolean showDomainsPanel() {
            return this.showDomains;
        }

        public boolean showLogo() {
            return showLogo;
        }

        @ArrayRes
        public int getAdditionalMutableDomains() {
            return mAdditionalMutableDomains;
        }

        @ArrayRes
        public int getAdditionalStableDomains() {
            return mAdditionalStableDomains;
        }

        public int getInvalidLoginTextId() {
            return loginErrorTextId;
        }

        public String getService() {
            return service;
        }

        /**
         * Linear scan comparing each constant's key with equals, so a null service never matches
         * and does not throw. With no match, the account type picks MYCOM_DEFAULT or
         * MAILRU_DEFAULT; any other type, null included, throws IllegalArgumentException.
         */
        public static MailServiceResources fromString(String service, String accountType) {
            MailServiceResources[] values = MailServiceResources.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].service.equals(service)) {
                    return values[i];
                }
            }
            if (Authenticator.ValidAccountTypes.MY_COM.getValue().equals(accountType)) {
                return MYCOM_DEFAULT;
            } else if (Authenticator.ValidAccountTypes.MAIL_RU.getValue().equals(accountType)) {
                return MAILRU_DEFAULT;
            }
            throw new IllegalArgumentException("unknow account type=" + accountType);
        }

        public static MailServiceResources fromAccount(String account) {
            MailServiceResources[] values = MailServiceResources.values();
            for (int i = 0; i < values.length; i++) {
                final String defaultDomain = values[i].defaultDomain;
                if (account.endsWith(defaultDomain) && !TextUtils.isEmpty(defaultDomain)) {
                    return values[i];
                }
            }
            return MailServiceResources.OTHER;
        }

        /**
         * Matches HOTMAIL*, OUTLOOK*, the LIVE_ regional constants, LIVE and WINDOWSLIVE. LIVE
         * needs an exact test because it has no underscore.
         */
        public boolean isOutlookDomain() {
            String name = name();
            return name.contains("HOTMAIL") || name.contains("OUTLOOK") || name.contains("LIVE_") || name.equals("LIVE") || name.equals("WINDOWSLIVE");
        }

        /**
         * Every constant whose name contains YAHOO except YAHOO_JP, which therefore is not routed
         * with the rest of the group.
         */
        public boolean isYahooDomain() {
            return name().contains("YAHOO") && this != YAHOO_JP;
        }

        /**
         * True for YANDEX and YANDEX_COM.
         */
        public boolean isYandexDomain() {
            return name().contains("YANDEX");
        }

    }
}
