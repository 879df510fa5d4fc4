/*
 * Robolectric test of the caller check in the profile sharing service. bindAs makes the package
 * manager report a chosen package name for a fixed uid, sets that uid as the binder caller and
 * binds a newly created service through the AIDL stub. One profile is stored first, so an empty
 * list can only mean the caller was refused. The check is made once for an unknown package and
 * once for an installed package whose signature is not admitted.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import ru.pelraro.mailapp.service.profilesharing.ProfileSharingService;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;

import unnamed.ProfileSharingInterface;

/**
 * A sibling app binds the profile sharing service; a caller the certificate check does not
 * admit (a package it does not know, or a known one signed with another certificate) gets no
 * profiles, though the app holds one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /**
     * Any uid works here; only its mapping to a package name in bindAs matters.
     */
    private static final int CALLER_UID = 10123;

    private ProfileSharingInterface bindAs(Application app, String callerPackage) {
        // The uid-to-name mapping is what the service sees as the caller's package, so it has to
        // be set before the calls made through the returned interface.
        shadowOf(app.getPackageManager()).setNameForUid(CALLER_UID, callerPackage);
        ShadowBinder.setCallingUid(CALLER_UID);
        // A new service is created on every call, so each bind starts from the stored data alone.
        IBinder binder = Robolectric.buildService(ProfileSharingService.class).create().get().onBind(new Intent());
        return ProfileSharingInterface.Stub.asInterface(binder);
    }

    @Test
    public void profilesAreRefusedToCallersTheCertificateCheckDoesNotAdmit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One stored profile, so a refused caller's empty list is a refusal and not a missing
        // profile.
        new InsertUserProfileDataCommand(app,
                new UserProfileData("Ann", "Lee", "user@example.test", "", "", "ru")).execute();

        assertTrue(bindAs(app, "example.test.stranger").getUserProfiles().isEmpty());

        PackageInfo friendly = new PackageInfo();
        friendly.packageName = "example.test.friendly";
        // An arbitrary signature: the package manager now knows this package, but its certificate
        // does not match.
        friendly.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(friendly);
        assertEquals(0, bindAs(app, "example.test.friendly").getUserProfiles().size());
    }
}
