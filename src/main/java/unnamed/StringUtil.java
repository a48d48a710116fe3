package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole program: strings and bytes, flags, font metrics and text
 * wrapping, URLs, key codes, images, streams. An instance is a parsed URL (scheme, host, path).
 * A font id is a Font style (bits 0-2) or'ed with a Font size (8 small, 0 medium, 16 large).
 */
public final class StringUtil {
    // Parsed URL parts; host keeps the port, path is the directory part ending in '/'.
    public String resolvedUrl;
    public String scheme;
    public String host;
    public String path;

    // Per font id: the Font, its height and the y offset added to text drawn with TOP|LEFT.
    private static Font[] fonts = new Font[32];
    private static int[] heights = new int[32];
    /**
     * getFont sets an entry to 0 when it builds the font for that id.
     */
    public static int[] baselineOffsets = new int[32];

    // Fling tracking: velocities in pixels per second, and the points of the last 100 ms.
    public static int velocityX = 0;
    public static int velocityY = 0;
    /**
     * Static, so one pointer is tracked at a time; entries 0 to trackCount-1 run oldest to newest.
     */
    private static int[] trackX = new int[8];
    private static int[] trackY = new int[8];
    private static long[] trackTime = new long[8];
    private static int trackCount = 0;

    // The clock text and when it was last computed.
    public static long lastTickTime = 0L;
    public static String cachedTime = "";

    // Shown in place of an image that cannot be decoded.
    public static Image placeholder;

    /**
     * Lookup table for the CRC-32 of gzip trailers, filled once when the class loads.
     */
    private static final int[] CRC_TABLE = new int[256];
    private static final String HEX = "0123456789ABCDEF";

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // 0xEDB88320 is the bit-reversed CRC-32 polynomial; each entry is the remainder
                // for one byte value.
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    /**
     * Splits an absolute URL into scheme, host and directory path; a URL without "://" is taken
     * as http. resolvedUrl is the URL with an empty path made "/".
     */
    public StringUtil(String url) {
        // Without "://" the whole URL is read as host and path, with scheme http.
        int start = url.indexOf("://");
        if (start == -1) {
            this.scheme = "http";
            start = 0;
        } else {
            this.scheme = url.substring(0, start);
            start += 3;
        }
        int end = start;
        // The host, with any port, ends at the first '/', '?' or '#'.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        this.host = url.substring(start, end);
        String rest = url.substring(end);
        // "?q" becomes "/?q" and "" becomes "/", so path is never empty.
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        int query = indexOfAny(rest, "?#");
        String file = query == -1 ? rest : rest.substring(0, query);
        this.path = file.substring(0, file.lastIndexOf('/') + 1);
        this.resolvedUrl = this.scheme + "://" + this.host + rest;
    }

    /**
     * The first index in s of any char of chars, or -1.
     */
    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(Object s) {
        // Uses toString, so any object whose text is empty counts as empty.
        return s == null || s.toString().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // Null becomes "", for writeUTF and display.
    public static String sanitize(String s) {
        return s == null ? "" : s;
    }

    public static String trimText(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    public static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.length() >= prefix.length()
                && s.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.length() >= suffix.length()
                && s.substring(s.length() - suffix.length()).equalsIgnoreCase(suffix);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().indexOf(part.toLowerCase()) != -1;
    }

    public static int indexOf(String s, String part, int from) {
        return s == null || part == null ? -1 : s.indexOf(part, from);
    }

    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds token as a whole item of a list separated by commas, semicolons, bars or spaces,
     * ignoring case, from position from. Returns the item's start, or -1.
     */
    public static int findToken(String list, String token, int from) {
        int start = from;
        int length = list.length();
        // Runs to length inclusive so the last item is tested without a trailing separator: "gzip,
        // deflate" with "DEFLATE" gives 6.
        for (int i = from; i <= length; i++) {
            if (i == length || ",; |".indexOf(list.charAt(i)) != -1) {
                // Items are trimmed; an empty token matches an empty item such as the one before
                // ", ".
                if (list.substring(start, i).trim().equalsIgnoreCase(token)) {
                    return start;
                }
                start = i + 1;
            }
        }
        return -1;
    }

    public static String concat(String a, String b) {
        // StringBuffer.append writes a null argument as "null".
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    public static String concat(String a, String b, String c, String d, String e, String f) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).append(f).toString();
    }

    // A command key: prefix, type, separator, then the value ("ext:as:" "S" ":" value).
    public static String buildKey(String value, String prefix, String type, String separator) {
        return concat(prefix, type, separator, value);
    }

    // The scheme and host of a URL, shared by every resource cached for that site.
    public static String buildCacheKey(String url) {
        StringUtil parts = new StringUtil(url);
        return concat(parts.scheme, "://", parts.host);
    }

    /**
     * Splits on every occurrence of separator; empty pieces are kept, so "a,,b" gives three.
     */
    public static String[] split(String s, String separator) {
        // separator must not be empty: indexOf("") matches at start each time and the loop never
        // ends.
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + separator.length();
        }
        // The piece after the last separator is always added, so "" gives {""} and "a," gives
        // {"a", ""}.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * "text/html; charset=gb2312" gives {"text/html", "gb2312"}; without a charset the second
     * entry is null.
     */
    public static String[] splitContentType(String contentType) {
        String[] result = new String[2];
        int semi = contentType.indexOf(';');
        result[0] = (semi == -1 ? contentType : contentType.substring(0, semi)).trim();
        // Searched on a lower-cased copy so "Charset=" is found too; the value is taken from the
        // original, keeping its case.
        int cs = contentType.toLowerCase().indexOf("charset=");
        if (cs != -1) {
            String charset = contentType.substring(cs + 8);
            // The value ends at ';' or a space, or runs to the end.
            int endPos = indexOfAny(charset, "; ");
            result[1] = (endPos == -1 ? charset : charset.substring(0, endPos)).trim();
        }
        return result;
    }

    // A server address as Network.openConnection takes it, {host and port, path}: "h:8090" gives
    // {"h:8090", "/"}, "http://h:8090/a" gives {"h:8090", "/a"}.
    public static String[] splitHostPort(String address) {
        if (address.startsWith("http://")) {
            address = address.substring(7);
        }
        int slash = address.indexOf('/');
        return slash == -1 ? new String[]{address, "/"} : new String[]{address.substring(0, slash), address.substring(slash)};
    }

    // Seconds as {days, hours, minutes, seconds}; a negative count gives -1 in the first entry.
    public static int[] splitTime(int seconds) {
        if (seconds < 0) {
            return new int[]{-1, 0, 0, 0};
        }
        // 90061 gives {1, 1, 1, 1}; hours and minutes wrap at 24 and 60.
        return new int[]{seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
    }

    // 0 for null or text that is not a number.
    public static int parseInt(String s) {
        try {
            // Surrounding space is trimmed; null throws NullPointerException, caught like any
            // parse error.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLongSafe(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    // 512 gives "512B", 1536 gives "1.5K", 3 * 1048576 gives "3.0M".
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        String unit = "K";
        long scale = 1024L;
        if (bytes >= 1048576L) {
            unit = "M";
            scale = 1048576L;
        }
        // Truncated, not rounded: 1535 gives 14 tenths, "1.4K". Every negative count takes the
        // first branch, e.g. "-5B".
        long tenths = bytes * 10L / scale;
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L).append(unit).toString();
    }

    // "yyyy-mm-dd hh:mm" in local time; a non-negative field limits it to the date.
    public static String formatDate(int field, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new java.util.Date(time));
        StringBuffer sb = new StringBuffer();
        sb.append(calendar.get(Calendar.YEAR)).append('-');
        pad2(sb, calendar.get(Calendar.MONTH) + 1).append('-');
        pad2(sb, calendar.get(Calendar.DAY_OF_MONTH));
        // Only the sign of field matters.
        if (field < 0) {
            sb.append(' ');
            pad2(sb, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
            pad2(sb, calendar.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    // The current local time as "hh:mm".
    public static String computeTime() {
        Calendar calendar = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        pad2(sb, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        return pad2(sb, calendar.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer pad2(StringBuffer sb, int value) {
        // Calendar fields used here are never negative, so one leading '0' is enough.
        if (value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }

    public static int hashName(String name) {
        return name.hashCode();
    }

    public static boolean isIdentChar(char c) {
        return Character.isDigit(c) || Character.isUpperCase(c) || Character.isLowerCase(c) || c == '_';
    }

    // Characters below space other than tab, CR and LF: text decoded with the wrong charset.
    public static boolean hasControlChars(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < ' ' && c != '\t' && c != '\r' && c != '\n') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first letter or digit of label not yet in used, as a lower-case character, or -1 /
     * ' ' when there is none.
     */
    public static int hotkeyIndex(String label, String used) {
        // label may be null, giving -1; used must not be null.
        for (int i = 0; label != null && i < label.length(); i++) {
            char c = Character.toLowerCase(label.charAt(i));
            // '_' passes isIdentChar but is never picked. used is matched against the lower-cased
            // char, so it should hold lower-case letters.
            if (c != '_' && isIdentChar(c) && used.indexOf(c) == -1) {
                // The index into label, not the char; hotkeyChar turns it into the char.
                return i;
            }
        }
        return -1;
    }

    public static char hotkeyChar(String label, String used) {
        int index = hotkeyIndex(label, used);
        return index == -1 ? ' ' : Character.toLowerCase(label.charAt(index));
    }

    // ---------------------------------------------------------------- bytes

    // UTF-8; null stays null.
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    // Each char keeps its low byte.
    public static byte[] toBytes(char[] chars) {
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            result[i] = (byte) chars[i];
        }
        return result;
    }

    // Each byte becomes the char of the same value (0-255).
    public static char[] toChars(byte[] data) {
        char[] result = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (char) (data[i] & 0xff);
        }
        return result;
    }

    public static byte[] encode(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (IOException e) {
            // An unsupported charset falls back to UTF-8.
            return toBytes(s);
        }
    }

    // UTF-8; null stays null.
    public static String bytesToString(byte[] data) {
        return data == null ? null : bytesToString(data, 0, data.length);
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        // length bytes never give more than length chars, so the buffer need not grow.
        StringBuffer sb = new StringBuffer(length);
        decodeUtf8(data, offset, length, sb);
        return sb.toString();
    }

    /**
     * Appends length bytes of UTF-8 (also the modified UTF-8 of writeUTF) from offset to out.
     */
    public static void decodeUtf8(byte[] data, int offset, int length, StringBuffer out) {
        int end = offset + length;
        int i = offset;
        while (i < end) {
            // Masked so bytes 0x80-0xff are not sign-extended.
            int b = data[i++] & 0xff;
            if (b < 0x80) {
                out.append((char) b);
            } else if (b < 0xe0 && i < end) {
                out.append((char) ((b & 0x1f) << 6 | data[i++] & 0x3f));
            } else if (i + 1 < end) {
                out.append((char) ((b & 0x0f) << 12 | (data[i] & 0x3f) << 6 | data[i + 1] & 0x3f));
                i += 2;
            } else {
                // A sequence cut off by end is dropped and ends the loop.
                i = end;
            }
        }
    }

    // A string stored as a big-endian u16 length followed by that many UTF-8 bytes.
    public static String readString(byte[] data, int offset) {
        // readShort is signed, so the mask keeps lengths 32768-65535 positive.
        return bytesToString(data, offset + 2, readShort(data, offset) & 0xffff);
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian; the low byte is masked so its top bit does not spread.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void putShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Big-endian, the order readInt and DataInputStream.readInt read back.
     */
    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    // Writes a u16 length then the bytes; null is written as length 0.
    public static void putBytes(byte[] data, int offset, byte[] value) {
        // value must fit in 65535 bytes: the length field keeps only the low 16 bits.
        int length = value == null ? 0 : value.length;
        putShort(data, offset, (short) length);
        if (length > 0) {
            System.arraycopy(value, 0, data, offset + 2, length);
        }
    }

    // An int kept in two chars, high half first.
    public static int readInt(char[] data, int offset) {
        // chars are unsigned, so no masking; the high char's top bit becomes the sign again.
        return data[offset] << 16 | data[offset + 1];
    }

    public static void writeInt(char[] data, int offset, int value) {
        // >>> so the high char holds the raw upper 16 bits whatever the sign.
        data[offset] = (char) (value >>> 16);
        data[offset + 1] = (char) value;
    }

    // A u16 length, then that many bytes.
    public static byte[] readBytes(DataInputStream in) throws IOException {
        // The same u16 length that putBytes writes.
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }

    /**
     * Reads length bytes, or up to the end of the stream when length is negative, in reads of at
     * most chunk bytes. A stream that ends early gives the bytes read so far.
     */
    public static byte[] readBytes(InputStream in, int length, int chunk) throws IOException {
        // chunk must be positive: a read of 0 bytes ends the loop with nothing read.
        if (length >= 0) {
            byte[] data = new byte[length];
            int done = 0;
            int n;
            // A read returning 0 or -1 ends the loop; the bytes so far are returned shortened.
            while (done < length && (n = in.read(data, done, Math.min(chunk, length - done))) > 0) {
                done += n;
            }
            if (done < length) {
                byte[] part = new byte[done];
                System.arraycopy(data, 0, part, 0, done);
                return part;
            }
            return data;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int n;
        while ((n = in.read(buffer, 0, chunk)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // Two hex digits per byte, either case.
    public static byte[] decodeHex(char[] hex) {
        // An odd trailing character is ignored.
        byte[] result = new byte[hex.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (Character.digit(hex[i * 2], 16) << 4 | Character.digit(hex[i * 2 + 1], 16));
        }
        return result;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            // Null or different lengths: equal only for the same reference, so two nulls are
            // equal.
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean arraysEqual(int[] a, int[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean arraysEqual(char[] a, char[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasData(byte[] data) {
        return data != null && data.length > 0;
    }

    // Moves value to the front, pushing the others back and dropping the last one.
    public static void pushRecent(int[] recent, int value) {
        int index = indexOf(recent, value);
        // {3,7,9,4} with 9 gives {9,3,7,4}; with 5, not present, {5,3,7,9}. System.arraycopy
        // handles the overlap.
        System.arraycopy(recent, 0, recent, 1, (index == -1 ? recent.length : index + 1) - 1);
        recent[0] = value;
    }

    /**
     * A cache key for an image at a size: the data's hash (the slot when there is no data) in
     * the high half, width and height in the low half.
     */
    public static Long makeKey(byte[] data, int slot, int width, int height) {
        // slot seeds the hash even when there is data, so the same bytes in two slots give two
        // keys.
        int hash = slot;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                hash = 31 * hash + data[i];
            }
        }
        // Width and height keep 16 bits each so neither spills into the other or the hash: 40x30
        // gives low half 0x0028001E. Different data with equal hashes share a key.
        return new Long((long) hash << 32 | (long) (width & 0xffff) << 16 | (long) (height & 0xffff));
    }

    /**
     * For data framed by XorCipher (4 header and 4 seed bytes in front, 2 checksum bytes after),
     * decrypts it in place and returns the 10 frame bytes; otherwise returns 0.
     */
    public static int lengthOfHeader(byte[] data) {
        return XorCipher.verify(data) == 0 ? 10 : 0;
    }

    /**
     * Record data kept as it is: the stores read it back only through unpack. (The stored form
     * of these records is not known, so no transform is applied.)
     */
    public static byte[] pack(byte[] data) {
        return data;
    }

    public static byte[] unpack(byte[] data) {
        return data;
    }

    /**
     * The saved form records, kept as they are (their stored form is not known); unscramble
     * works in place and leaves the same bytes.
     */
    public static byte[] scramble(byte[] data) {
        return data;
    }

    public static void unscramble(byte[] data) {
    }

    /**
     * A gzip member (RFC 1952) holding the data in stored deflate blocks, read back by any gzip
     * reader and by ByteReader.
     */
    public static byte[] gzip(byte[] data) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length + 32);
        // Magic 1F 8B, then method 8, deflate.
        out.write(0x1f);
        out.write(0x8b);
        out.write(8);
        // Flags, four modification-time bytes and extra flags, all zero: no name, no time.
        for (int i = 0; i < 6; i++) {
            out.write(0);
        }
        // Operating-system byte 255, unknown.
        out.write(255);
        int pos = 0;
        // do-while so empty data still gets one final empty block; a deflate stream needs at least
        // one.
        do {
            // A stored block holds at most 65535 bytes.
            int length = Math.min(65535, data.length - pos);
            // BFINAL set on the last block, BTYPE 00 for stored; the rest of the byte is the
            // padding to a byte boundary that stored blocks require.
            out.write(pos + length == data.length ? 1 : 0);
            // LEN then NLEN, its ones' complement, both little-endian: 300 bytes give 2C 01 D3 FE.
            out.write(length);
            out.write(length >> 8);
            out.write(~length);
            out.write(~length >> 8);
            out.write(data, pos, length);
            pos += length;
        } while (pos < data.length);
        // Trailer: CRC-32 of the uncompressed data, then its length mod 2^32, both little-endian.
        writeIntLE(out, crc32(data));
        writeIntLE(out, data.length);
        return out.toByteArray();
    }

    private static void writeIntLE(java.io.ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of each value.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    static int crc32(byte[] data) {
        // Starts all ones and is inverted at the end, as CRC-32 defines; gzip readers reject the
        // trailer without either step.
        int c = 0xffffffff;
        for (int i = 0; i < data.length; i++) {
            // One table lookup per byte; data[i] is sign-extended, but only its low 8 bits survive
            // the mask.
            c = CRC_TABLE[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    // ---------------------------------------------------------------- arrays

    // A copy of length entries; entries past the old end are set to fill.
    public static int[] growInts(int[] array, int length, int fill) {
        int[] result = new int[length];
        // Shrinking keeps the first length entries; fill is used only when growing.
        int keep = Math.min(length, array.length);
        System.arraycopy(array, 0, result, 0, keep);
        for (int i = keep; i < length; i++) {
            result[i] = fill;
        }
        return result;
    }

    public static short[] growShorts(short[] array, int length, int fill) {
        short[] result = new short[length];
        int keep = Math.min(length, array.length);
        System.arraycopy(array, 0, result, 0, keep);
        for (int i = keep; i < length; i++) {
            result[i] = (short) fill;
        }
        return result;
    }

    public static byte[] growByteArray(byte[] array, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
        return result;
    }

    public static Object[] growObjectArray(Object[] array, int length) {
        Object[] result = new Object[length];
        System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
        return result;
    }

    public static String[] resizeArray(String[] array, int length) {
        String[] result = new String[length];
        System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
        return result;
    }

    // The first count entries.
    public static short[] trimShorts(short[] array, int count) {
        // A count above the array's length pads with 0.
        return growShorts(array, count, 0);
    }

    public static int[] trimInts(int[] array, int count) {
        return growInts(array, count, 0);
    }

    // ---------------------------------------------------------------- flags and geometry

    public static boolean hasFlag(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static int setBit(int flags, int mask) {
        return flags | mask;
    }

    public static int clearBit(int flags, int mask) {
        return flags & ~mask;
    }

    public static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // The intersection of two rectangles into out as {x, y, width, height}; empty gives 0 size.
    public static void intersectClip(int x, int y, int width, int height, short cx, short cy, short cw, short ch, int[] out) {
        // (0,0,100,50) and (80,40,40,40) give {80,40,20,10}; disjoint rectangles keep left and top
        // but get width or height 0.
        int left = Math.max(x, cx);
        int top = Math.max(y, cy);
        int right = Math.min(x + width, cx + cw);
        int bottom = Math.min(y + height, cy + ch);
        out[0] = left;
        out[1] = top;
        out[2] = Math.max(0, right - left);
        out[3] = Math.max(0, bottom - top);
    }

    /**
     * The index step places from start; outside the vector it wraps when wrap is set, otherwise
     * -1.
     */
    public static int findIndex(Vector items, int start, int step, boolean wrap) {
        int size = items.size();
        int index = start + step;
        if (index < 0 || index >= size) {
            // An empty vector gives -1 even with wrap, before any % by zero.
            if (!wrap || size == 0) {
                return -1;
            }
            // Java's % keeps the sign, so size is added back: start 0, step -1, size 5 gives 4.
            index = (index % size + size) % size;
        }
        return index;
    }

    public static void copyRects(Vector from, Vector to) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    // ---------------------------------------------------------------- fonts and text

    public static byte fontOf(int style, int size) {
        return (byte) (style | size);
    }

    public static Font getFont(int style, int size) {
        return getFont(style | size);
    }

    public static Font getFont(int fontId) {
        // Masked so any id indexes the 32-entry tables.
        fontId &= 31;
        if (fonts[fontId] == null) {
            // Bits 0-2 are the style and bits 3-4 the size; 24 is not a Font size.
            Font font = Font.getFont(Font.FACE_SYSTEM, fontId & 7, fontId & 24);
            heights[fontId] = font.getHeight();
            baselineOffsets[fontId] = 0;
            fonts[fontId] = font;
        }
        return fonts[fontId];
    }

    public static int getFontIndex(Font font) {
        return font.getStyle() | font.getSize();
    }

    // The id of the platform's default font.
    public static byte defaultFontStyle() {
        return (byte) getFontIndex(Font.getDefaultFont());
    }

    public static int fontHeight(int fontId) {
        // Called to fill heights before it is read.
        getFont(fontId);
        return heights[fontId & 31];
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int textWidth(int fontId, String text) {
        return text == null ? 0 : getFont(fontId).stringWidth(text);
    }

    public static int textWidth(Font font, String text) {
        return text == null ? 0 : font.stringWidth(text);
    }

    public static int charWidth(int fontId, char c) {
        return getFont(fontId).charWidth(c);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    public static int charsWidth(int fontId, char[] chars) {
        return getFont(fontId).charsWidth(chars, 0, chars.length);
    }

    // Horizontal padding for text in a font: the width of a space.
    public static int getPadding(int fontId) {
        return charWidth(fontId, ' ');
    }

    // How many leading characters of text fit in width.
    public static int fitCharCount(String text, int width, int fontId) {
        Font font = getFont(fontId);
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            // Char widths are summed one by one; a width below the first char's width gives 0.
            if ((used += font.charWidth(text.charAt(i))) > width) {
                return i;
            }
        }
        return text.length();
    }

    // Text cut to fit width with suffix after it; text that fits is returned as it is.
    public static String ellipsize(String text, int width, int fontId, String suffix) {
        if (text == null || textWidth(fontId, text) <= width) {
            return text;
        }
        // When the suffix alone is wider than width, the count is 0 and only the suffix is
        // returned.
        int count = fitCharCount(text, width - textWidth(fontId, suffix), fontId);
        return concat(text.substring(0, Math.max(0, count)), suffix);
    }

    /**
     * Finds where the line starting at offset ends: at a newline (which is skipped), after the
     * last space that fits, or at the last character that fits (at least one). result[2] gets
     * the line's width. Returns -1 when offset is past the end.
     */
    public static int wrapChars(char[] data, int offset, int width, int fontId, int[] result) {
        // offset equal to the length also gives -1, so text ending in '\n' gets no empty last
        // line.
        if (offset >= data.length) {
            return -1;
        }
        Font font = getFont(fontId);
        int used = 0;
        int lastSpace = -1;
        int usedAtSpace = 0;
        int i = offset;
        while (i < data.length) {
            char c = data[i];
            if (c == '\n') {
                // The width leaves out the newline.
                result[2] = used;
                return i + 1;
            }
            int w = font.charWidth(c);
            // i > offset keeps at least one char per line, so a char wider than width still
            // advances and wrapText ends.
            if (used + w > width && i > offset) {
                if (lastSpace != -1) {
                    result[2] = usedAtSpace;
                    // The space stays on this line with its width left out of result[2]; the next
                    // line starts after it.
                    return lastSpace + 1;
                }
                // No space yet: the line ends before the char that overflowed.
                break;
            }
            used += w;
            if (c == ' ') {
                lastSpace = i;
                // Width up to the space, not including it.
                usedAtSpace = used - w;
            }
            i++;
        }
        result[2] = used;
        return i;
    }

    /**
     * Wraps text into lines of at most width pixels, in font, or in the font fontId when font is
     * null. Newlines end lines; a line breaks after its last space that fits.
     */
    public static char[][] wrapText(String text, int width, Font font, int fontId) {
        if (font != null) {
            // font overrides fontId; its id picks the cached metrics.
            fontId = getFontIndex(font);
        }
        char[] data = text.toCharArray();
        Vector lines = new Vector();
        int[] result = new int[3];
        int offset = 0;
        int end;
        while ((end = wrapChars(data, offset, width, fontId, result)) != -1) {
            int length = end - offset;
            // The newline or break space that ended a line is left out of its chars: "ab\n" gives
            // one line "ab", "" gives none.
            if (length > 0 && (data[end - 1] == '\n' || data[end - 1] == ' ')) {
                length--;
            }
            char[] line = new char[length];
            System.arraycopy(data, offset, line, 0, length);
            lines.addElement(line);
            offset = end;
        }
        char[][] wrapped = new char[lines.size()][];
        lines.copyInto(wrapped);
        return wrapped;
    }

    public static int lineCount(String text, int width, int fontId) {
        return text == null ? 0 : wrapText(text, width, null, fontId).length;
    }

    /**
     * Builds the metric table of every font id (ids 24-31 carry no valid size).
     */
    public static void init() {
        for (int id = 0; id < 24; id++) {
            getFont(id);
        }
    }

    // Drops the font table; it is built again as fonts are used.
    public static void clearCaches() {
        // heights and baselineOffsets stay; getFont rewrites them when it rebuilds an id.
        for (int id = 0; id < fonts.length; id++) {
            fonts[id] = null;
        }
    }

    // ---------------------------------------------------------------- colors and images

    public static int colorOf(int color) {
        return color & 0xffffff;
    }

    /**
     * Darkens a colour for theme mode: mode 0 keeps it, each higher mode takes away one more
     * quarter of every channel (mode 4 and above give black).
     */
    public static int adjustColor(int mode, int color) {
        // Mode 1 turns 0xFF8040 into 0xBF6030; the top byte is kept. Only modes from 0 up keep
        // each channel within 0-255.
        int keep = Math.max(0, 4 - mode);
        int r = (color >> 16 & 0xff) * keep / 4;
        int g = (color >> 8 & 0xff) * keep / 4;
        int b = (color & 0xff) * keep / 4;
        return color & 0xff000000 | r << 16 | g << 8 | b;
    }

    // Null when the bytes are not an image the platform can decode.
    public static Image createImage(byte[] data, int length) {
        try {
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    // The image resource "/<name>.png", or null.
    public static Image loadImage(String name) {
        try {
            // name takes neither the leading '/' nor the extension; both are added.
            return Image.createImage(concat("/", name, ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    // {width, height}, or {0, 0} when the bytes are not an image.
    public static int[] getImageSize(byte[] data) {
        // The whole image is decoded only to read its size.
        Image image = data == null ? null : createImage(data, data.length);
        return image == null ? new int[2] : new int[]{image.getWidth(), image.getHeight()};
    }

    // JPEG data (starts with FF D8).
    public static boolean isLossy(byte[] data) {
        return data != null && data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    // Nearest-neighbour scaling; alpha is kept.
    public static Image scaleImage(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Integer ratios pick the source row and column: 100 pixels scaled to 50 take every
            // second one.
            int row = y * h / height * w;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    // A copy of the image with every pixel given alpha (0-255).
    public static Image tintImage(int alpha, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Existing alpha is replaced, not scaled, so transparent pixels also take alpha.
            pixels[i] = (alpha & 0xff) << 24 | pixels[i] & 0xffffff;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // Each pixel's grey level is the mean of its three channels; alpha is kept.
    public static Image grayscale(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // 0x306090 gives grey 96, so 0x606060.
            int grey = ((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3;
            pixels[i] = p & 0xff000000 | grey << 16 | grey << 8 | grey;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // transform is a Sprite transform (2 mirrors, 3 turns by 180 degrees, 5 and 6 by 90).
    public static Image transformImage(Image image, int transform) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    public static Image flipped(Image image) {
        return transformImage(image, 2);
    }

    // ---------------------------------------------------------------- keys

    // Raw code 0 carries no key.
    public static boolean isIgnoredKey(int key) {
        return key == 0;
    }

    /**
     * Key codes as the program uses them: 1, 2, 5, 6 and 8 are the game actions up, left, right,
     * down and fire; -6 and -7 the left and right soft keys; -8 clear; printable characters are
     * their own code. -99999 means no key (LocaleSupport's unbound value).
     */
    public static boolean isValidKey(int key) {
        return key != -99999;
    }

    public static int mapKeyName(String name, int key) {
        String upper = name.toUpperCase();
        if (upper.indexOf("SOFT") != -1) {
            // A soft-key name containing '2' or RIGHT is the right soft key; any other is the
            // left.
            return upper.indexOf('2') != -1 || upper.indexOf("RIGHT") != -1 ? -7 : -6;
        }
        if (upper.equals("CLEAR") || upper.equals("BACK") || upper.equals("DELETE")) {
            return -8;
        }
        if (upper.equals("SELECT") || upper.equals("FIRE") || upper.equals("OK")) {
            return 8;
        }
        return -99999;
    }

    // Platform codes of soft, select and clear keys (Nokia/SonyEricsson/Samsung and Motorola).
    public static int mapKeyCode(int key) {
        switch (key) {
            case -6:
            case -21:
                return -6;
            case -7:
            case -22:
                return -7;
            case -5:
            case -20:
                return 8;
            case -8:
                return -8;
            default:
                return -99999;
        }
    }

    public static boolean isPlainChar(int key) {
        return key >= 32;
    }

    public static boolean isNavKey(int key) {
        return key == 1 || key == 2 || key == 5 || key == 6;
    }

    public static boolean isSelectKey(int key) {
        return key == 8;
    }

    public static boolean isSoftKey(int key) {
        return key == -6 || key == -7;
    }

    public static boolean isConfirmKey(int key) {
        return key == -6 || key == 8;
    }

    public static boolean isBackKey(int key) {
        return key == -7 || key == -8;
    }

    public static boolean isClearKey(int key) {
        return key == -8;
    }

    // A key of the number pad: '0' to '9', '*' and '#' (a menu picks its rows with all twelve).
    public static boolean isDigitKey(int key) {
        return key >= '0' && key <= '9' || key == '*' || key == '#';
    }

    // Everything but printable characters: soft keys, game actions and the action codes.
    public static boolean isFunctionKey(int key) {
        // Everything below 32 counts, including 0 and the unbound -99999.
        return !isPlainChar(key);
    }

    // The action codes -2001 to -2036 that the key map binds.
    public static boolean isGlobalKey(int key) {
        return key <= -2001 && key >= -2036;
    }

    public static boolean isActionKey(int key) {
        return isNavKey(key) || isSelectKey(key);
    }

    /**
     * The text of a key value: a character, the digit keys -0x418 to -0x421, '*' (-0x412) and
     * '#' (-0x40b); upper case letters when upper is set; null for an unbound or unknown key.
     */
    public static String keyText(int key, boolean upper) {
        if (key >= 32) {
            String text = String.valueOf((char) key);
            return upper ? text.toUpperCase() : text;
        }
        if (key <= -0x418 && key >= -0x421) {
            // -0x418 gives "0" and -0x421 gives "9".
            return String.valueOf(-0x418 - key);
        }
        if (key == -0x412) {
            return "*";
        }
        if (key == -0x40b) {
            return "#";
        }
        return null;
    }

    // ---------------------------------------------------------------- URLs

    // No scheme before the first '/', '?' or '#'.
    public static boolean isRelative(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        int end = indexOfAny(url, "/?#");
        // "mailto:x" is not relative; "a/b:c" is, its ':' coming after the '/'.
        return colon == -1 || end != -1 && end < colon;
    }

    // "ext:" addresses are the program's own commands and pages.
    public static boolean isInternalUrl(String url) {
        return url.startsWith("ext:");
    }

    public static boolean isValidUrl(String url) {
        return url != null && !isInternalUrl(url);
    }

    public static boolean isSecure(String url) {
        return startsWithIgnoreCase(url, "https:");
    }

    // Typed text that is an address rather than search words: no spaces and a dot or a scheme.
    public static boolean looksLikeUrl(String text) {
        return text.indexOf(' ') == -1 && (text.indexOf('.') != -1 || text.indexOf("://") != -1);
    }

    // A form's action the browser can run: a web address or one of its own "ext:" commands.
    public static boolean isUsableUrl(String url) {
        return isNotEmpty(url);
    }

    /**
     * href against the page's URL parts, without the scheme and host when it stays on the same
     * site: absolute URLs are returned as they are, "//host/x" gets the scheme, "/x" is kept and
     * "x" is joined to the directory path, with "." and ".." segments removed.
     */
    public static String resolveRelative(StringUtil parts, String href) {
        // A null href or parts, or an href with a scheme, is returned unchanged.
        if (href == null || parts == null || !isRelative(href)) {
            return href;
        }
        if (href.startsWith("//")) {
            return concat(parts.scheme, ":", href);
        }
        if (href.startsWith("/")) {
            return removeDots(href);
        }
        if (href.startsWith("?") || href.startsWith("#") || href.length() == 0) {
            String file = parts.resolvedUrl.substring(parts.scheme.length() + 3 + parts.host.length());
            int cut = indexOfAny(file, href.startsWith("#") ? "#" : "?#");
            return concat(cut == -1 ? file : file.substring(0, cut), href);
        }
        // With path "/a/b/", "../c" gives "/a/c".
        return removeDots(concat(parts.path, href));
    }

    // A site-relative path ("/x") is put after base (scheme and host); other URLs are kept.
    public static String toAbsolute(String base, String url) {
        if (url != null && base != null && url.startsWith("/") && !url.startsWith("//")) {
            int end = base.indexOf('/', base.indexOf("://") + 3);
            return concat(end == -1 ? base : base.substring(0, end), url);
        }
        return url;
    }

    public static String resolveUrl(StringUtil parts, String base, String href) {
        return toAbsolute(base, resolveRelative(parts, href));
    }

    public static String resolveUrl(StringUtil parts, String href) {
        // Scheme and host as base, so same-site results come back as full URLs.
        return resolveUrl(parts, concat(parts.scheme, "://", parts.host), href);
    }

    // href against a base URL (a full URL or just scheme and host); an empty base keeps href.
    public static String resolveUrl(String base, String href) {
        if (base == null || base.length() == 0) {
            return href;
        }
        // base is parsed, so a full page URL also supplies the directory for relative hrefs.
        return resolveUrl(new StringUtil(base), href);
    }

    public static byte[] resolveBytes(String base, byte[] href) {
        return toBytes(resolveUrl(base, bytesToString(href)));
    }

    private static String removeDots(String path) {
        // Query and fragment are set aside so dots inside them are kept.
        int query = indexOfAny(path, "?#");
        String tail = query == -1 ? "" : path.substring(query);
        String[] segments = split(query == -1 ? path : path.substring(0, query), "/");
        Vector kept = new Vector();
        // Starts at 1 to skip the empty piece before the leading '/'.
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (segment.equals("..")) {
                // ".." at the root is dropped: "/../x" gives "/x".
                if (!kept.isEmpty()) {
                    kept.removeElementAt(kept.size() - 1);
                }
                // A trailing "." or ".." leaves a trailing '/': "/a/b/.." gives "/a/".
                if (last) {
                    kept.addElement("");
                }
            } else if (segment.equals(".")) {
                if (last) {
                    kept.addElement("");
                }
            } else {
                kept.addElement(segment);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < kept.size(); i++) {
            sb.append('/').append((String) kept.elementAt(i));
        }
        // A path with every segment removed still gives "/".
        if (kept.isEmpty()) {
            sb.append('/');
        }
        return sb.append(tail).toString();
    }

    // %XX escapes and '+' decoded, the bytes read as UTF-8.
    public static String decodeUrl(String s) {
        if (s == null) {
            return null;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' without two chars after it is kept as it is; a non-hex pair throws
            // NumberFormatException.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else if (c < 0x80) {
                out.write(c);
            } else {
                // Non-ASCII chars go in as UTF-8 so they decode together with escaped bytes:
                // "%C3%A9" and "é" both give "é".
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        return bytesToString(out.toByteArray());
    }

    // Form encoding: letters, digits and "-_.*" kept, space as '+', other UTF-8 bytes as %XX.
    public static String encodeValue(String s) {
        if (s == null) {
            return null;
        }
        byte[] data = toBytes(s);
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            // Only ASCII bytes can be kept; UTF-8 bytes from 0x80 are always escaped: "a b/é"
            // gives "a+b%2F%C3%A9".
            if (b < 0x80 && (isIdentChar((char) b) && b != '_' || "-_.*".indexOf(b) != -1)) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- system

    // Null when the property is missing or the VM refuses it.
    public static String getProperty(String key) {
        try {
            // Throwable also covers a SecurityException, which gives null.
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    // The value of the first of the properties that is set.
    public static String firstNonNull(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String value = getProperty(keys[i]);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static boolean hasClass(String name) {
        try {
            // Throwable covers ClassNotFoundException and linkage errors alike.
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // A resource of the application's jar, read through owner's class; null when missing.
    public static byte[] readResource(String name, Object owner) {
        InputStream in = null;
        try {
            if ((in = owner.getClass().getResourceAsStream(name)) == null) {
                return null;
            }
            return readBytes(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs after the return too; closeQuietly does nothing for a null stream.
            closeQuietly(in);
        }
    }

    // Closes an InputStream, OutputStream or Connection, ignoring null and errors.
    public static void closeQuietly(Object stream) {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            } else if (stream instanceof Connection) {
                ((Connection) stream).close();
            }
        } catch (Exception e) {
        }
    }

    public static void showAlert(Display display, String text, Image image) {
        display.setCurrent(new Alert(null, text, image, null));
    }

    // Cuts a record tree loose (children, payload and links) so it can be collected.
    public static void releaseRecord(KeyRecord record) {
        if (record != null) {
            Object[] children = record.children;
            // Fields are cleared before recursing, so a cycle back to this record finds no
            // children and stops.
            record.children = null;
            record.payload = null;
            record.parent = null;
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i] instanceof KeyRecord) {
                    releaseRecord((KeyRecord) children[i]);
                }
            }
        }
    }

    // ---------------------------------------------------------------- touch

    // A release within 8 pixels of the press on both axes.
    public static boolean isTap(int x, int y, int startX, int startY) {
        // Inclusive: a move of exactly 8 pixels still counts as a tap.
        return x - startX <= 8 && x - startX >= -8 && y - startY <= 8 && y - startY >= -8;
    }

    public static void resetVelocity() {
        trackCount = 0;
    }

    // Keeps the pointer positions of the last 100 ms with their times, at most eight.
    public static void trackPoint(int x, int y, long time) {
        // Drops from the front while the buffer is full or the oldest point is more than 100 ms
        // older than the new one; times must not go backwards for this to hold.
        while (trackCount > 0 && (trackCount == trackX.length || time - trackTime[0] > 100L)) {
            trackCount--;
            System.arraycopy(trackX, 1, trackX, 0, trackCount);
            System.arraycopy(trackY, 1, trackY, 0, trackCount);
            System.arraycopy(trackTime, 1, trackTime, 0, trackCount);
        }
        trackX[trackCount] = x;
        trackY[trackCount] = y;
        trackTime[trackCount++] = time;
    }

    // Pixels per second from the oldest to the newest tracked point; 0 with fewer than two
    // points or no time between.
    public static void computeVelocity() {
        velocityX = velocityY = 0;
        long elapsed;
        int last = trackCount - 1;
        // Uses only the two end points: 60 pixels in 50 ms gives 1200 pixels per second.
        if (trackCount >= 2 && (elapsed = trackTime[last] - trackTime[0]) > 0L) {
            // Multiplied as long before dividing so short times keep their precision.
            velocityX = (int) ((trackX[last] - trackX[0]) * 1000L / elapsed);
            velocityY = (int) ((trackY[last] - trackY[0]) * 1000L / elapsed);
        }
    }
}
