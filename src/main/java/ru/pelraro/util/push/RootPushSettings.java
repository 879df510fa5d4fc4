/*
 * Builds the JSON body that registers one account's push settings. The root holds the status,
 * login, fixed platform and application values, the push token, the cookie and a nested settings
 * object. The constructor collects everything up front: the device id, filter-based capabilities,
 * client device details, the advertising id and a string resource. After that, toJson only
 * serializes stored fields, except the cookie, which setCookie can change at any time before
 * serializing. Each nested class extends PushSettings and builds its own JSONObject, which its
 * parent embeds. On a JSONException the stack trace is printed and the partly filled object is
 * still returned.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

import tormail.mail.ru.R;

import unnamed.DeviceInfoProvider;
import unnamed.HashUtils;
import unnamed.NetworkUtils;

public final class RootPushSettings extends PushSettings {
    public static final int STATUS_ON = 0;
    public static final int STATUS_OFF = -1;
    static final String JSON_KEY_STATUS = "status";
    static final String JSON_KEY_MPOP = "mpop";
    static final String JSON_KEY_ACCOUNT = "account";
    static final String JSON_KEY_SETTINGS = "settings";
    static final String JSON_KEY_PLATFORM = "platform";
    static final String JSON_KEY_APPLICATION = "application";
    static final String JSON_KEY_TOKEN = "token";
    private static final String JSON_VALUE_PLATFORM = "android";
    private static final String JSON_VALUE_APPLICATION = "mail";
    private final String mLogin;
    private final String mToken;
    private final Settings mSettings;
    private final int mStatus;
    /**
     * The only mutable field, and it stays null until setCookie is called.
     */
    private String mCookie;

    public RootPushSettings(Context context, boolean canMail, String login, String token, FilterAccessor filterAccessor) {
        // This is the only place the status is set, so every instance serializes status 0
        // (STATUS_ON).
        mStatus = STATUS_ON;
        mToken = token;
        mLogin = login;
        // The device id is resolved before Settings is built, because Settings takes it as a
        // constructor argument.
        String deviceId = getDeviceId(context);
        mSettings = new Settings(context, canMail, deviceId, filterAccessor, login);
    }

    public String getDeviceId(Context context) {
        return new DeviceInfoProvider().getDeviceId(context);
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    private String getCookieStr() {
        return mCookie;
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public JSONObject toJson() {
        JSONObject rootObj = new JSONObject();
        try {
            rootObj.put(JSON_KEY_STATUS, mStatus);
            // JSONObject.put with a null value removes the key, so a null login or token leaves
            // its key out of the output.
            rootObj.put(JSON_KEY_ACCOUNT, mLogin);
            rootObj.put(JSON_KEY_PLATFORM, JSON_VALUE_PLATFORM);
            rootObj.put(JSON_KEY_APPLICATION, JSON_VALUE_APPLICATION);
            rootObj.put(JSON_KEY_TOKEN, mToken);
            rootObj.put(JSON_KEY_SETTINGS, mSettings.toJson());
            // If setCookie was never called, getCookieStr returns null and the "mpop" key is
            // absent rather than null.
            rootObj.put(JSON_KEY_MPOP, getCookieStr());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootObj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RootPushSettings)) return false;

        RootPushSettings that = (RootPushSettings) o;

        // Compares the complete rebuilt JSON text, including the token, cookie and all nested
        // settings. Every call re-serializes both objects.
        return this.toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        // Hashes only the settings JSON: result = 31 * 0 + h = h. Objects that equals accepts
        // produce the same full text, and so the same settings text and hash. Objects that differ
        // only in login, token or cookie share a hash.
        int result = 0;
        result = 31 * result + mSettings.toString().hashCode();
        return result;
    }

    /**
     * Holds the per-device part of the registration: capabilities, client info, badge mode, device
     * id, advertising id and a key taken from string resources. All of it is fixed at
     * construction.
     */
    static final class Settings extends PushSettings {
        static final String JSON_KEY_CAPABILITIES = "capabilities";
        static final String JSON_KEY_CLIENT = "client";
        static final String JSON_KEY_BADGE = "badge";
        static final String JSON_KEY_DEVICE_ID = "device_id";
        static final String JSON_KEY_IDFA = "idfa";
        static final String JSON_KEY_GCM_KEY = "gcm_key";
        private final Capabilities mCapabilities;
        private final ClientInfo mClient;
        private final BadgeSettings mBadge;
        private final String mDeviceId;
        private final String mAdvertisingId;
        private final String mGcmKey;

        public Settings(Context context, boolean canMail, String deviceId, FilterAccessor filterAccessor, String login) {
            mCapabilities = new Capabilities(canMail, filterAccessor, login);
            mClient = new ClientInfo(context);
            mBadge = new BadgeSettings();
            mDeviceId = deviceId;
            // The advertising id is read once here, so later changes on the device are not
            // reflected until a new instance is built.
            mAdvertisingId = NetworkUtils.getAdvertisingId(context);
            mGcmKey = context.getResources().getString(R.string.gcm_key);
        }

        @Override
        public JSONObject toJson() {
            JSONObject settingsObj = new JSONObject();
            try {
                settingsObj.put(JSON_KEY_CAPABILITIES, mCapabilities.toJson());
                settingsObj.put(JSON_KEY_CLIENT, mClient.toJson());
                settingsObj.put(JSON_KEY_BADGE, mBadge.toJson());
                // The device id goes through plain put, so a null id drops "device_id", while the
                // two keys below use putIfExist.
                settingsObj.put(JSON_KEY_DEVICE_ID, mDeviceId);
                putIfExist(settingsObj, JSON_KEY_IDFA, mAdvertisingId);
                putIfExist(settingsObj, JSON_KEY_GCM_KEY, mGcmKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return settingsObj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    static final class Capabilities extends PushSettings {
        static final String JSON_KEY_CAN_MAIL = "can_mail";
        private final CanMail mCanMail;

        public Capabilities(boolean canMail, FilterAccessor filterAccessor, String login) {
            // A null mCanMail marks mail pushes as disabled, and toJson turns that into a plain 0.
            mCanMail = canMail ? new CanMail(filterAccessor, login) : null;
        }

        @Override
        public JSONObject toJson() {
            JSONObject capabilitiesObj = new JSONObject();
            try {
                // The "can_mail" value has two shapes: the number 0 when mail is off, or the
                // filter object from CanMail when it is on.
                capabilitiesObj.put(JSON_KEY_CAN_MAIL, mCanMail == null ? 0 : mCanMail.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return capabilitiesObj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    static final class CanMail extends PushSettings {
        static final String JSON_KEY_FILTER = "Filter";
        static final String JSON_KEY_FOLDER = "Folder";
        static final String JSON_KEY_SOCIAL_NETWORK = "SocialNetwork";
        static final String JSON_KEY_SOCIAL_SERVICE = "SocialService";
        static final String JSON_KEY_FILTER_LIST = "filterList";
        static final String JSON_KEY_EXCLUDE_LIST = "excludeList";
        private final Filter mFolder;
        private final Filter mSocialNet;
        private final Filter mSocialService;

        public CanMail(FilterAccessor filterAccessor, String login) {
            // Folder filters are selected with a predicate built from the login and false. Social
            // and service filters below use one built from true. Each survivor is then mapped to
            // its item id.
            Collection folderList = filterAccessor.get(PushFilter.Type.FOLDER);
            Collection filteredList = CollectionUtils.select(folderList, new FilterAccessor.PushFilterByParams(login, false));

            Collection folderIds = CollectionUtils.collect(filteredList, FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);
            Collection socialIds = CollectionUtils.collect(CollectionUtils.select(filterAccessor.get(PushFilter.Type.SOCIAL), new FilterAccessor.PushFilterByParams(true)), FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);
            Collection serviceIds = CollectionUtils.collect(CollectionUtils.select(filterAccessor.get(PushFilter.Type.SERVICE), new FilterAccessor.PushFilterByParams(true)), FilterAccessor.CONVERTER_FILTERS_TO_ITEM_ID);

            // Each group's on/off state becomes the "enabled" flag of the matching Filter,
            // separate from the id lists.
            boolean isFoldersAllowed = filterAccessor.getGroupFilter(PushFilter.Type.FOLDER).getState();
            boolean isSocialsAllowed = filterAccessor.getGroupFilter(PushFilter.Type.SOCIAL).getState();
            boolean isServicesAllowed = filterAccessor.getGroupFilter(PushFilter.Type.SERVICE).getState();

            // Folder ids are sent under "filterList", while social network and service ids are
            // sent under "excludeList".
            mFolder = new Filter(JSON_KEY_FILTER_LIST, folderIds.toArray(), isFoldersAllowed);
            mSocialNet = new Filter(JSON_KEY_EXCLUDE_LIST, socialIds.toArray(), isSocialsAllowed);
            mSocialService = new Filter(JSON_KEY_EXCLUDE_LIST, serviceIds.toArray(), isServicesAllowed);
        }

        @Override
        public JSONObject toJson() {
            JSONObject filterObj = new JSONObject();
            JSONObject canMailObj = new JSONObject();
            try {
                canMailObj.put(JSON_KEY_FOLDER, mFolder.toJson());
                canMailObj.put(JSON_KEY_SOCIAL_NETWORK, mSocialNet.toJson());
                canMailObj.put(JSON_KEY_SOCIAL_SERVICE, mSocialService.toJson());
                // Produces
                // {"Filter":{"Folder":{...},"SocialNetwork":{...},"SocialService":{...}}}. On a
                // JSONException, keys already put stay and later ones are missing.
                filterObj.put(JSON_KEY_FILTER, canMailObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return filterObj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Describes the client and device. All values are read from the Context, system services and
     * build constants in the constructor, except the SIM operator hash, which is computed on each
     * toJson.
     */
    static final class ClientInfo extends PushSettings {
        static final String JSON_KEY_VERSION = "version";
        static final String JSON_KEY_NAME = "name";
        static final String JSON_KEY_PLATFORM = "platform";
        static final String JSON_KEY_INFO = "info";
        static final String JSON_KEY_TYPE = "type";
        static final String JSON_KEY_LANG = "lang";
        static final String JSON_KEY_EXTRA = "extra";
        static final String JSON_KEY_PLAY_SERVICES_ID = "playservices";
        static final String JSON_KEY_CONNECT_ID = "connectid";
        static final String JSON_VALUE_TYPE = "Smartphone";
        static final String JSON_VALUE_PHONE_TYPE_DEFAULT = "NONE";
        static final String JSON_VALUE_PHONE_TYPE_GSM = "GSM";
        static final String JSON_VALUE_PHONE_TYPE_CDMA = "CDMA";
        static final String JSON_VALUE_PHONE_TYPE_SIP = "SIP";
        /**
         * Yields, for example, "Android 9" on a device whose Build.VERSION.RELEASE is "9".
         */
        private final String mPlatform = "Android " + Build.VERSION.RELEASE;
        private final String mVersion;
        private final String mName;
        private final String mInfo;
        private final String mType;
        private final String mLanguage;
        private final String mDistributor;
        private final String mPlayServicesVersion;
        private final String mScreen;
        private final String mDevice;
        private final String mCamera;
        private final String mPhoneModule;
        private final String mSimOperator;

        public ClientInfo(Context context) {
            mVersion = context.getResources().getString(R.string.app_version);
            mName = context.getPackageName();
            mType = JSON_VALUE_TYPE;

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Screen size in density-independent units, computed with floats. A 1080x1920 px
            // display at density 3.0 gives 1080/3.0 = 360.0 and 1920/3.0 = 640.0, so the string is
            // "360.0x640.0".
            mScreen = displayMetrics.widthPixels / displayMetrics.density + "x" + displayMetrics.heightPixels / displayMetrics.density;

            mDevice = FeedbackFragment.getDeviceName();
            // For example, "2 cameras" on a device with front and back cameras.
            mCamera = getCamerasCount() + " cameras";
            mPhoneModule = getPhoneType(context);

            Locale locale = Locale.getDefault();
            // Language and country joined by an underscore, such as "en_US". A locale without a
            // country gives "en_".
            mLanguage = locale.getLanguage() + "_" + locale.getCountry();
            mDistributor = "tor";
            // The device name, camera count, screen size and phone type joined by semicolons, e.g.
            // "<device>;2 cameras;360.0x640.0;GSM".
            mInfo = mDevice + ";" + mCamera + ";" + mScreen + ";" + mPhoneModule;
            // This is the library constant compiled into the app, not the Play services version
            // installed on the device.
            mPlayServicesVersion = String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            mSimOperator = retrieveSimOperator(context);
        }

        /**
         * Only IllegalStateException is caught, and it yields null. Any other failure propagates
         * out of the ClientInfo constructor.
         */
        private String retrieveSimOperator(Context context) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSimOperator();
            } catch (IllegalStateException e) {
                return null;
            }
        }

        private static int getCamerasCount() {
            return Camera.getNumberOfCameras();
        }

        private static String getPhoneType(Context context) {
            // Any phone type other than SIP, CDMA or GSM, including no radio, maps to "NONE".
            switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_SIP:
                    return JSON_VALUE_PHONE_TYPE_SIP;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    return JSON_VALUE_PHONE_TYPE_CDMA;
                case TelephonyManager.PHONE_TYPE_GSM:
                    return JSON_VALUE_PHONE_TYPE_GSM;
                default:
                    return JSON_VALUE_PHONE_TYPE_DEFAULT;
            }
        }

        private String getPlayServicesVersion() {
            return mPlayServicesVersion;
        }

        private String getSimOperator() {
            // The raw operator string stays in the field. Only the result of HashUtils.md5OrNull
            // is ever serialized.
            return HashUtils.md5OrNull(mSimOperator);
        }

        @Override
        public JSONObject toJson() {
            JSONObject clientObj = new JSONObject();
            try {
                clientObj.put(JSON_KEY_INFO, mInfo);
                clientObj.put(JSON_KEY_PLATFORM, mPlatform);
                clientObj.put(JSON_KEY_VERSION, mVersion);
                clientObj.put(JSON_KEY_NAME, mName);
                clientObj.put(JSON_KEY_TYPE, mType);
                clientObj.put(JSON_KEY_LANG, mLanguage);
                // The "extra" key carries the fixed distributor value set in the constructor.
                clientObj.put(JSON_KEY_EXTRA, mDistributor);
                putIfExist(clientObj, JSON_KEY_PLAY_SERVICES_ID, getPlayServicesVersion());
                putIfExist(clientObj, JSON_KEY_CONNECT_ID, getSimOperator());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return clientObj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Stateless: every call yields {"status":true,"mode":"unread"}.
     */
    static final class BadgeSettings extends PushSettings {
        static final String JSON_KEY_STATUS = "status";
        static final String JSON_KEY_MODE = "mode";
        private static final String JSON_VALUE_MODE = "unread";

        @Override
        public JSONObject toJson() {
            JSONObject badgeObj = new JSONObject();
            try {
                badgeObj.put(JSON_KEY_STATUS, true);
                badgeObj.put(JSON_KEY_MODE, JSON_VALUE_MODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return badgeObj;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * A generic id list plus flag. The caller-supplied array name decides whether the ids land
     * under "filterList" or "excludeList".
     */
    static final class Filter extends PushSettings {
        static final String JSON_KEY_ENABLED = "enabled";
        private final String mArrayName;
        private final Object[] mOptions;
        private final boolean mEnabled;

        public Filter(String arrayName, Object[] options, boolean enabled) {
            mArrayName = arrayName;
            mOptions = options;
            mEnabled = enabled;
        }

        @Override
        public JSONObject toJson() {
            JSONObject filterObj = new JSONObject();
            try {
                filterObj.put(mArrayName, getJsonIds());
                filterObj.put(JSON_KEY_ENABLED, mEnabled);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return filterObj;
        }

        private JSONArray getJsonIds() throws JSONException {
            // The ids are turned into text and parsed back. Ids 1, 2, 3 become "[1, 2, 3]", which
            // parses into a JSONArray of those numbers. Null options give an empty array.
            return mOptions == null ? new JSONArray() : new JSONArray(Arrays.toString(mOptions));
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

    }
}
