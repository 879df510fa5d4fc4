/*
 * The Java that the aidl tool makes from ProfileSharingInterface.aidl:
 *
 *     package unnamed;
 *     import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
 *     interface ProfileSharingInterface {
 *         List<UserProfileData> getUserProfiles();
 *     }
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;

/**
 * Lets sibling apps signed by a known certificate read the profiles of the accounts on the device.
 */
public interface ProfileSharingInterface extends IInterface {

    List<UserProfileData> getUserProfiles() throws RemoteException;

    /**
     * The service side of the interface.
     */
    abstract class Stub extends Binder implements ProfileSharingInterface {
        /**
         * Both sides must use the same descriptor: the proxy writes it as the interface token, and
         * the stub checks it before answering.
         */
        private static final String DESCRIPTOR = "unnamed.ProfileSharingInterface";

        /**
         * Transaction code of getUserProfiles; the stub and the proxy must agree on it.
         */
        static final int TRANSACTION_getUserProfiles = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy to it.
         */
        public static ProfileSharingInterface asInterface(IBinder obj) {
            // A null binder gives null.
            if (obj == null) {
                return null;
            }
            // Callers in the same process get the stub itself, so their calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ProfileSharingInterface) {
                return (ProfileSharingInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUserProfiles:
                    // Throws if the caller's interface token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    List<UserProfileData> result = getUserProfiles();
                    // The no-exception marker must come before the list, because the proxy reads
                    // it first with readException.
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ProfileSharingInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<UserProfileData> getUserProfiles() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first, to match enforceInterface on the stub side.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getUserProfiles, data, reply, 0);
                    // Rethrows an exception that the remote side reported.
                    reply.readException();
                    // Reads the list in the format writeTypedList wrote it.
                    return reply.createTypedArrayList(UserProfileData.CREATOR);
                } finally {
                    // Both parcels go back to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
