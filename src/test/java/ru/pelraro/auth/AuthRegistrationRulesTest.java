/*
 * Checks the rules behind sign-in and registration as plain calls, with no server: the domain
 * taken from a login, the sign-in type chosen for it, the login screen intent the authenticator
 * returns for a new account, and the token or re-login answer for a stored one. It also checks how
 * AccountCallbackHandler turns an AccountManagerFuture's outcome into success, failure or network
 * callbacks. Fed fixed futures, it shows that mapping without AccountManager. Last come the
 * registration validators' refusals and how ValueChecker passes a validator's message to its
 * listener. Each test builds its own objects, so no state carries from one to the next.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.MailApplication;
import ru.pelraro.registration.ui.ValueChecker;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.GenderValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.PasswordValidator;
import ru.pelraro.registration.validator.PhoneCodeValidator;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;

import unnamed.AccountCallbackHandler;

/**
 * The rules sign-in and registration rest on: how a login's domain picks its sign-in type, what
 * the authenticator hands the system for a new account, how an AccountManager result is read,
 * and the registration validators' refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthRegistrationRulesTest {

    /**
     * Every validator and the AccountManager here take the Robolectric application as their
     * Context.
     */
    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void domainOfLogin() {
        // getDomain lowercases the part after '@' and gives "" when there is no '@'. extractDomain
        // instead gives null when nothing follows the '@'.
        assertEquals("example.test", Authenticator.getDomain("User@Example.TEST"));
        assertEquals("", Authenticator.getDomain("no-at-sign"));
        assertNull(Authenticator.extractDomain("trailing@"));
        assertEquals("pelraro.ru", Authenticator.extractDomain("a@pelraro.ru"));
    }

    @Test
    public void typeByDomain() {
        // Known domains map to their own OAuth or SMS type; an unknown domain and the empty domain
        // both fall back to DEFAULT.
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.Type.getTypeByDomain("pelraro.ru"));
        assertEquals(Authenticator.Type.OUTLOOK_OAUTH, Authenticator.Type.getTypeByDomain("hotmail.com"));
        assertEquals(Authenticator.Type.YAHOO_OAUTH, Authenticator.Type.getTypeByDomain("yahoo.com"));
        assertEquals(Authenticator.Type.YANDEX_OAUTH, Authenticator.Type.getTypeByDomain("yandex.ru"));
        assertEquals(Authenticator.Type.SMS, Authenticator.Type.getTypeByDomain("my.com"));
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.Type.getTypeByDomain("example.test"));
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.Type.getTypeByDomain(""));
    }

    @Test
    public void accountTypeFromOptionsWinsOverDomain() {
        Bundle options = new Bundle();
        // The "mailru_accountType" option names the type by its enum name. Here it sends a
        // DEFAULT-domain login to SMS.
        options.putString("mailru_accountType", "SMS");
        assertEquals(Authenticator.Type.SMS, Authenticator.getAccountType("a@pelraro.ru", options));
        // With null options, only the domain decides.
        assertEquals(Authenticator.Type.OUTLOOK_OAUTH, Authenticator.getAccountType("a@outlook.com", null));
    }

    @Test
    public void emailPatternAndLoginCheck() {
        assertTrue(LoginScreenFragment.isValidLogin("user@example.test"));
        assertFalse(LoginScreenFragment.isValidLogin("user@"));
        assertFalse(LoginScreenFragment.isValidLogin(""));
        // A doubled '@' fails the pattern, so isValidLogin can rest on it for the part before the
        // domain.
        assertFalse(Authenticator.Validation.EMAIL_PATTERN.matcher("two@@example.test").matches());
    }

    @Test
    public void addAccountSendsTheLoginScreenWithTheOptions() throws Exception {
        // The authenticator needs a created service as its context, so the intent's package can be
        // read from it.
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        Authenticator authenticator = new Authenticator(service);
        Bundle options = new Bundle();
        options.putString("add_account_login", "user@example.test");
        options.putString("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
        // The response is null and there are no required features, so the returned Bundle carries
        // the intent and does not deliver it.
        Bundle result = authenticator.addAccount(null, "tormail.pelraro.ru", "ru.pelraro", null, options);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        assertEquals("ru.pelraro.auth.LOGIN", intent.getAction());
        assertEquals(service.getPackageName(), intent.getPackage());
        // Both options are copied into the intent's extras under the same keys.
        assertEquals("user@example.test", intent.getStringExtra("add_account_login"));
        assertEquals("LOGIN_TO_OTHER_DOMAIN", intent.getStringExtra("EMAIL_SERVICE_TYPE"));
    }

    @Test
    @Config(application = MailApplication.class)
    public void authTokenOnlyForAnAccountWithCredentials() throws Exception {
        Authenticator authenticator = new Authenticator(Robolectric.buildService(AuthenticationService.class).create().get());
        AccountManager manager = AccountManager.get(context());
        Account valid = new Account("user@example.test", "tormail.pelraro.ru");
        // The password stored with the account is what getAuthToken returns as the token.
        manager.addAccountExplicitly(valid, "secret", null);
        Bundle token = authenticator.getAuthToken(null, valid, "ru.pelraro", null);
        assertEquals("secret", token.getString(AccountManager.KEY_AUTHTOKEN));
        assertNull(token.getParcelable(AccountManager.KEY_INTENT));

        Account noPassword = new Account("other@example.test", "tormail.pelraro.ru");
        // An account with no password gets no token. It gets a login intent pre-filled with its
        // name, which skips the choice of mail service.
        manager.addAccountExplicitly(noPassword, null, null);
        Bundle relogin = authenticator.getAuthToken(null, noPassword, "ru.pelraro", null);
        assertNull(relogin.getString(AccountManager.KEY_AUTHTOKEN));
        Intent intent = relogin.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("other@example.test", intent.getStringExtra("add_account_login"));
        assertTrue(intent.getBooleanExtra("skip_service_chooser", false));
    }

    @Test
    public void callbackHandlerReadsTheOutcome() {
        final List<String> events = new ArrayList<>();
        Bundle ok = new Bundle();
        ok.putString(AccountManager.KEY_ACCOUNT_NAME, "user@example.test");
        // Each handler reports from its constructor, so building it is enough. The order of the
        // four lines sets the order of the recorded events.
        new RecordingHandler(new FixedFuture(ok, null), events);
        new RecordingHandler(new FixedFuture(null, new OperationCanceledException()), events);
        new RecordingHandler(new FixedFuture(null, new IOException()), events);
        // A Bundle with no account name counts as a failure, like a cancelled operation.
        new RecordingHandler(new FixedFuture(new Bundle(), null), events);
        // Expected events: a name gives "ok" with that name, a cancel gives "fail", an IOException
        // gives "network", and an empty result gives "fail".
        assertEquals("[ok user@example.test, fail, network, fail]", events.toString());
    }

    @Test
    public void passwordRefusals() {
        PasswordValidator validator = new PasswordValidator(context());
        // The login is set first, so a password equal to it can be refused.
        validator.setLogin("userlogin");
        assertRefused(validator, "", tormail.mail.ru.R.string.password_empty);
        // Each refusal is checked by its string resource id, so the order of the validator's
        // checks decides which one fires for an input that breaks several rules.
        assertRefused(validator, "abc", tormail.mail.ru.R.string.password_too_short);
        assertRefused(validator, "userlogin", tormail.mail.ru.R.string.password_equals_login);
        assertRefused(validator, "12345678", tormail.mail.ru.R.string.password_only_digits);
        // Date-like, one-character, repeated-triplet and keyboard-run passwords all come back as
        // too simple.
        assertRefused(validator, "12.05.1990", tormail.mail.ru.R.string.password_too_simple);
        assertRefused(validator, "aaaaaa", tormail.mail.ru.R.string.password_too_simple);
        assertRefused(validator, "abcabc", tormail.mail.ru.R.string.password_too_simple);
        assertRefused(validator, "qwerty123", tormail.mail.ru.R.string.password_too_simple);
        // The rest of these is not made of their first three characters alone.
        assertFalse(validator.getValidationResult("aaaaab").isError());
        assertFalse(validator.getValidationResult("abcdcc").isError());
        // Only the refusal is checked here, not which message it carries.
        assertTrue(validator.getValidationResult("pass word1").isError());
    }

    @Test
    public void emailAndNameRefusals() {
        EmailValidator email = new EmailValidator(context());
        assertRefused(email, "", tormail.mail.ru.R.string.email_empty);
        // An underscore is refused as the first or the last character, while an inner dot is
        // allowed.
        assertRefused(email, "_user", tormail.mail.ru.R.string.email_invalid_first_char);
        assertRefused(email, "user_", tormail.mail.ru.R.string.email_invalid_last_char);
        assertFalse(email.getValidationResult("new.user").isError());
        NameValidator name = new NameValidator(context());
        // A name of spaces only counts as empty, so the name is trimmed before the empty check.
        assertRefused(name, "   ", tormail.mail.ru.R.string.name_empty);
        assertTrue(name.getValidationResult("a<b").isError());
    }

    @Test
    public void codeAndPhoneRefusals() {
        Context c = context();
        assertRefused(new CaptchaValidator(c), "", tormail.mail.ru.R.string.captcha_empty);
        // The invalid characters of "a b!c !?" are listed once each, in order of first appearance.
        // The space is named by its label, and the last item is joined with the "and" string. So
        // the message is: the message, the space label, then ", ! " plus the "and" string plus "
        // ?".
        assertEquals(c.getString(tormail.mail.ru.R.string.captcha_invalid_chars) + " " + c.getString(tormail.mail.ru.R.string.space_label)
                        + ", ! " + c.getString(tormail.mail.ru.R.string.and) + " ?",
                new CaptchaValidator(c).getValidationResult("a b!c !?").getErrorMessage(c));
        // In "+1 555-0100x" only 'x' is outside the allowed set; plus, space, digits and dash
        // pass, as the next line shows.
        assertEquals(c.getString(tormail.mail.ru.R.string.phone_number_invalid_chars) + " x",
                new PhoneNumberValidator(c).getValidationResult("+1 555-0100x").getErrorMessage(c));
        assertFalse(new PhoneNumberValidator(c).getValidationResult("+1 555-0100").isError());
        assertRefused(new PhoneCodeValidator(c), "12a4", tormail.mail.ru.R.string.phone_code_invalid);
        assertRefused(new SurnameValidator(c), "", tormail.mail.ru.R.string.surname_empty);
        // A gender id of 0 means nothing is chosen and is refused; the female radio id passes.
        assertTrue(new GenderValidator().getValidationResult(0).isError());
        assertFalse(new GenderValidator().getValidationResult(tormail.mail.ru.R.id.gender_female).isError());
    }

    @Test
    public void valueCheckerReportsTheValidatorsMessage() {
        final List<String> errors = new ArrayList<>();
        ValueChecker<String> checker = new ValueChecker<>(new EmailValidator(context()), new ValueChecker.CheckResultListener() {
            @Override
            public void onValueValidationError(String error) {
                errors.add(error);
            }
        });
        // The empty value fails and fires the listener once; the valid one passes and fires
        // nothing, hence one recorded error.
        assertFalse(checker.isValid(context(), ""));
        assertTrue(checker.isValid(context(), "new.user"));
        assertEquals(1, errors.size());
        assertEquals(context().getString(tormail.mail.ru.R.string.email_empty), errors.get(0));
    }

    /**
     * The value is the assertion message, so a failure names the input. The result must be a
     * ResStrResult for its resource id to be compared.
     */
    private static void assertRefused(UserDataValidator<String> validator, String value, int message) {
        UserDataValidator.Result result = validator.getValidationResult(value);
        assertTrue(value, result.isError());
        assertTrue(value, result instanceof UserDataValidator.ResStrResult);
        assertEquals(value, message, ((UserDataValidator.ResStrResult) result).getStringResId());
    }

    /**
     * The three callbacks write to the list in CURRENT and not to mEvents: they already run inside
     * the superclass constructor, before mEvents is assigned.
     */
    private static class RecordingHandler extends AccountCallbackHandler {
        private final List<String> mEvents;

        RecordingHandler(AccountManagerFuture<Bundle> future, List<String> events) {
            super(rememberEvents(future, events));
            mEvents = events;
        }

        /**
         * Being static and evaluated as super's argument, this runs before
         * AccountCallbackHandler's constructor, so CURRENT already holds the list when the
         * callbacks fire.
         */
        private static AccountManagerFuture<Bundle> rememberEvents(AccountManagerFuture<Bundle> future, List<String> events) {
            CURRENT.set(events);
            return future;
        }

        @Override
        public void onSuccess(String login) {
            CURRENT.get().add("ok " + login);
        }

        @Override
        public void onAuthFail() {
            CURRENT.get().add("fail");
        }

        @Override
        public void onNetworkException() {
            CURRENT.get().add("network");
        }
    }

    // The handler reports from its constructor, before the subclass's fields are set.
    private static final ThreadLocal<List<String>> CURRENT = new ThreadLocal<>();

    /**
     * Stands for an AccountManagerFuture that has already finished with either a Bundle or an
     * exception.
     */
    private static class FixedFuture implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;
        private final Exception mError;

        FixedFuture(Bundle result, Exception error) {
            mResult = result;
            mError = error;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Only the two exception types the handler tells apart are rethrown. Any other stored
            // exception falls through to returning mResult.
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            } else if (mError instanceof IOException) {
                throw (IOException) mError;
            }
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            // The result is fixed, so the timeout does not matter.
            return getResult();
        }
    }
}
