/*
 * Unit checks of the notification helpers, with no server involved: the quiet-hours range test,
 * per-account notification ids, the check on whether a batch of pushes is all single-message
 * threads, building a push from a polled MailMessage, the Parcel round trip of NewMailPush, and
 * the sound enum against the settings arrays. The only Android pieces needed come from the
 * Robolectric application.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailMessage;

import tormail.mail.ru.R;

/**
 * The rules new-mail notifications rest on: quiet hours, one notification per account, what a
 * push made from a polled message holds, and the notification sounds the settings offer.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * Builds a local-time instant on one fixed day. Every call shares that day, so instants differ
     * only by hour and minute.
     */
    private static long at(int hour, int minute) {
        Calendar calendar = new GregorianCalendar(2017, Calendar.MARCH, 5, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void quietHoursOverMidnight() {
        // 22:00 comes after 07:00, so this range wraps midnight. All three instants lie on the
        // same day, so 06:00 comes before both bounds and must still count as inside, while noon
        // does not.
        long from = at(22, 0);
        long to = at(7, 0);
        assertTrue(ShowNotificationTask.isCurrentTimeInRange(from, to, at(23, 30)));
        assertTrue(ShowNotificationTask.isCurrentTimeInRange(from, to, at(6, 0)));
        assertFalse(ShowNotificationTask.isCurrentTimeInRange(from, to, at(12, 0)));
    }

    @Test
    public void quietHoursWithinADay() {
        // A plain range: 14:00 is inside, and 16:00 and 12:00 fall on either side of it.
        long from = at(13, 0);
        long to = at(15, 0);
        assertTrue(ShowNotificationTask.isCurrentTimeInRange(from, to, at(14, 0)));
        assertFalse(ShowNotificationTask.isCurrentTimeInRange(from, to, at(16, 0)));
        assertFalse(ShowNotificationTask.isCurrentTimeInRange(from, to, at(12, 0)));
    }

    @Test
    public void eachAccountHasItsOwnNotification() {
        // Ids must be stable for one account, differ between accounts, and differ from that
        // account's error notification id, so that they never replace each other.
        int first = NotificationUpdater.getNotificationId("first@example.com");
        int second = NotificationUpdater.getNotificationId("second@example.com");
        assertNotEquals(first, second);
        assertEquals(first, NotificationUpdater.getNotificationId("first@example.com"));
        assertNotEquals(first, ShowNotificationTask.getErrorNotificationId("first@example.com"));
    }

    @Test
    public void threadsOfSeveralMessagesAreTold() {
        // A null folder is accepted in each FolderAndPush here; only the pushes matter to the
        // check.
        NotificationUpdater updater = new NotificationUpdater(RuntimeEnvironment.getApplication());
        NewMailPush single = new NewMailPush("a@example.com", "1", 0, "t1", "Ann", "Hi", "", 1L, false, false, false);
        // Differs from the first push in its last constructor flag, among other fields; a list
        // containing it is no longer all single.
        NewMailPush inThread = new NewMailPush("a@example.com", "2", 0, "t2", "Bob", "Re", "", 2L, false, false, true);
        assertTrue(updater.isAllSingleMessageInThreads(Collections.singletonList(new Entity.FolderAndPush(null, single))));
        assertFalse(updater.isAllSingleMessageInThreads(Arrays.asList(
                new Entity.FolderAndPush(null, single), new Entity.FolderAndPush(null, inThread))));
    }

    @Test
    public void pushFromAPolledMessage() {
        MailMessage message = new MailMessage();
        message.setId("100");
        message.setSubject("Subject");
        message.setFrom("sender@example.com");
        message.setMailThreadId("thread");
        message.setDate(new Date(5000L));
        message.setHasAttaches(true);
        // The folder id passed in, 0, is the one the push reports, while the rest comes from the
        // message; for example, the date's 5000 ms becomes the timestamp.
        NewMailPush push = LocalPushPollingStrategy.createPush("me@example.com", 0L, message);
        assertEquals("me@example.com", push.getProfileId());
        assertEquals("100", push.getMessageId());
        assertEquals(0L, push.getFolderId());
        assertEquals("thread", push.getThreadId());
        assertEquals("Subject", push.getSubject());
        assertEquals(5000L, push.getTimestamp());
        assertTrue(push.hasAttachments());
    }

    @Test
    public void pushSurvivesAParcel() {
        NewMailPush push = new NewMailPush("a@example.com", "7", 3, "t", "Ann", "Hi", "Snippet", 9L, true, true, false);
        Parcel parcel = Parcel.obtain();
        push.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        NewMailPush read = NewMailPush.CREATOR.createFromParcel(parcel);
        // Recycled only after the push has been read out of it.
        parcel.recycle();
        assertEquals("a@example.com", read.getProfileId());
        assertEquals("7", read.getMessageId());
        assertEquals(3L, read.getFolderId());
        assertEquals("Snippet", read.getSnippet());
        assertEquals(9L, read.getTimestamp());
        assertTrue(read.hasAttachments());
        assertTrue(read.isImportant());
    }

    @Test
    public void soundsOfferedAreSoundsOfTheCode() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationSound sound = new NotificationSound();
        // With nothing stored, both the default and the current sound are the first enum constant.
        assertEquals(NotificationSound.Sound.NEW_MESSAGE_BELLS, sound.getDefaultSound(context));
        assertEquals(NotificationSound.Sound.NEW_MESSAGE_BELLS, sound.getSound(context));
        assertEquals(R.raw.new_message_bells, NotificationSound.Sound.values()[0].getRawId());
        // valueOf throws for an unknown name, so this loop fails if any value in the settings
        // array is not an enum constant name.
        for (String value : context.getResources().getStringArray(R.array.entryvalues_sounds_path)) {
            assertNotNull(NotificationSound.Sound.valueOf(value));
        }
        // The path and name arrays are paired by index, so they must have the same length.
        assertEquals(context.getResources().getStringArray(R.array.entryvalues_sounds_path).length,
                context.getResources().getStringArray(R.array.entryvalues_sounds_name).length);
        assertNotNull(sound.getSoundUri(context, NotificationSound.Sound.NEW_MESSAGE_BELLS));
        // EMPTY has no sound Uri, while a real sound has one.
        assertNull(sound.getSoundUri(context, NotificationSound.Sound.EMPTY));
        assertFalse(sound.verifySoundFile(context));
    }
}
