/*
 * Drives the application's image loader end to end with a fake downloader and real JPEG files,
 * checks the memory cache and thumbnail sampling on their own, and checks which pattern
 * DateFormatter picks for a list time. The loader tests share the application's single loader, its
 * images folder under the cache dir and its stored avatar rows, and they count downloads to tell a
 * fresh fetch from a memory or disk hit. The date test changes the default zone, the default
 * locale and the 12/24 setting, so setUp and tearDown save and restore the defaults and reset the
 * formatter after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.timezone.TimeZoneChangedReceiver;

/**
 * The rules the screens' pictures and dates rest on: the image loader's sampling, orientation and
 * caches, and the message times of the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageAndDateRulesTest {

    private TimeZone mZone;
    private Locale mLocale;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        mLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
        // Clearing and refreshing the formatter keeps a pattern built for one test's zone or
        // locale from carrying over into the next test.
        DateFormatter.clearCache();
        DateFormatter.refresh();
    }

    /** Hands out a JPEG in a new file each time, counting the downloads. */
    static class FileDownloader implements ImageDownloader {
        /**
         * Read once, so every download can write the same bytes to a new file.
         */
        final byte[] mJpeg;
        /**
         * Reported as the downloaded image's expiry; null means none.
         */
        final Date mExpiredDate;
        /**
         * Counts real fetches; a load served from memory or disk leaves the count unchanged.
         */
        int mDownloads;

        FileDownloader(File file, Date expiredDate) throws IOException {
            mJpeg = Files.readAllBytes(file.toPath());
            mExpiredDate = expiredDate;
        }

        @Override
        public DownloadResult downloadToStream(ImageParameters imageParameters, Context context, int width, int height) {
            mDownloads++;
            try {
                // Each call writes a new temp file and returns a stream over it together with the
                // file.
                File file = File.createTempFile("download", ".jpg", context.getCacheDir());
                Files.write(file.toPath(), mJpeg);
                return new DownloadResult(true, new FileInputStream(file), file);
            } catch (IOException e) {
                // An I/O failure here means the test setup failed, so it surfaces as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }

        @Override
        public Date getExpiredDate() {
            return mExpiredDate;
        }

        @Override
        public boolean isLocalAvatar() {
            return false;
        }

        @Override
        public long getMaxAge() {
            return 0;
        }

        @Override
        public String getEtag() {
            return null;
        }
    }

    private static File photo(Context context, int width, int height, int orientation) throws IOException {
        File file = File.createTempFile("photo", ".jpg", context.getCacheDir());
        // A blank RGB image of the given size is written as JPEG, and then the EXIF orientation
        // tag is added to the same file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void loaderSamplesTurnsAndCachesAPicture() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        MailImageLoader loader = app.getImageLoader();
        FileDownloader downloader = new FileDownloader(photo(app, 400, 200, ExifInterface.ORIENTATION_ROTATE_90), null);
        ImageParameters parameters = new ImageParameters("https://img.example.test/photo.jpg");

        // One call sizes the picture, turns it, keeps it in memory and writes it to disk.
        BitmapDrawable drawable = loader.loadDrawable(parameters, 100, 100, downloader, app);

        // 400x200 for 100x100 is sampled by 2, and the sideways photo stands upright
        assertEquals(200, drawable.getBitmap().getWidth());
        assertEquals(100, drawable.getBitmap().getHeight());
        // The intrinsic size swaps the bitmap's 200x100 to 100x200, the upright shape of a photo
        // turned by 90 degrees.
        assertEquals(100, drawable.getIntrinsicWidth());
        assertEquals(200, drawable.getIntrinsicHeight());
        // The same parameters again return the cached drawable without a download.
        assertSame(drawable, loader.loadDrawable(parameters, 100, 100, downloader, app));
        assertEquals(1, downloader.mDownloads);
        // The disk copy is named by the parameters' id inside the images folder of the cache dir.
        assertTrue(new File(new File(app.getCacheDir(), "images"), parameters.getId()).exists());

        // a new avatar reload period drops the pictures from memory; they come back from disk,
        // still upright
        dropFromMemory(loader);
        assertNull(loader.getCache().getFromMemory(parameters.getId()));
        BitmapDrawable again = loader.loadDrawable(parameters, 100, 100, downloader, app);
        assertEquals(1, downloader.mDownloads);
        // Still upright after the reload from disk: the intrinsic sides are the bitmap's sides
        // swapped.
        assertEquals(again.getBitmap().getWidth(), again.getIntrinsicHeight());
        assertEquals(again.getBitmap().getHeight(), again.getIntrinsicWidth());
    }

    @Test
    public void anAvatarIsServedFromDiskUntilItsStoredExpiryAndThenFetchedAgain() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        MailImageLoader loader = app.getImageLoader();
        FileDownloader downloader = new FileDownloader(photo(app, 64, 64, ExifInterface.ORIENTATION_NORMAL),
                new Date(System.currentTimeMillis() + 3600000));
        String url = "https://avatar.example.test/ann";
        ImageParameters avatar = new ImageParameters(url, "ann@example.test", "Ann", 64, "user@example.test");
        // This avatar's row in the loader's stored image table, addressed by its id.
        Uri stored = ImageParameters.CONTENT_URI.buildUpon().appendPath(avatar.getId()).build();

        assertNotNull(loader.loadDrawable(avatar, 64, 64, downloader, app));
        dropFromMemory(loader);
        // A new but equal ImageParameters has the same id, so while the expiry is still an hour
        // ahead it is served from the disk copy.
        assertNotNull(loader.loadDrawable(new ImageParameters(url, "ann@example.test", "Ann", 64, "user@example.test"),
                64, 64, downloader, app));
        assertEquals(1, downloader.mDownloads);

        ContentValues expired = new ContentValues();
        expired.put("expired_date", System.currentTimeMillis() - 1000);
        // Moves the stored expiry one second into the past; exactly one row must change.
        assertEquals(1, app.getContentResolver().update(stored, expired, null, null));
        dropFromMemory(loader);
        assertNotNull(loader.loadDrawable(new ImageParameters(url, "ann@example.test", "Ann", 64, "user@example.test"),
                64, 64, downloader, app));
        // An expired row sends the load back to the downloader.
        assertEquals(2, downloader.mDownloads);
        // the fresh copy keeps its expiry for the next loads
        Cursor row = app.getContentResolver().query(stored, new String[]{"expired_date"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(downloader.mExpiredDate.getTime(), row.getLong(0));
        row.close();
    }

    @Test
    public void galleryThumbnailsAreSampledDownToTheRequestedSizeAndNotBelowIt() {
        // 400x400 for 100x100 is sampled by 4, which gives exactly 100x100
        assertEquals(4, BitmapLoader.ThumbnailSource.IMAGE.getInSampleSize(100, 100, 400, 400, 0));
        assertEquals(2, BitmapLoader.ThumbnailSource.IMAGE.getInSampleSize(100, 100, 300, 300, 0));
    }

    /**
     * invalidate and then refresh empty the memory cache; the disk files and stored rows stay.
     */
    private static void dropFromMemory(MailImageLoader loader) {
        loader.getCache().invalidate();
        loader.getCache().refresh();
    }

    @Test
    public void movedIdsTakeTheirPicturesAlong() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        MailImageLoader loader = app.getImageLoader();
        BitmapDrawable drawable = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Put straight into memory and onto disk under "old", without a download.
        loader.getCache().addToMemory("old", drawable, null);
        File dir = new File(app.getCacheDir(), "images");
        dir.mkdirs(); // the loader's own start may make it at the same time
        assertTrue(dir.isDirectory());
        Files.write(new File(dir, "old").toPath(), new byte[]{1});

        // Each pair renames an old id to its new one, both in memory and on disk.
        loader.addEntries(Collections.singletonList(new IdPair<>("old", "new")));

        assertNull(loader.getCache().getFromMemory("old"));
        assertSame(drawable, loader.getCache().getFromMemory("new"));
        assertTrue(new File(dir, "new").exists());
        assertFalse(new File(dir, "old").exists());
    }

    @Test
    public void memoryCacheCountsKilobytesAndDropsTheLeastRecentlyUsed() {
        BitmapLruCache cache = new BitmapLruCache(null);
        // Room for 100: two 39 KB bitmaps fit, and a third would bring the total to 117.
        cache.getMemoryCache().resize(100);
        Context context = RuntimeEnvironment.getApplication();
        BitmapDrawable[] drawables = new BitmapDrawable[3];
        for (int i = 0; i < drawables.length; i++) {
            // 100x100 ARGB is 39 KB
            drawables[i] = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }
        cache.put("a", drawables[0]);
        cache.put("b", drawables[1]);
        // Reading a leaves b as the least recently used.
        assertSame(drawables[0], cache.get("a"));
        cache.put("c", drawables[2]);

        assertSame(drawables[0], cache.get("a"));
        // Adding c goes over 100, so b, the least recently used, is dropped while a stays.
        assertNull(cache.get("b"));
        assertSame(drawables[2], cache.get("c"));
    }

    @Test
    public void listTimesFollowTheDayTheYearAndTheTimeZone() {
        Context context = RuntimeEnvironment.getApplication();
        // Forces 24-hour time, so today's time is expected as HH:mm rather than a 12-hour pattern.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateFormatter.clearCache();
        DateFormatter.refresh();

        long now = System.currentTimeMillis();
        // Same day: time only.
        assertEquals(format("HH:mm", now, "UTC"), DateFormatter.getInstance().formatDate(now, context));
        Calendar lastYear = Calendar.getInstance();
        // A day of last year: day, month and two-digit year.
        lastYear.set(lastYear.get(Calendar.YEAR) - 1, Calendar.MARCH, 5, 12, 0);
        assertEquals(format("dd.MM.yy", lastYear.getTimeInMillis(), "UTC"),
                DateFormatter.getInstance().formatDate(lastYear.getTimeInMillis(), context));
        Calendar thisYear = Calendar.getInstance();
        // Day 1 of this year, or day 2 when today is day 1, so the date falls in this year but not
        // on today; it shows as day and short month.
        thisYear.set(Calendar.DAY_OF_YEAR, thisYear.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
        assertEquals(format("d MMM", thisYear.getTimeInMillis(), "UTC"),
                DateFormatter.getInstance().formatDate(thisYear.getTimeInMillis(), context));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // The receiver must make the formatter take up the new default zone, so the same instant
        // now shows in GMT+05:30.
        new TimeZoneChangedReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(format("HH:mm", now, "GMT+05:30"), DateFormatter.getInstance().formatDate(now, context));
    }

    /**
     * Builds the expected text in a US locale and an explicit zone, so it does not depend on the
     * defaults under test.
     */
    private static String format(String pattern, long date, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(date));
    }
}
