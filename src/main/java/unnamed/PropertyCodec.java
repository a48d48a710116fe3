/*
 * Encodes style property values into compact byte arrays and interns them, so equal styles share
 * one index into the values table. A static table gives each numbered property a width of 0, 1, 2
 * or 4 bytes and its offset in the encoding. writeProperties() converts each value to a stored
 * unit and writeProperty() packs it, while readValue(), propertyType() and toPixels() unpack it.
 * An encoding only reaches the highest property the style uses, and reads past its end fall back
 * to defaultValues, built once from CssStyle.INITIAL. Font-relative units use six heights that
 * stay zero until initFontSizes() runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PropertyCodec {
    /**
     * Heights of six fonts, reached by size class 0 to 5 through fontSizeOf().
     */
    private static int fontSizeTiny;
    private static int fontSizeSmall;
    private static int fontSizeMedium;
    private static int fontSizeLarge;
    private static int fontSizeHuge;
    private static int fontSizeMax;
    /**
     * Running byte offsets per property, shared with the static table; entry p+1 minus entry p is
     * the width of property p.
     */
    private final byte[] propertyOffsets;
    private static final byte[] propertySizes;
    /**
     * Encoding of every property from CssStyle.INITIAL, 94 bytes, used whenever an encoding is too
     * short or its index is unknown.
     */
    private static final byte[] defaultValues;
    /**
     * Maps the 3-bit unit code of a 2-byte value back to its unit: codes 0 to 6 give 0, 1, 3, 4,
     * 9, 9 and 16, code 5 being a negative pixel value.
     */
    private static final byte[] typeWidths;
    /**
     * Interned encodings; an index from internStyle() keeps its meaning until clearValues() or
     * load() replaces the table.
     */
    private Vector values;
    /**
     * Counts internStyle() calls; elapsedMillis adds time only for non-empty styles, since the
     * empty case returns before it is updated.
     */
    private int accessCount;
    private long elapsedMillis;

    static {
        int offset = 0;
        propertySizes = new byte[]{4, 0, 0, 0, 4, 1, 0, 1, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 2, 0, 1, 0, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 0, 0, 0, 0};
        typeWidths = new byte[]{0, 1, 3, 4, 9, 9, 16};
        // The sizes are replaced in place by the running offset of each property
        int count = propertySizes.length;
        int i = 0;
        // With widths 4, 0, 0, 0, 4, 1 the offsets become 0, 4, 4, 4, 4, 8, so property 0 spans
        // bytes 0 to 3 and property 5 sits at byte 8; the total of 94 still fits a byte.
        while (i < count) {
            byte size = PropertyCodec.propertySizes[i];
            PropertyCodec.propertySizes[i] = (byte)offset;
            offset += size;
            ++i;
        }
        // The last entry has width 0, so its offset is the total size and the array covers every
        // property.
        defaultValues = new byte[offset];
        // Encodes properties 0 to 63 with scale 0, so no pixel scaling is applied.
        new PropertyCodec().writeProperties(CssStyle.INITIAL, 63, defaultValues, 0);
    }

    public PropertyCodec() {
        this.propertyOffsets = propertySizes;
        this.values = new Vector();
        this.accessCount = 0;
        this.elapsedMillis = 0;
    }

    /**
     * Measures six fonts and nudges equal neighbours one pixel apart, so the thresholds in
     * computeSizeClass() stay distinct; if the first and third heights are both 16, tiny becomes
     * 15.
     */
    public static void initFontSizes() {
        int tiny = StringUtil.fontHeight(StringUtil.getFont(0, 8));
        int small = StringUtil.fontHeight(StringUtil.getFont(1, 8));
        int medium = StringUtil.fontHeight(StringUtil.getFont(0, 0));
        int large = StringUtil.fontHeight(StringUtil.getFont(1, 0));
        int huge = StringUtil.fontHeight(StringUtil.getFont(0, 16));
        int max = StringUtil.fontHeight(StringUtil.getFont(1, 16));
        if (tiny == medium) {
            tiny--;
        }
        if (huge == medium) {
            huge++;
        }
        if (small == large) {
            small--;
        }
        if (max == large) {
            max++;
        }
        PropertyCodec.fontSizeTiny = tiny;
        PropertyCodec.fontSizeSmall = small;
        PropertyCodec.fontSizeMedium = medium;
        PropertyCodec.fontSizeLarge = large;
        PropertyCodec.fontSizeHuge = huge;
        PropertyCodec.fontSizeMax = max;
    }

    /**
     * Returns the table index of the style's encoding, with scale in 256ths applied to pixel
     * lengths. A null or empty style maps to the defaults. The array ends at property maxIndex, so
     * maxIndex must be 63 at most to keep maxIndex + 1 inside the table.
     */
    public final int internStyle(CssStyle cssStyle, int scale) {
        ++this.accessCount;
        long start = System.currentTimeMillis();
        if (cssStyle == null || cssStyle.isEmpty()) {
            return this.internBytes(defaultValues);
        }
        int size = this.propertyOffsets[cssStyle.maxIndex + 1];
        byte[] data = new byte[size];
        this.writeProperties(cssStyle, cssStyle.maxIndex, data, scale);
        int index = this.internBytes(data);
        this.elapsedMillis += System.currentTimeMillis() - start;
        return index;
    }

    /**
     * Searches from the newest entry. The same array object, or the same length with equal bytes
     * compared from the end, returns the existing index; otherwise the bytes are appended. Equal
     * encodings are never stored twice, and the stored array is the caller's, so it must not
     * change afterwards.
     */
    private int internBytes(byte[] data) {
        int index = this.values.size();
        next : while (index-- > 0) {
            byte[] stored;
            if ((stored = this.valueAt(index)) == data) {
                return index;
            }
            if (stored.length != data.length) continue;
            int pos = stored.length;
            // The loop reports a match once pos passes zero and moves to the next entry at the
            // first differing byte.
            do {
                if (pos-- > 0) continue;
                return index;
            } while (stored[pos] == data[pos]);
            continue next;
        }
        this.values.addElement(data);
        return this.values.size() - 1;
    }

    public final void clearValues() {
        this.values.removeAllElements();
    }

    public final int byteCount() {
        int total = 0;
        int index = this.values.size();
        while (index-- > 0) {
            total += this.valueAt(index).length;
        }
        return total;
    }

    /**
     * An out-of-range index yields an empty array, which sends every read to defaultValues.
     */
    private byte[] valueAt(int index) {
        if (index >= 0 && index < this.values.size()) {
            return (byte[])this.values.elementAt(index);
        }
        return new byte[0];
    }

    /**
     * Throws for a zero-width property. 1-byte values come back sign-extended and 4-byte values as
     * a big-endian int.
     */
    public final int readValue(int index, int property) {
        byte offset;
        int length;
        if ((length = this.propertyLength(property)) == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = this.valueAt(index);
        if ((offset = this.propertyOffsets[property]) >= data.length) {
            data = defaultValues;
        }
        switch (length) {
            case 1: {
                return data[offset];
            }
            case 2: {
                // the top three bits hold the unit, the rest the value
                int unitBits = (data[offset] & 255) >> 5;
                int magnitude = (data[offset] & 31) << 8 | data[offset + 1] & 255;
                // Code 6 marks a keyword kept in the low byte and returned signed, so -1
                // round-trips.
                if (unitBits == 6) {
                    return data[offset + 1];
                }
                // Code 5 is a negative pixel value stored as its magnitude; bytes A0 0C read back
                // as -12.
                if (unitBits == 5) {
                    return -magnitude;
                }
                return magnitude;
            }
            case 4: {
                return data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            }
        }
        return -1;
    }

    private int propertyLength(int property) {
        return this.propertyOffsets[property + 1] - this.propertyOffsets[property];
    }

    /**
     * Reports the unit a value is stored in. Of the 1-byte properties, 7, 13 and 51 report 19 and
     * the rest 16; 4-byte ones report 17; 2-byte ones decode the unit code from the first byte;
     * zero width gives -1.
     */
    public final int propertyType(int index, int property) {
        switch (this.propertyLength(property)) {
            case 1: {
                if (property != 51 && property != 13 && property != 7) {
                    return 16;
                }
                return 19;
            }
            case 2: {
                byte[] data;
                byte offset;
                if ((offset = this.propertyOffsets[property]) >= (data = this.valueAt(index)).length) {
                    data = defaultValues;
                }
                return typeWidths[(data[offset] & 255) >> 5];
            }
            case 4: {
                return 17;
            }
        }
        return -1;
    }

    /**
     * Unit 1 is a percentage of base, so 50 with base 200 gives 100; other units ignore base.
     */
    public final int toPixels(int index, int property, int base) {
        int unit = this.propertyType(index, property);
        int value = this.readValue(index, property);
        if (unit == 1) {
            return base * value / 100;
        }
        return this.toPixelsConstant(index, value, property);
    }

    /**
     * Units 0 and 3 are hundredths of the font height of the size class stored in property 7, unit
     * 4 is hundredths of half that height, and unit 9 is already pixels. With a 16-pixel font, 150
     * gives 24 or 12. Any other unit returns 0.
     */
    private int toPixelsConstant(int index, int value, int property) {
        int unit = this.propertyType(index, property);
        switch (unit) {
            case 4: {
                return value * (fontSizeOf(this.readValue(index, 7)) >> 1) / 100;
            }
            case 0: 
            case 3: {
                return value * fontSizeOf(this.readValue(index, 7)) / 100;
            }
            case 9: {
                return value;
            }
        }
        StringBuffer stringBuffer = new StringBuffer("The unit/value ");
        stringBuffer.append(unit).append("/").append(value).append(" of property ").append(property).append(" can not convert to pixel directly!!!");
        return 0;
    }

    /**
     * Fills data for properties 0 to maxIndex, skipping zero-width ones. Properties 5, 7, 13 and
     * 51 keep the raw value only when it is set with the expected unit, else -1, except that
     * property 7 falls back to the computed size class. Other properties are converted by unit: 0,
     * 3 and 4 divide by 10, 1 divides by 1000, and length units become pixels.
     */
    private void writeProperties(CssStyle cssStyle, int maxIndex, byte[] data, int scale) {
        int property = 0;
        while (property <= maxIndex) {
            if (this.propertyLength(property) != 0) {
                int unit = cssStyle.getDefaultUnit(property);
                int rawValue = cssStyle.getValueOrDefault(property);
                int value;
                int storedUnit;
                switch (property) {
                    case 5: {
                        value = cssStyle.isSet(property) && unit == 16 ? rawValue : -1;
                        storedUnit = 16;
                        break;
                    }
                    case 7: {
                        value = cssStyle.isSet(property) && unit == 19 ? rawValue : computeSizeClass(cssStyle);
                        storedUnit = 19;
                        break;
                    }
                    case 13: 
                    case 51: {
                        value = cssStyle.isSet(property) && unit == 19 ? rawValue : -1;
                        storedUnit = 19;
                        break;
                    }
                    default: {
                        switch (unit) {
                            case 0: 
                            case 3: 
                            case 4: {
                                value = rawValue / 10;
                                storedUnit = unit;
                                break;
                            }
                            case 1: {
                                value = rawValue / 1000;
                                storedUnit = 1;
                                break;
                            }
                            case 2: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: {
                                int pixels = convertUnit(unit, rawValue);
                                // Pixel lengths are scaled by scale/256 except for property 12, so
                                // 20 px at scale 384 becomes 30; zero or negative pixels and scale
                                // 0 are left alone.
                                if (property != 12 && scale > 0 && pixels > 0) {
                                    pixels = pixels * scale / 256;
                                }
                                value = pixels;
                                storedUnit = 9;
                                break;
                            }
                            case 16: {
                                value = rawValue;
                                storedUnit = 16;
                                break;
                            }
                            case 17: {
                                value = rawValue;
                                storedUnit = 17;
                                break;
                            }
                            default: {
                                // Unknown units are stored as the keyword -1.
                                value = -1;
                                storedUnit = 16;
                                break;
                            }
                        }
                    }
                }
                this.writeProperty(data, property, value, storedUnit);
            }
            ++property;
        }
    }

    /**
     * Packs one value at the property's offset. A 2-byte value holds a 3-bit unit code and a
     * 13-bit magnitude, so values are clamped to ±8191 and negatives are kept only for pixels.
     * Keywords (unit 16) store code 6 and the value's low byte. 1-byte widths store the low byte,
     * 4-byte widths all four bytes big-endian, and width 0 writes nothing.
     */
    private void writeProperty(byte[] data, int property, int value, int unit) {
        int offset = this.propertyOffsets[property];
        switch (this.propertyLength(property)) {
            case 1: {
                break;
            }
            case 2: {
                if (unit == 16) {
                    data[offset] = -64;
                    ++offset;
                    break;
                }
                if (value > 8191) {
                    new StringBuffer().append(value).append(" large than max value!!!");
                    value = 8191;
                } else if (value < -8191) {
                    new StringBuffer().append(value).append(" less than max negative value!!!");
                    value = -8191;
                }
                if (value < 0 && unit != 9) {
                    new StringBuffer().append(value).append(" less than 0, and its unit not support!!!");
                    value = 0;
                }
                // the unit goes into the top three bits
                switch (unit) {
                    case 1: {
                        value = value | 8192;
                        break;
                    }
                    case 3: {
                        value = value | 16384;
                        break;
                    }
                    case 4: {
                        value = value | 24576;
                        break;
                    }
                    case 9: {
                        // A negative pixel value stores its magnitude with code 5, so -12 becomes
                        // 0xA00C; unit 0 keeps code 0.
                        value = value >= 0 ? (value | 32768) : (-value | 40960);
                    }
                }
                // High byte first; the shared statement after the switch writes the low byte.
                data[offset] = (byte)(value >> 8);
                ++offset;
                break;
            }
            default: {
                return;
            }
            case 4: {
                data[offset] = (byte)(value >> 24);
                data[offset + 1] = (byte)(value >> 16);
                data[offset + 2] = (byte)(value >> 8);
                offset += 3;
                break;
            }
        }
        // Low byte for every width; for a keyword it follows the C0 marker.
        data[offset] = (byte)value;
    }

    /**
     * Writes a marker int, a zero int and then the encodings; load() expects the same layout.
     */
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(324227632);
        dataOutputStream.writeInt(0);
        Page.writeBytesVector(dataOutputStream, this.values);
    }

    /**
     * Rejects a stream without the marker, skips the second int and replaces the whole table, so
     * indices handed out earlier now refer to the loaded entries.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readInt() != 324227632) {
            throw new IllegalArgumentException();
        }
        dataInputStream.readInt();
        this.values = Page.readBytesVector(dataInputStream);
    }

    /**
     * Turns a value in thousandths of a length unit into pixels using CssStyle.dpi. Unit 5
     * multiplies by dpi, 6 by dpi/25.4, 2 by dpi/2.54, 7 by dpi/6 and 8 by dpi/72, while 9 only
     * drops the thousandths; 12000 in unit 8 at 96 dpi gives 16. Other units return the value
     * unchanged.
     */
    private static int convertUnit(int unit, int value) {
        switch (unit) {
            case 5: {
                return value * CssStyle.dpi / 1000;
            }
            case 6: {
                return value * CssStyle.dpi * 10 / 254 / 1000;
            }
            case 2: {
                return value * CssStyle.dpi * 100 / 254 / 1000;
            }
            case 7: {
                return value * CssStyle.dpi / 6 / 1000;
            }
            case 8: {
                return value * CssStyle.dpi / 72 / 1000;
            }
            case 9: {
                return value / 1000;
            }
        }
        return value;
    }

    /**
     * Resolves property 11 against base, the incoming pixel size; anything unset or unhandled
     * returns base. Units 0 and 3 scale base by value/1000 (1500 with base 16 gives 24), unit 1 by
     * value/100000, length units convert directly, and unit 4 uses the computed size class.
     */
    public static final int resolveValue(CssStyle cssStyle, int base) {
        if (cssStyle != null && !cssStyle.isEmpty()) {
            if (cssStyle.isSet(11)) {
                int unit = cssStyle.getDefaultUnit(11);
                int value = cssStyle.getValueOrDefault(11);
                switch (unit) {
                    case 0: 
                    case 3: {
                        return value * base / 1000;
                    }
                    case 1: {
                        return base * value / 100000;
                    }
                    case 2: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: 
                    case 9: {
                        return convertUnit(unit, value);
                    }
                    case 4: {
                        return fontSizeOf(computeSizeClass(cssStyle));
                    }
                    case 16: {
                        // Keywords pick a fixed height. 66 keeps base unless it equals tiny and 67
                        // unless it equals huge, in which case medium is used; unknown keywords
                        // give tiny.
                        switch (value) {
                            case 10: {
                                return fontSizeMedium;
                            }
                            case 60: 
                            case 61: 
                            case 62: {
                                return fontSizeTiny;
                            }
                            case 63: {
                                return fontSizeHuge;
                            }
                            case 66: 
                            case 67: {
                                switch (value) {
                                    case 66: {
                                        base = base == fontSizeTiny ? fontSizeMedium : base;
                                        break;
                                    }
                                    case 67: {
                                        base = base == fontSizeHuge ? fontSizeMedium : base;
                                    }
                                }
                                return base;
                            }
                        }
                        return fontSizeTiny;
                    }
                }
                return base;
            }
            return base;
        }
        return base;
    }

    /**
     * Returns -1 unless property 10 or 11 is set. The size is property 11 in pixels when its unit
     * is 9, else the medium height; a weight of 71, 72 or at least 700000 counts as bold. Non-bold
     * sizes map to 0, 2 or 4 against the medium and huge heights, bold ones to 1, 3 or 5 against
     * large and max; 14 px non-bold with medium 16 gives 0.
     */
    private static int computeSizeClass(CssStyle cssStyle) {
        if (cssStyle != null && !cssStyle.isEmpty() && (cssStyle.isSet(10) || cssStyle.isSet(11))) {
            int weight = cssStyle.getValueOrDefault(10);
            int size = fontSizeOf(2);
            if (cssStyle.getDefaultUnit(11) == 9) {
                size = cssStyle.getValueOrDefault(11) / 1000;
            }
            boolean bold = weight == 71 || weight == 72 || weight >= 700000;
            int lower = bold ? fontSizeLarge : fontSizeMedium;
            int upper = bold ? fontSizeMax : fontSizeHuge;
            int sizeClass = size < lower ? 0 : (size < upper ? 2 : 4);
            if (bold) {
                ++sizeClass;
            }
            return sizeClass;
        }
        return -1;
    }

    /**
     * Class 5 and any unlisted value, including -1, give the max height.
     */
    public static int fontSizeOf(int sizeClass) {
        switch (sizeClass) {
            case 0: {
                return fontSizeTiny;
            }
            case 1: {
                return fontSizeSmall;
            }
            case 2: {
                return fontSizeMedium;
            }
            case 3: {
                return fontSizeLarge;
            }
            case 4: {
                return fontSizeHuge;
            }
        }
        return fontSizeMax;
    }

    /**
     * Maps 10, 25 and 26 to 3, 1 and 5; any other value gives 0.
     */
    public static int styleOf(int value) {
        switch (value) {
            case 10: {
                return 3;
            }
            case 25: {
                return 1;
            }
            case 26: {
                return 5;
            }
        }
        return 0;
    }
}
