/*
 * Exposes the app's stored user profiles to other apps through a bound service whose binder stub
 * answers getUserProfiles. onCreate loads the certificate checker from "friendly_apps.json", and
 * onBind hands every client the same stub. Each call resolves the caller's package from its binder
 * uid, checks it, runs the profile database command, fills in each profile's avatar URL and logs
 * exactly one "Profile_Share_Event" describing the outcome. The caught certificate failures and
 * the failed, null or empty command results all return an empty list instead of throwing.
 */
package ru.pelraro.mailapp.service.profilesharing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.database.GetUserProfileDataCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.CertificateChecker;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AnalyticsLoggerProvider;
import unnamed.CommandStatusUtils;
import unnamed.DetachedContext;
import unnamed.ProfileSharingInterface;

@LogConfig(logLevel = Level.D, logTag = "ProfileSharingService")
public class ProfileSharingService extends Service {
    /**
     * Created in onCreate, which Android runs before any client can bind, so the stub can read it
     * on every call.
     */
    private CertificateChecker certificateChecker;

    /**
     * One stub instance serves every bound client; it reaches the service's context and report
     * methods through the enclosing instance.
     */
    private final ProfileSharingInterface.Stub binder = new ProfileSharingInterface.Stub() {

        @Override
        public List<UserProfileData> getUserProfiles() throws RemoteException {
            List<UserProfileData> result = null;
            // The calling uid is only meaningful while this incoming transaction is being handled,
            // so the package is resolved first and passed to every report call.
            String packageName = getApplicationContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            try {
                // Throws InvalidCertificate or UnknownPackage, both caught below; because it runs
                // before the database command, a rejected caller never triggers the query.
                certificateChecker.checkPackage(packageName);

                AsyncDbHandler.CommonResponse<UserProfileData, String> response
                        = new GetUserProfileDataCommand(getApplicationContext()).execute();
                if (response != null) {
                    if (CommandStatusUtils.statusOK(response)) {
                        if (response.getList() != null) {
                            result = response.getList();
                            // An empty but successful list is returned as is, logged as
                            // "No_Profiles" rather than as an error.
                            if (result.size() > 0) {
                                for (UserProfileData userProfileData : result) {
                                    // The display name passed in is first and last name joined by
                                    // joinNonEmpty, with the fixed size argument 180.
                                    final String avatarUrl = AvatarUrlCreator.createAvatarUrl(getApplicationContext(), userProfileData.getEmail(),
                                            joinNonEmpty(userProfileData.getFirstName(), userProfileData.getLastName()), 180);
                                    // Mutates the profile objects inside the list that is
                                    // returned, so callers receive the URL on each entry.
                                    userProfileData.setAvatarUrl(avatarUrl);
                                }
                                reportSuccess(packageName, result);
                            } else {
                                reportNoProfiles(packageName);
                            }
                        } else {
                            reportInternalError(packageName, "List of profiles is null");
                            result = new ArrayList<>();
                        }
                    } else {
                        reportInternalError(packageName, "Database command is failed");
                        result = new ArrayList<>();
                    }
                } else {
                    reportInternalError(packageName, "Database command result is null");
                    result = new ArrayList<>();
                }
            } catch (CertificateChecker.InvalidCertificate e) {
                reportInvalidCertificate(packageName);
                result = new ArrayList<>();
            } catch (CertificateChecker.UnknownPackage e) {
                reportUnknownPackage(packageName);
                result = new ArrayList<>();
            }

            return result;
        }

        // Skips null or empty parts before joining with a space: ("Ann", "Lee") gives "Ann Lee",
        // ("Ann", null) gives "Ann", and two empty parts give "".
        private String joinNonEmpty(String first, String second) {
            List<String> result = new ArrayList<>();
            if (!TextUtils.isEmpty(first)) {
                result.add(first);
            }
            if (!TextUtils.isEmpty(second)) {
                result.add(second);
            }
            return TextUtils.join(" ", result);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        certificateChecker = new CertificateChecker(getApplicationContext(), "friendly_apps.json");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Success event carries result "OK", the caller package and the profile count; LinkedHashMap
     * keeps the parameters in insertion order.
     */
    @Analytics
    private void reportSuccess(String packageName, List<UserProfileData> result) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("result", String.valueOf("OK"));
        params.put("package", String.valueOf(packageName));
        params.put("profiles", String.valueOf(result.size()));

        // Logging is skipped when this instance is a DetachedContext; the cast to Object lets the
        // instanceof compile even if the two types are unrelated classes.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Profile_Share_Event", params);
        }
    }

    @Analytics
    private void reportNoProfiles(String packageName) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("result", String.valueOf("No_Profiles"));
        params.put("package", String.valueOf(packageName));

        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Profile_Share_Event", params);
        }
    }

    @Analytics
    private void reportUnknownPackage(String packageName) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("result", String.valueOf("Error_Unknown_Package"));
        params.put("package", String.valueOf(packageName));

        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Profile_Share_Event", params);
        }
    }

    @Analytics
    private void reportInvalidCertificate(String packageName) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("result", String.valueOf("Error_Invalid_Certificate"));
        params.put("package", String.valueOf(packageName));

        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Profile_Share_Event", params);
        }
    }

    /**
     * The only report that adds a third parameter, "error_msg", naming which of the three internal
     * checks failed.
     */
    @Analytics
    private void reportInternalError(String packageName, String errorMessage) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("result", String.valueOf("Error_Internal"));
        params.put("package", String.valueOf(packageName));
        params.put("error_msg", String.valueOf(errorMessage));

        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("Profile_Share_Event", params);
        }
    }

}
