/*
 * Starts a GreenMail server with SMTP on 3025 and IMAP on 3143, both on 127.0.0.1. A failed start
 * is retried every two seconds with a new instance until it succeeds or the retries run out.
 */
package ru.pelraro;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** GreenMail on the IMAP and SMTP ports that assets/providers.json gives example.test. */
public final class ProviderGreenMail {

    private ProviderGreenMail() {
    }

    /** Starts it, waiting up to three minutes for another run on this machine to free the fixed ports. */
    public static GreenMail start() throws InterruptedException {
        // Attempts run from 0 to 90, and each failed attempt but the last sleeps 2000 ms: 90
        // sleeps of two seconds make the three minutes, after which the last IllegalStateException
        // is rethrown.
        for (int attempt = 0; ; attempt++) {
            GreenMail greenMail = new GreenMail(new ServerSetup[]{
                    new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                    new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
            try {
                greenMail.start();
                return greenMail;
            } catch (IllegalStateException busy) {
                // Stops the instance whose start failed, so whatever it did bind is let go before
                // the next attempt builds a fresh one.
                greenMail.stop();
                if (attempt == 90) {
                    throw busy;
                }
                Thread.sleep(2000);
            }
        }
    }
}
