/*
 * Plain JUnit tests for string, number and file helpers: HTML and escape unescaping,
 * keyboard-layout conversion, IPv4 to number, reading a JSON number, splitting file names, summing
 * a folder tree and copying files. The file tests write zero-filled files of known length into
 * fresh temp directories, so sizes and counts are exact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

public class UtilHelpersTest {

    @Test
    public void unescapesCharacterReferences() {
        // Covers named references as well as decimal and hex numeric ones.
        assertEquals("Tom & Jerry <3 'x' \"y\"",
                HtmlUnescaper.unescape("Tom &amp; Jerry &lt;3 &#39;x&#x27; &quot;y&quot;"));
        // An unknown entity is left as written.
        assertEquals("a &unknown; b", HtmlUnescaper.unescape("a &unknown; b"));
        // A lone "&" at the end stays in the text.
        assertEquals("trailing &", HtmlUnescaper.unescape("trailing &"));
    }

    @Test
    public void keepsAMalformedUnicodeEscape() {
        // The valid escape becomes "A"; the malformed one loses its backslash but keeps the rest.
        assertEquals("A uwxyz", StringEscapes.unescapeEntities("\\u0041 \\uwxyz"));
    }

    @Test
    public void convertsBetweenKeyboardLayouts() {
        String cyrillic = StringConverter.getInstance().convert("ghbdtn");
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442", cyrillic);
        // Converting a converted string gives back the original, so the mapping runs both ways.
        assertEquals("ghbdtn", StringConverter.getInstance().convert(cyrillic));
        // Digits and punctuation also round-trip through two conversions.
        assertEquals("a@b.c 1", StringConverter.getInstance().convert(StringConverter.getInstance().convert("a@b.c 1")));
    }

    @Test
    public void convertsIpv4AddressToNumber() throws Exception {
        // 127 * 2^24 + 1 = 0x7F000001.
        assertEquals(0x7F000001L, IpAddressConverter.ipToLong(InetAddress.getByName("127.0.0.1")));
        // The all-ones address stays positive as a long, with no sign wrap.
        assertEquals(0xFFFFFFFFL, IpAddressConverter.ipToLong(InetAddress.getByName("255.255.255.255")));
    }

    @Test
    public void readsAFractionalJsonNumber() throws Exception {
        // The third argument is the default; a delta of 0 demands an exact 2.5.
        assertEquals(2.5, CommonUtils.optDouble(new org.json.JSONObject("{\"ratio\": 2.5}"), "ratio", 0), 0);
    }

    @Test
    public void splitsFileNames() {
        assertEquals(".jpg", FileUtils.getExtension("/sdcard/photos/cat.jpg"));
        // Only the last suffix counts, dot included.
        assertEquals(".gz", FileUtils.getFileExtension("archive.tar.gz"));
        // A dot in the directory name does not count as an extension.
        assertEquals("", FileUtils.getExtension("/some.dir/README"));
        assertEquals("cat.jpg", FileUtils.getFileName("/sdcard/photos/cat.jpg"));
    }

    @Test
    public void countsAndSumsFilesOfAFolderTree() throws IOException {
        File root = Files.createTempDirectory("futest").toFile();
        File sub = new File(root, "sub");
        assertTrue(sub.mkdir());
        write(new File(root, "a"), 10);
        write(new File(sub, "b"), 5);
        write(new File(sub, "c"), 1);

        FileUtils.FolderCalculator<Long> size = new FileUtils.FolderSizeCalculator();
        FileUtils.traverseFolder(root.getAbsolutePath(), size);
        // 10 + 5 + 1 = 16 bytes, including the files inside the subfolder.
        assertEquals(16L, (long) size.getResult());

        FileUtils.FolderCalculator<Long> count = new FileUtils.FileCountCalculator();
        FileUtils.traverseFolder(root.getAbsolutePath(), count);
        // Three files; the "sub" directory itself is not counted.
        assertEquals(3L, (long) count.getResult());
    }

    @Test
    public void copiesFiles() throws IOException {
        File dir = Files.createTempDirectory("fucopy").toFile();
        File source = new File(dir, "source");
        write(source, 100);
        File target = new File(dir, "target");
        assertTrue(FileUtils.copy(source, target));
        assertEquals(100, target.length());
        // A missing source yields false rather than an exception.
        assertFalse(FileUtils.copy(new File(dir, "missing"), new File(dir, "other")));
    }

    /**
     * Writes the given number of zero bytes; the finally block closes the stream even if the write
     * fails.
     */
    private static void write(File file, int bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[bytes]);
        } finally {
            out.close();
        }
    }
}
