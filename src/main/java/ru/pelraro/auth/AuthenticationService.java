package ru.pelraro.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
@LogConfig(logTag = "AuthenticationService", logLevel = Level.V)
public class AuthenticationService extends Service {
    /**
     * Logging is configured at verbose level for this tag.
     */
    private static final Log LOG = Log.getLog(AuthenticationService.class);

    private Authenticator authenticator;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        LOG.v("Authentication Service started.");
        // One authenticator per service instance; onBind hands out its binder, so it must exist
        // before any bind.
        authenticator = new Authenticator(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        LOG.v("Authentication Service stopped.");
    }

    /*
     * (non-Javadoc)
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        LOG.v("getBinder()...  returning the AccountAuthenticator binder for intent "
                + intent);
        // Every bind returns the same binder of the authenticator created in onCreate.
        return authenticator.getIBinder();
    }
}
