/*
 * Applies the one sign-in variant: the start-screen hook calls startLogin on the given activity,
 * and the OAuth hook does nothing.
 */
package ru.pelraro.mailapp.experiment;

import ru.pelraro.mailapp.MailRuLoginActivity;

/**
 * Which variant of the sign-in screens this build shows. It has one: the form for the own mail
 * service opens over the list of services.
 */
public class LoginExperiment {

    public LoginExperiment() {
    }

    public void applyToStartScreen(MailRuLoginActivity activity) {
        activity.startLogin();
    }

    /**
     * The OAuth screens have no variant in this build.
     */
    public void applyToOAuthLogin(MailRuLoginActivity activity) {
    }
}
