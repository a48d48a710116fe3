/*
 * Exercises StringUtil's helpers inside a headless emulator, since text measuring needs one. It
 * covers URL parsing, resolution and encoding, big-endian packing into byte and char arrays, a
 * gzip round trip read back through ByteReader, and splitting and wrapping text to a pixel width.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringUtilTest {
    @BeforeClass
    public static void startEmulator() {
        // Fonts need a running device.
        emu.Headless.start("BY.belsalor.midlet.MIDlet");
    }

    /** Links resolve against the page URL: site-relative first, then put after scheme and host. */
    @Test
    public void resolvesUrls() {
        // The constructor splits the URL into fields; the port stays part of host.
        StringUtil page = new StringUtil("http://a.com:8080/x/y/z.html?q=1");
        assertEquals("http", page.scheme);
        assertEquals("a.com:8080", page.host);
        // From /x/y/z.html, "../" climbs out of y, so the result is the site-relative /x/b.png
        // without scheme or host.
        assertEquals("/x/b.png", StringUtil.resolveRelative(page, "../b.png"));
        assertEquals("http://a.com:8080/x/y/i.png", StringUtil.resolveUrl(page, "http://a.com:8080", "./h/../i.png"));
        assertEquals("http://a.com:8080/c", StringUtil.resolveUrl(page, "/c"));
        assertEquals("http://d.com/e", StringUtil.resolveUrl(page, "//d.com/e"));
        assertEquals("https://f.com/g", StringUtil.resolveUrl("http://a.com/x", "https://f.com/g"));
        assertEquals("http://b.com/p/q.html", StringUtil.resolveUrl("http://b.com", "p/q.html"));
        // A link of only a query keeps the page's path and replaces its query.
        assertEquals("http://a.com/x/y/z.html?k=2", StringUtil.resolveUrl("http://a.com/x/y/z.html?q=1", "?k=2"));
        assertEquals("a b&c=é中", StringUtil.decodeUrl(StringUtil.encodeValue("a b&c=é中")));
    }

    /** Records are packed big-endian with u16-length strings; gzip output reads back through ByteReader. */
    @Test
    public void packsBytes() throws Exception {
        // The offsets leave gaps so the string, int and short in the 20-byte record never overlap.
        byte[] record = new byte[20];
        StringUtil.putBytes(record, 1, StringUtil.toBytes("héllo"));
        StringUtil.putInt(record, 10, -123456);
        StringUtil.putShort(record, 15, (short) -1);
        assertEquals("héllo", StringUtil.readString(record, 1));
        assertEquals(-123456, StringUtil.readInt(record, 10));
        assertEquals(-1, StringUtil.readShort(record, 15));
        char[] pair = new char[2];
        // Two chars hold the whole int, so each carries 16 bits.
        StringUtil.writeInt(pair, 0, -77777);
        assertEquals(-77777, StringUtil.readInt(pair, 0));

        // Far more data than one 512-byte read, with a varying pattern so any misplaced chunk
        // breaks the comparison.
        byte[] data = new byte[150000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 % 251);
        }
        byte[] gz = StringUtil.gzip(data);
        ByteReader reader = new ByteReader(new ByteArrayInputStream(gz));
        reader.limit = gz.length;
        assertArrayEquals(data, StringUtil.readBytes(reader, -1, 512));
    }

    /** split keeps empty pieces; wrapText breaks after spaces so every line fits the width. */
    @Test
    public void splitsAndWraps() {
        assertArrayEquals(new String[]{"a", "", "b"}, StringUtil.split("a,,b", ","));
        String text = "the quick brown fox jumps over the lazy dog";
        // The width of "quick brown" fits every single word but forces breaks, which the check for
        // more than two lines confirms.
        int width = StringUtil.textWidth(0, "quick brown");
        char[][] lines = StringUtil.wrapText(text, width, null, 0);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(StringUtil.textWidth(0, new String(lines[i])) <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(lines.length > 2);
        // Joining lines with one space each gives back the text, so each break removes exactly one
        // space.
        assertEquals(text, joined.toString());
        assertEquals(lines.length, StringUtil.lineCount(text, width, 0));
    }
}
