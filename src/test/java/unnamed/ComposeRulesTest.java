/*
 * Follows a message from an outside request to the send queue. Share and mailto intents go through
 * the chain dispatcher into NewMailParameters, validators turn a Recipients set into a result
 * carrying a string resource, and the outbox's stored parameters feed both the notification
 * snapshot and the send queue. The queue helpers near the end write rows through the content
 * provider's DAO and change their state with the same commands the app uses, so the queue test
 * reads the state the app would see; only that test runs under the app's own application class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.mailbox.newmail.EmailAddressesValidator;
import ru.pelraro.fragments.mailbox.newmail.RecipientsValidator;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectFirstSendMessagePersistParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.MailToMyselfParameters;
import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

/**
 * The rules writing mail rests on: what share and mailto intents fill in, recipient validation,
 * the outbox notification's snapshot and slot tracking, and the helpers of quoting and browsing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComposeRulesTest {

    /**
     * Robolectric's application: a plain Application unless a test's Config names another class.
     */
    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void mailtoLinkFillsRecipientsSubjectAndBody() {
        // %20 decodes to a space, and cc is read into its own field next to the address before the
        // query.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:a@example.com?subject=Hi%20there&cc=c@example.com&body=Text"));
        NewMailParameters params = ShareHandlerFactory.createChainDispatcher(context()).process(intent);
        assertArrayEquals(new String[]{"a@example.com"}, params.getTo());
        assertArrayEquals(new String[]{"c@example.com"}, params.getCc());
        assertEquals("Hi there", params.getSubject());
        assertEquals("Text", params.getBody());
        assertNull(params.getParsingException());
    }

    @Test
    public void mailtoLinkKeepsEncodedAmpersandAndEqualsSign() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:a@example.com?subject=Tom%20%26%20Jerry&body=1%2B1%3D2"));
        NewMailParameters params = ShareHandlerFactory.createChainDispatcher(context()).process(intent);
        assertEquals("Tom & Jerry", params.getSubject());
        assertEquals("1+1=2", params.getBody());
    }

    @Test
    public void sharedTextKeepsSubjectBodyAndAddresses() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL fills the To field; with no stream extra, the attachment list is empty
        // rather than null.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"b@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Body");
        NewMailParameters params = ShareHandlerFactory.createChainDispatcher(context()).process(intent);
        assertArrayEquals(new String[]{"b@example.com"}, params.getTo());
        assertEquals("Subject", params.getSubject());
        assertEquals("Body", params.getBody());
        assertTrue(params.getAttachments().isEmpty());
    }

    @Test
    public void parametersSurviveParcelling() {
        NewMailParameters params = new NewMailParameters.Builder()
                .setTo(new String[]{"a@example.com"}).setSubject("S").setBody("B").build();
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        NewMailParameters copy = NewMailParameters.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertArrayEquals(params.getTo(), copy.getTo());
        assertEquals("S", copy.getSubject());
        assertEquals("B", copy.getBody());
    }

    @Test
    public void mailToMyselfIsAddressedToTheLogin() {
        NewMailParameters.Builder builder = new NewMailParameters.Builder().setSubject("Note");
        // The login given here becomes the only recipient; a body never set on the builder comes
        // back as an empty string.
        NewMailParameters params = new MailToMyselfParameters(builder, context(), "me@example.com");
        assertArrayEquals(new String[]{"me@example.com"}, params.getTo());
        assertEquals("Note", params.getSubject());
        assertEquals("", params.getBody());
    }

    @Test
    public void noRecipientIsRefused() {
        List<ParsedAddress> none = Collections.emptyList();
        // All three fields empty is refused with the no-recipients message.
        UserDataValidator.Result result = new RecipientsValidator().getValidationResult(new Recipients(none, none, none));
        assertTrue(result.isError());
        assertEquals(R.string.no_recipients, ((UserDataValidator.ResStrResult) result).getStringResId());
    }

    @Test
    public void malformedAddressIsRefusedByField() {
        // Each ParsedAddress here has only an email; the first is well formed and the second is
        // not.
        List<ParsedAddress> good = Arrays.asList(new ParsedAddress(null, "a@example.com", null));
        List<ParsedAddress> bad = Arrays.asList(new ParsedAddress(null, "not-an-address", null));
        List<ParsedAddress> none = Collections.emptyList();
        EmailAddressesValidator validator = new EmailAddressesValidator();

        assertFalse(validator.getValidationResult(new Recipients(good, none, none)).isError());
        // A bad To gives the To message, a bad Cc with a good To gives the Cc message, and bad
        // addresses in two fields give the single many-fields message.
        assertEquals(R.string.new_mail_field_to_error_single, ((UserDataValidator.ResStrResult)
                validator.getValidationResult(new Recipients(bad, none, none))).getStringResId());
        assertEquals(R.string.new_mail_field_cc_error_single, ((UserDataValidator.ResStrResult)
                validator.getValidationResult(new Recipients(good, bad, none))).getStringResId());
        assertEquals(R.string.new_mail_field_many_error_multiple, ((UserDataValidator.ResStrResult)
                validator.getValidationResult(new Recipients(bad, bad, none))).getStringResId());
    }

    @Test
    public void notificationSnapshotAndSharedSlot() {
        // createInstance gives the params a generated id, which the snapshot takes as its unique
        // message id.
        SendMessagePersistParamsImpl persist = SendMessagePersistParamsImpl.createInstance();
        persist.setLogin("me@example.com");
        persist.setTo("a@example.com");
        persist.setSubject("S");
        persist.setSendMessageType(SendMessageType.NEW_MAIL);
        persist.setSendMessageReason(SendMessageReason.DRAFT);
        SendMessageParams2 snapshot = SendMessageParams2.from(persist);
        assertEquals(persist.getGeneratedParamId(), snapshot.getUniqMessageId());
        assertEquals("me@example.com", snapshot.getLogin());
        assertEquals(SendMessageReason.DRAFT, snapshot.getSendMessageReason());

        SendMessageTracker tracker = new SendMessageTracker();
        // A new tracker holds no params, so it matches nothing.
        assertFalse(tracker.matches(snapshot.getUniqMessageId(), "me@example.com"));
        tracker.setParams(snapshot);
        tracker.setNotificationType(NotificationType.SENDING);
        assertTrue(tracker.matches(snapshot.getUniqMessageId(), "me@example.com"));
        // matches needs both the id and the login; the same id under another login does not match.
        assertFalse(tracker.matches(snapshot.getUniqMessageId(), "other@example.com"));
        // reset clears both the notification type and the params, so the earlier match is gone.
        tracker.reset();
        assertNull(tracker.getNotificationType());
        assertFalse(tracker.matches(snapshot.getUniqMessageId(), "me@example.com"));
    }

    @Test
    public void quoteHelpersReplaceOnlyWhereTheyShould() {
        // replaceSuffixInText swaps the old signature only when the text ends with it; otherwise
        // the text comes back unchanged.
        assertEquals("Hi\n--\nBob", ForwardMessageFragmentBase.replaceSuffixInText("Hi\n--\nAnn", "--\nAnn", "--\nBob"));
        assertEquals("Hi", ForwardMessageFragmentBase.replaceSuffixInText("Hi", "--\nAnn", "--\nBob"));
        // replaceFirstAfterNewline only replaces a match that follows a newline; in "a old" the
        // word sits on the first line and stays.
        assertEquals("a x\nnew rest", ForwardMessageFragmentBase.replaceFirstAfterNewline("a x\nold rest", "old", "new"));
        assertEquals("a old", ForwardMessageFragmentBase.replaceFirstAfterNewline("a old", "old", "new"));
    }

    @Test
    public void fileSizesAreShortened() {
        // Below 1024 the count stays in bytes; 1536 / 1024 gives 1.5 KB and 2097152 bytes gives
        // 2.0 MB, each with one decimal.
        assertEquals("512 B", PathUtils.formatFileSize(512));
        assertEquals("1.5 KB", PathUtils.formatFileSize(1536));
        assertEquals("2.0 MB", PathUtils.formatFileSize(2L * 1024 * 1024));
    }

    @Test
    public void recentEmojiComeFirst() {
        Context context = context();
        RefreshableEmojiAdapter.remember(context, new Emoji("a"));
        RefreshableEmojiAdapter.remember(context, new Emoji("b"));
        // Remembering a again moves it to the front without adding a second copy, so the recent
        // list is a, b.
        RefreshableEmojiAdapter.remember(context, new Emoji("a"));
        List<Emoji> recent = RefreshableEmojiAdapter.load(context);
        assertEquals(Arrays.asList(new Emoji("a"), new Emoji("b")), recent);
    }

    @Test
    public void addressListKeepsQuotedNamesAndSplitsOnlyAfterAnAddress() {
        // The comma inside the quoted name does not split; a separator splits only after an
        // address, so the unquoted "Smith, Bob" stays one name for bob.
        ParsedAddress[] parsed = AddressListParser.parseToken(
                "\"Doe, John\" <john@example.com>, ann@example.com; Smith, Bob <bob@example.com>");
        assertEquals(3, parsed.length);
        assertEquals("Doe, John", parsed[0].getName());
        assertEquals("john@example.com", parsed[0].getEmail());
        assertEquals("ann@example.com", parsed[1].getEmail());
        assertEquals("Smith, Bob", parsed[2].getName());
        assertEquals("bob@example.com", parsed[2].getEmail());
        // A null token yields an empty array, not null.
        assertEquals(0, AddressListParser.parseToken(null).length);
    }

    /**
     * Stores a pending new mail for the test login through the DAO and returns it so its id can be
     * used for later state changes.
     */
    private SendMessagePersistParamsImpl queued(String subject) throws Exception {
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin("me@example.com");
        params.setTo("a@example.com");
        params.setSubject(subject);
        params.setSendMessageType(SendMessageType.NEW_MAIL);
        params.setSendMessageReason(SendMessageReason.NEW_MAIL);
        params.setState(SendMessageState.PENDING);
        MailContentProvider.getDao(context(), SendMessagePersistParamsImpl.class).create(params);
        return params;
    }

    /**
     * Changes a stored message's state by id, using the same command the app uses.
     */
    private void setState(SendMessagePersistParamsImpl params, SendMessageState state) {
        new ChangeMessagePersistParamsStateCmd(context(),
                new ChangeMessagePersistParamsStateCmd.StateChangeParams(params.getId(), state)).execute();
    }

    /**
     * Runs the select command and gives the subject of the message the queue would send next, or
     * null when no message qualifies.
     */
    private String nextInQueue() {
        SelectFirstSendMessagePersistParamsCmd select = new SelectFirstSendMessagePersistParamsCmd(context());
        select.execute();
        SendMessagePersistParamsImpl next = select.getResult().getItem();
        return next == null ? null : next.getSubject();
    }

    @Test
    @Config(application = ru.pelraro.MailApplication.class)
    public void sendQueueSkipsEditedAndFailedMessagesUntilRetried() throws Exception {
        // Registers the login as a device account before any message is queued for it.
        AccountManager.get(context()).addAccountExplicitly(new Account("me@example.com", "tormail.pelraro.ru"), "pw", null);
        SendMessagePersistParamsImpl first = queued("first");
        SendMessagePersistParamsImpl second = queued("second");
        // Both messages are pending and first was stored first, so it leads; ERROR takes first
        // out, EDIT then takes second out and leaves nothing, and setting first back to PENDING
        // returns it to the head.
        assertEquals("first", nextInQueue());
        setState(first, SendMessageState.ERROR);
        assertEquals("second", nextInQueue());
        setState(second, SendMessageState.EDIT);
        assertNull(nextInQueue());
        setState(first, SendMessageState.PENDING);
        assertEquals("first", nextInQueue());
    }
}
