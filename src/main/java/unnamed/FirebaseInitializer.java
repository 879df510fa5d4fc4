/*
 * Runs as one application set-up step and initializes Firebase with the application as its
 * context.
 */
package unnamed;

import com.google.firebase.FirebaseApp;

import ru.pelraro.MailApplication;

public class FirebaseInitializer implements MailApplication.SetUpStep {
    @Override
    public void setUp(MailApplication mailApplication) {
        FirebaseApp.initializeApp(mailApplication);
    }
}
